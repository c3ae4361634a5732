/*
 * A dialog builder type for the app; it adds nothing to AlertDialog.Builder.
 */
package com.quaverix;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialog.
 */
public class AlertDialogEx {

	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
