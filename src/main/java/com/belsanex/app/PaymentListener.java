package com.belsanex.app;

/**
 * Listener with a single callback.
 */
interface PaymentListener
{
    /**
     * isPaid is true after a successful payment and false when the toolbar's home button closes
     * the screen; MobilePaymentActivity reports either only when opened with a preset number.
     */
    public void PaymentCallback(boolean isPaid);
}
