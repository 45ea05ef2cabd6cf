package com.belsanex.app;

/**
 * Notification helper held by LogInActivity; the notifications themselves are posted by
 * MyIntentService.
 */
public class NotificationUtils {
}
