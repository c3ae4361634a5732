package com.quaverix.Llama;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

/**
 * The app's background service, started after boot by BootCompletedReceiver.
 */
public class LlamaService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		Instances.Service = this;
	}

	@Override
	public void onDestroy() {
		Instances.Service = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** True when a managed in-app donation is owned. */
	public boolean HasDonated() {
		return LlamaSettings.HasInAppDonation.GetValue(this) == 1;
	}

	public void HandleFriendlyInfo(String message, boolean longToast) {
		Toast.makeText(this, message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the web donation page from the given activity. BillingActivity passes true for
	 * billingUnsupported, when Google Play billing can't take the donation.
	 */
	public void ShowDonation(Activity activity, boolean billingUnsupported) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.hrDonationUrl))));
	}
}
