/*
 * Callback through which the confirmation screen reports its result.
 */
package com.belsanex.app;

interface ConfirmListener {
    void ConfirmSelected(boolean confirmed, String amount, boolean isPay, double offerAmount);
}//interface ConfirmListener
