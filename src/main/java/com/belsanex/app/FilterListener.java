/*
 * Callback receiving the filter screen's confirm flag, name, mobile and balance condition.
 */
package com.belsanex.app;

interface FilterListener {
	public void DoFind(boolean isOk, String userName, String userMobile,
			String userBal);
}
