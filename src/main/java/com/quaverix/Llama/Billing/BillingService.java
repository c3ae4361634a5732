/*
 * Each public call wraps one billing method in a request object. The request is sent at once on a
 * live connection; otherwise it starts a bind and waits in a FIFO queue that onServiceConnected
 * drains. Sending puts the method name in a bundle and lets the subclass add its parameters. The
 * reply's orders are reported before the subclass handles the response code. setContext must come
 * before the first request, because binding and every report use that context.
 */
package com.quaverix.Llama.Billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.quaverix.Llama.Billing.Consts.PurchaseState;
import com.quaverix.Llama.Billing.Consts.ResponseCode;
import com.quaverix.Llama.Logging;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Sends billing requests to Google Play's billing service, binding to it when needed, and hands
 * its answers to ResponseHandler: first the purchase state of each order the answer reports,
 * then the request's response code.
 */
public class BillingService implements ServiceConnection {
	/**
	 * Set by setContext; bindService is called on it, so a request sent before setContext fails.
	 */
	private Context mContext;
	/**
	 * Non-null only from onServiceConnected until a disconnect, unbind or RemoteException;
	 * runRequest sends directly only while it is set.
	 */
	private IMarketBillingService mService;
	/**
	 * True from a successful bindService until unbind, which keeps bindToMarketBillingService from
	 * binding twice.
	 */
	private boolean mBound;

	/** Requests waiting for the connection to Google Play. */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	abstract class BillingRequest {
		private final String mMethod;

		BillingRequest(String method) {
			mMethod = method;
		}

		/**
		 * Sends the request now when connected, else binds and queues it until the connection is
		 * up. Returns false when Google Play can't be bound or the request fails.
		 */
		boolean runRequest() {
			// Connected: send now, and the result is whether the remote call succeeded.
			if (mService != null)
				return run();
			if (!bindToMarketBillingService())
				return false;
			// A queued request returns true before it is sent; its answer comes later, when
			// onServiceConnected runs it.
			mPendingRequests.add(this);
			return true;
		}

		boolean run() {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
			addParams(request);
			try {
				Bundle response = mService.sendBillingRequest(request);
				// Orders are reported before the response code; a state outside 0 to 2 becomes
				// CANCELED, so 5 reports CANCELED.
				ArrayList<Bundle> orders = response.getParcelableArrayList(Consts.BILLING_RESPONSE_ORDERS);
				if (orders != null) {
					for (Bundle order : orders)
						ResponseHandler.purchaseResponse(mContext,
								PurchaseState.valueOf(order.getInt(Consts.ORDER_PURCHASE_STATE)),
								order.getString(Consts.BILLING_REQUEST_ITEM_ID),
								order.getLong(Consts.ORDER_PURCHASE_TIME),
								order.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
				}
				// A code outside 0 to 6 becomes RESULT_ERROR; 1 gives RESULT_USER_CANCELED.
				responseCodeReceived(ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
				return true;
			} catch (RemoteException e) {
				Logging.Report(e, mContext);
				// Dropping the dead binder makes later requests queue instead of calling it again.
				mService = null;
				return false;
			}
		}

		/**
		 * Only RequestPurchase adds parameters; the other requests send just the method name.
		 */
		void addParams(Bundle request) {
		}

		abstract void responseCodeReceived(ResponseCode responseCode);
	}

	private class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super(Consts.CHECK_BILLING_SUPPORTED);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super(Consts.REQUEST_PURCHASE);
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void addParams(Bundle request) {
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(mContext, this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super(Consts.RESTORE_TRANSACTIONS);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(mContext, this, responseCode);
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	/** Binds once; true while bound or binding. */
	private boolean bindToMarketBillingService() {
		if (!mBound) {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
			mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		return mBound;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// remove() takes the head, so requests run in the order they were queued, on the thread
		// that delivers this callback.
		while (!mPendingRequests.isEmpty())
			mPendingRequests.remove().run();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Queued requests stay queued; only the connection is dropped.
		mService = null;
	}

	public void unbind() {
		if (mBound) {
			mContext.unbindService(this);
			mBound = false;
			mService = null;
		}
	}
}
