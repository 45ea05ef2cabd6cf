package com.belsanex.app;

/**
 * Listener with a single callback.
 */
interface PaymentListener
{
    /**
     * A parameter named System shadows java.lang.System inside implementations that keep this
     * name.
     */
    public void PaymentCallback(boolean System);
}
