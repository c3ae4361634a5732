/*
 * Robolectric tests of the donation screen. Before each test, LlamaService is created and binds
 * for the billing action go to googlePlay, an in-process billing service. Each test opens
 * BillingActivity and checks rows, dialogs, started intents, toasts, logs and the stored donation
 * state. ResponseHandler hands observer callbacks to a Handler, so tests idle the main looper
 * after a click before checking what those callbacks change. Opening already sends requests, so
 * googlePlay's switches are set before open().
 */
package com.quaverix.Llama.Billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.quaverix.Llama.LlamaService;
import com.quaverix.Llama.LlamaSettings;
import com.quaverix.Llama.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance per test, so each test gets a googlePlay with no owned orders and
	 * default switches.
	 */
	private final MarketBillingServiceStandIn googlePlay = new MarketBillingServiceStandIn();
	/**
	 * Set by open(); only tests that drive the lifecycle further use it.
	 */
	private ActivityController<BillingActivity> controller;

	@Before
	public void startServiceAndGooglePlay() {
		Robolectric.buildService(LlamaService.class).create();
		// Binds matching this action and package get googlePlay as their binder; its Stub
		// constructor attached the interface, so Stub.asInterface finds it in this process.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
				new ComponentName(Consts.MARKET_PACKAGE, "Billing"), googlePlay);
	}

	private BillingActivity open() {
		controller = Robolectric.buildActivity(BillingActivity.class).setup();
		// Runs the callbacks posted while the screen opened, such as the restore's answer.
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(BillingActivity activity, int position) {
		ListView list = activity.getListView();
		// Builds a fresh view for the position instead of reading a laid-out child, so any row can
		// be read.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String[] column(BillingActivity activity, int id) {
		String[] texts = new String[activity.getListView().getAdapter().getCount()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = text(row(activity, i), id);
		return texts;
	}

	private int state() {
		return LlamaSettings.HasInAppDonation.GetValue(app);
	}

	private static boolean hasDonationShows(BillingActivity activity) {
		return activity.findViewById(R.id.has_donation).getVisibility() == View.VISIBLE;
	}

	private static boolean logged(String message) {
		// Exact match on the message among the logs under the Donation tag.
		return ShadowLog.getLogsForTag("Donation").stream().anyMatch(log -> log.msg.equals(message));
	}

	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void listShowsManagedRowsCheapestFirstInTheDeviceCountry() {
		BillingActivity activity = open();
		assertArrayEquals(new String[] { "Small donation", "Medium donation", "Large donation" }, column(activity, R.id.text1));
		assertArrayEquals(new String[] { "$1.49", "$4.49", "$14.99" }, column(activity, R.id.text3));
		assertEquals("Buys the developer a coffee", text(row(activity, 0), R.id.text2));
		Spanned title = (Spanned) ((TextView) row(activity, 0).findViewById(R.id.text1)).getText();
		assertEquals(1, title.getSpans(0, title.length(), UnderlineSpan.class).length);
		// A default-locale open shows no dialog, unlike the fr-rCH case.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	@Config(qualifiers = "fr-rCH")
	public void countryWithoutPricesFallsBackToUsNamesAndTheGbDefaultPriceAndShowsTheTranslatorsTip() {
		BillingActivity activity = open();
		assertEquals("Small donation", text(row(activity, 0), R.id.text1));
		assertEquals("GBP 0.99", text(row(activity, 0), R.id.text3));
		assertEquals(app.getString(R.string.hrPleaseSeeTheKebabappsWebsiteToDonateToTranslators), latestDialogMessage());
	}

	@Test
	public void pickingACurrencyRedrawsTheRowsInIt() {
		BillingActivity activity = open();
		// Clicking a price cell opens the currency picker.
		row(activity, 0).findViewById(R.id.text3).performClick();
		ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		String[] items = new String[picker.getItems().length];
		for (int i = 0; i < items.length; i++)
			items[i] = picker.getItems()[i].toString();
		assertArrayEquals(new String[] { "France (€)", "Germany (€)", "Great Britain (£)", "Ireland (€)", "USA ($)" }, items);
		// Position 2 is Great Britain (£), so the prices switch to pounds and row 0's subtitle
		// changes too.
		picker.clickOnItem(2);
		assertArrayEquals(new String[] { "£0.99", "£2.99", "£9.99" }, column(activity, R.id.text3));
		assertEquals("Buys the developer a cup of tea", text(row(activity, 0), R.id.text2));
	}

	@Test
	public void openingRestoresAndAnUnpaidPurchaseLeavesNoDonation() {
		BillingActivity activity = open();
		// The restore on opening returned RESULT_OK with no orders, so ResponseHandler moved the
		// stored 0 to 2.
		assertEquals(2, state());
		row(activity, 0).performClick();
		idle();
		// googlePlay doesn't pay, so managed_small answers RESULT_USER_CANCELED with no orders and
		// the state stays 2.
		assertTrue(logged("managed_small: RESULT_USER_CANCELED"));
		assertEquals(2, state());
		assertFalse(hasDonationShows(activity));
	}

	@Test
	public void paidPurchaseIsADonationAndTheNextIsBoughtUnmanaged() {
		googlePlay.setPays(true);
		BillingActivity activity = open();
		row(activity, 0).performClick();
		idle();
		// The paid order comes back PURCHASED for managed_small, so purchaseResponse stores 1.
		assertTrue(logged("managed_small: RESULT_OK"));
		assertEquals(1, state());
		assertTrue(hasDonationShows(activity));
		row(activity, 1).performClick();
		idle();
		// With a donation owned, row 1 is bought as unmanaged_medium, which leaves the state at 1.
		assertTrue(logged("unmanaged_medium: RESULT_OK"));
		assertEquals(1, state());
	}

	@Test
	public void recheckResetsTheStateAndRestores() {
		LlamaSettings.HasInAppDonation.SetValueAndCommit(app, 1);
		BillingActivity activity = open();
		assertTrue(hasDonationShows(activity));
		assertEquals(app.getString(R.string.hrRecheckDonation), shadowOf(activity).getOptionsMenu().findItem(22).getTitle());
		// googlePlay owns nothing here, and ResponseHandler writes 2 after a restore only when the
		// state is 0, so reaching 2 shows that the reset came before the restore.
		shadowOf(activity).clickMenuItem(22);
		idle();
		assertEquals(2, state());
		assertFalse(hasDonationShows(activity));
	}

	@Test
	public void unreachableGooglePlayShowsCannotConnectAndPurchasesAreNotAvailable() {
		// bindService now returns false for the billing action, so every BillingService request
		// returns false.
		shadowOf(app).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		BillingActivity activity = open();
		AlertDialog cannotConnect = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.hrBilling_cannot_connect_message), latestDialogMessage());
		// The negative button opens a help page; the test checks only the start of its address.
		cannotConnect.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://market.android.com/support/bin/answer.py?answer=1050566&hl=en&dl=us"));

		row(activity, 0).performClick(); // state 0: not known yet
		assertEquals(app.getString(R.string.hrBilling_billing_not_available), latestDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// With the state known, a click still can't bind; the test checks only that a dialog is
		// showing.
		LlamaSettings.HasInAppDonation.SetValueAndCommit(app, 2);
		row(activity, 0).performClick(); // known, but Google Play can't be bound
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void unsupportedBillingOpensTheWebDonationPageAndCloses() {
		// Every request now answers RESULT_BILLING_UNAVAILABLE, so CheckBillingSupported reports
		// false.
		googlePlay.setBillingSupported(false);
		BillingActivity activity = open();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(app.getString(R.string.hrDonationUrl), web.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingAfterADonationTellsTheDonateMenuCanBeHiddenUnlessItIsHidden() {
		LlamaSettings.HasInAppDonation.SetValueAndCommit(app, 1);
		open();
		controller.pause().stop().destroy();
		assertEquals(app.getString(R.string.hrYouCanHideTheDonateMenu), ShadowToast.getTextOfLatestToast());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("HideDonateMenuItem", true).commit();
		open();
		controller.pause().stop().destroy();
		// The count covers the whole test, so 1 means the second visit, with HideDonateMenuItem
		// set, showed no toast.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void managedRefundOrCancelEndsTheDonationAndUnmanagedOnesLeaveIt() {
		LlamaSettings.HasInAppDonation.SetValueAndCommit(app, 1);
		// The test expects a refund of unmanaged_small to leave 1, and a cancel of managed_small
		// to store 2.
		ResponseHandler.purchaseResponse(app, Consts.PurchaseState.REFUNDED, "unmanaged_small", 0, null);
		assertEquals(1, state());
		ResponseHandler.purchaseResponse(app, Consts.PurchaseState.CANCELED, "managed_small", 0, null);
		assertEquals(2, state());
	}
}
