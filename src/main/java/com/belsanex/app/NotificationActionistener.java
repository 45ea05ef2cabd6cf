/*
 * Declares a one-method callback, OnClosed, that takes no arguments and returns nothing.
 */
package com.belsanex.app;

interface NotificationActionistener {
	
	public void OnClosed();
}
