package com.android.vending.billing;

/* Test code only: sets the billing stand-in to paid, to reach the purchase-success and consume paths. */
public class Paid {
	public static void set(boolean paid) { BillingService.paid = paid; BillingService.owned.clear(); }
}
