/*
 * Receives the picker's chosen date and filters, or a cancel.
 */
package com.belsanex.app;

interface Pickeristener
{
    public void DateSelected(boolean isOk, String result, String servNo, String trans, String statu);
    public void DidCancel();
}
