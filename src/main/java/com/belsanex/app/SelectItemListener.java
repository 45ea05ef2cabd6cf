/*
 * Callback contract that receives the ContactItem a user picked.
 */
package com.belsanex.app;

interface SelectItemListener {
        void OnSelectedItem(ContactItem item);
    }
