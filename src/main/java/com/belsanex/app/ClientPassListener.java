package com.belsanex.app;

/**
 * Receives the outcome of ClientPassActivity once it has closed: isOk is false for Cancel and Back.
 */
interface ClientPassListener {
    void DoChangePassword(boolean isOk, String newPwd);
}
