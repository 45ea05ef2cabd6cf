/*
 * Callbacks that SyncApp uses to report when a sync starts and finishes.
 */
package com.belsanex.app;

interface SyncListener {
    void SyncFinished();
    void SyncStarted();
}
