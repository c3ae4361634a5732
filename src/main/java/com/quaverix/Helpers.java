package com.quaverix;

import android.content.Context;

public class Helpers {

	/**
	 * Shows a message resource in a dialog with an OK button.
	 */
	public static void ShowTip(Context context, int messageId) {
		new AlertDialogEx.Builder(context)
			.setMessage(messageId)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
