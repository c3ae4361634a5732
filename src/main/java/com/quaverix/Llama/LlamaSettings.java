package com.quaverix.Llama;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences.
 */
public class LlamaSettings {

	/** Set when the user exits the app; the boot receiver then starts nothing. */
	public static final BooleanSetting LlamaWasExitted = new BooleanSetting("LlamaWasExitted", false);

	public static final BooleanSetting HideDonateMenuItem = new BooleanSetting("HideDonateMenuItem", false);

	/**
	 * The donation state: 0 not known yet, 1 a managed donation is owned, 2 known and no managed
	 * donation.
	 */
	public static final IntSetting HasInAppDonation = new IntSetting("HasInAppDonation", 0);

	static SharedPreferences Preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static class BooleanSetting {
		private final String _Name;
		private final boolean _Default;

		BooleanSetting(String name, boolean defaultValue) {
			_Name = name;
			_Default = defaultValue;
		}

		public boolean GetValue(Context context) {
			return Preferences(context).getBoolean(_Name, _Default);
		}
	}

	public static class IntSetting {
		private final String _Name;
		private final int _Default;

		IntSetting(String name, int defaultValue) {
			_Name = name;
			_Default = defaultValue;
		}

		public int GetValue(Context context) {
			return Preferences(context).getInt(_Name, _Default);
		}

		public void SetValueAndCommit(Context context, int value) {
			Preferences(context).edit().putInt(_Name, value).commit();
		}
	}
}
