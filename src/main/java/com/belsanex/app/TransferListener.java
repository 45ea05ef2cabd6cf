/*
 * Callback receiving a transfer screen's outcome: confirmed or not, amount and notes.
 */
package com.belsanex.app;

interface TransferListener
{
	public void DoTransfer(boolean isOk, String amount, String notes);
}
