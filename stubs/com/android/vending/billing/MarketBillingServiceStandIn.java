/*
 * A plain stand-in for Google Play's billing service, which is not part of this app and takes no
 * money: it answers BillingService's requests from the request bundle, in this process. Billing
 * is supported and a purchase is unpaid (RESULT_USER_CANCELED) unless a test's own call says
 * otherwise; a paid purchase answers RESULT_OK and is owned from then on; a restore answers
 * RESULT_OK with the owned items. Owned items come back as PURCHASED orders.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class MarketBillingServiceStandIn extends IMarketBillingService.Stub {
	// Google Play billing's response codes
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private boolean mBillingSupported = true;
	private boolean mPays;
	private final ArrayList<Bundle> mOwnedOrders = new ArrayList<Bundle>();

	/** For tests only: billing is unsupported when false. */
	public void setBillingSupported(boolean supported) {
		mBillingSupported = supported;
	}

	/** For tests only: purchases are paid from now on. */
	public void setPays(boolean pays) {
		mPays = pays;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		ArrayList<Bundle> orders = new ArrayList<Bundle>();
		int code = RESULT_OK;
		if (!mBillingSupported) {
			code = RESULT_BILLING_UNAVAILABLE;
		} else if ("REQUEST_PURCHASE".equals(method)) {
			if (mPays) {
				Bundle order = new Bundle();
				order.putString("ITEM_ID", request.getString("ITEM_ID"));
				order.putString("DEVELOPER_PAYLOAD", request.getString("DEVELOPER_PAYLOAD"));
				order.putInt("PURCHASE_STATE", 0);
				order.putLong("PURCHASE_TIME", System.currentTimeMillis());
				mOwnedOrders.add(order);
				orders.add(order);
			} else {
				code = RESULT_USER_CANCELED;
			}
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			orders.addAll(mOwnedOrders);
		} else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
			code = RESULT_DEVELOPER_ERROR;
		}
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", code);
		response.putParcelableArrayList("ORDERS", orders);
		return response;
	}
}
