/*
 * Starts LlamaService when a broadcast arrives, unless the stored LlamaWasExitted setting is true.
 */
package com.quaverix.Llama;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {		
		if (!LlamaSettings.LlamaWasExitted.GetValue(context)) {
			Logging.Report("BootCompletedReceiver.onReceive", context);			
			// Reuses the received intent by retargeting it at the service, so the service gets
			// that intent's action and extras.
			intent.setClass(context, LlamaService.class);
			context.startService(intent);			
		}
	}
}
