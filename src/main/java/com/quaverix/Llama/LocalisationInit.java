package com.quaverix.Llama;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocalisationInit {

	/**
	 * Applies the default locale to the context's resource configuration, so strings read
	 * afterwards (such as menu titles) come in that language.
	 */
	public static void ContextConfigInit(Context context) {
		Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(Locale.getDefault());
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
