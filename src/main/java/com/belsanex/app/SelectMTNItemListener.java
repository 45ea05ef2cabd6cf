/*
 * Callback contract with one method receiving a chosen ContactItem.
 */
package com.belsanex.app;

interface SelectMTNItemListener {
    void OnSelectedItem(ContactItem item);
}
