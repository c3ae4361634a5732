/*
 * Sends a boot broadcast through the application and checks what it starts: LlamaService with the
 * boot intent, or nothing once LlamaWasExitted is set in the default preferences.
 */
package com.quaverix.Llama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling delivers the broadcast; getNextStartedService gives null when nothing was
		// started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheServiceWithTheBootIntent() {
		Intent started = boot();
		assertEquals(LlamaService.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_BOOT_COMPLETED, started.getAction());
	}

	@Test
	public void bootAfterTheUserExitedStartsNothing() {
		// The key is LlamaSettings.LlamaWasExitted's name, written directly.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("LlamaWasExitted", true).commit();
		assertNull(boot());
	}
}
