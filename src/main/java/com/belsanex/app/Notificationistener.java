package com.belsanex.app;

/**
 * Receives the ids of the notifications ticked on NotificationActivity, each followed by a comma
 * (e.g. "3,5,"), when that screen closes.
 */
interface Notificationistener {
    void HideSelected(String ids);
}
