package com.quaverix.Llama.Billing;

import android.app.Activity;
import android.os.Handler;

import com.quaverix.Llama.Billing.BillingService.RequestPurchase;
import com.quaverix.Llama.Billing.BillingService.RestoreTransactions;
import com.quaverix.Llama.Billing.Consts.PurchaseState;
import com.quaverix.Llama.Billing.Consts.ResponseCode;

/**
 * Receives Google Play's answers from ResponseHandler. Each callback runs on the thread of the
 * Handler given to the constructor.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	/** The activity is the screen the answers are shown on; they reach it through the handler. */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void postBillingSupported(final boolean supported) {
		mHandler.post(() -> onBillingSupported(supported));
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(() -> onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload));
	}

	void postRequestPurchaseResponse(final RequestPurchase request, final ResponseCode responseCode) {
		mHandler.post(() -> onRequestPurchaseResponse(request, responseCode));
	}

	void postRestoreTransactionsResponse(final RestoreTransactions request, final ResponseCode responseCode) {
		mHandler.post(() -> onRestoreTransactionsResponse(request, responseCode));
	}
}
