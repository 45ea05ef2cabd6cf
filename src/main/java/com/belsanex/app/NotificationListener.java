package com.belsanex.app;

/**
 * Receives the count of unread notifications from MyIntentService; empty text clears the badge.
 */
interface NotificationListener {
    void Notify(String txt);
}
