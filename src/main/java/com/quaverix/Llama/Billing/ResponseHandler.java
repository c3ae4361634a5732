package com.quaverix.Llama.Billing;

import android.content.Context;

import com.quaverix.Llama.Billing.BillingService.RequestPurchase;
import com.quaverix.Llama.Billing.BillingService.RestoreTransactions;
import com.quaverix.Llama.Billing.Consts.PurchaseState;
import com.quaverix.Llama.Billing.Consts.ResponseCode;
import com.quaverix.Llama.LlamaSettings;

/**
 * Hands Google Play's answers to the registered PurchaseObserver, and keeps the donation state
 * that they decide in LlamaSettings.HasInAppDonation: 0 not known yet, 1 a managed donation is
 * owned, 2 known and no managed donation.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}

	public static void checkBillingSupportedResponse(boolean supported) {
		PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.postBillingSupported(supported);
	}

	/**
	 * A managed sku that is purchased sets the state to 1; one that is canceled or refunded sets
	 * it to 2.
	 */
	public static void purchaseResponse(Context context, PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload) {
		if (BillingActivity.IsManagedSku(productId))
			LlamaSettings.HasInAppDonation.SetValueAndCommit(context, purchaseState == PurchaseState.PURCHASED ? 1 : 2);
		PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
	}

	public static void responseCodeReceived(Context context, RequestPurchase request, ResponseCode responseCode) {
		PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.postRequestPurchaseResponse(request, responseCode);
	}

	/** A successful restore leaves a state that is still 0 at 2: no managed donation was restored. */
	public static void responseCodeReceived(Context context, RestoreTransactions request, ResponseCode responseCode) {
		if (responseCode == ResponseCode.RESULT_OK && LlamaSettings.HasInAppDonation.GetValue(context) == 0)
			LlamaSettings.HasInAppDonation.SetValueAndCommit(context, 2);
		PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.postRestoreTransactionsResponse(request, responseCode);
	}
}
