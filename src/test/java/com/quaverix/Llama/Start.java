/*
 * Prints one line per donation row, with title, subtitle and price joined by dashes, then whether
 * has_donation is visible. The steps must keep their order. The service is built from the intent
 * the receiver started. The billing bind mapping is set before the screen opens. The looper is
 * idled before rows are read.
 */
package com.quaverix.Llama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.quaverix.Llama.Billing.BillingActivity;
import com.quaverix.Llama.Billing.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (`mvn -q test -Dtest=Start`). It does the host's part: sends
 * the boot broadcast, creates the service that the receiver started, answers Google Play's
 * billing service with the stand-in in stubs/, then opens the donation screen and prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		Looper looper = Looper.getMainLooper();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(looper).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// A null intent means the receiver started nothing, as after the user exited, so nothing
		// else runs.
		if (started == null) {
			System.out.println("Nothing started after boot.");
			return;
		}
		// Building from the started intent passes the boot intent on; startCommand uses flags 0
		// and start id 1.
		Robolectric.buildService(LlamaService.class, started).create().startCommand(0, 1);

		// Must come before the screen opens, because opening sends billing requests at once.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
				new ComponentName(Consts.MARKET_PACKAGE, MarketBillingServiceStandIn.class.getName()),
				new MarketBillingServiceStandIn());
		BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
		// Runs the billing callbacks posted during opening, so the rows and has_donation reflect
		// them.
		shadowOf(looper).idle();

		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.text1)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.text2)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.text3)).getText());
		}
		boolean donated = activity.findViewById(R.id.has_donation).getVisibility() == View.VISIBLE;
		System.out.println(donated ? "has_donation shows" : "has_donation is hidden");
	}
}
