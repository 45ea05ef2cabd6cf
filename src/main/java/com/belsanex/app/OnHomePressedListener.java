package com.belsanex.app;

/**
 * Callbacks of HomeWatcher.
 */
interface OnHomePressedListener {
    void onHomePressed();
    void onHomeLongPressed();
}
