/*
 * Callback registered through SearchSBFActivity.OnSelectedItem to receive the chosen contact.
 */
package com.belsanex.app;

interface SelectSBFItemListener {
    void OnSelectedItem(ContactItem item);
}
