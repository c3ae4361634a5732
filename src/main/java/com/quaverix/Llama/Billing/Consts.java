package com.quaverix.Llama.Billing;

/**
 * Google Play in-app billing's codes, and the bind action and bundle keys of its billing service.
 */
public class Consts {

	/** The response codes of Google Play billing, 0 to 6 in this order. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** Unknown codes count as RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length)
				return RESULT_ERROR;
			return values[index];
		}
	}

	/** The states of a purchase, 0 to 2 in this order. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** Unknown states count as CANCELED. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length)
				return CANCELED;
			return values[index];
		}
	}

	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";

	// Request keys and values
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	// Response keys: the code, and the orders whose purchase state the answer reports
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_ORDERS = "ORDERS";
	public static final String ORDER_PURCHASE_STATE = "PURCHASE_STATE";
	public static final String ORDER_PURCHASE_TIME = "PURCHASE_TIME";
}
