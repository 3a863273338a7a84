/*
 * On boot completion, starts a manager service in another package by explicit component, but only
 * when the default input method string contains this app's soft keyboard component.
 */
package com.teltario.linkrim;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.linkrim.pclink.ReflectionHelper;

public class InputMethodReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.i("InputMethodReceiver", "ACTION_BOOT_COMPLETED");
			// A substring match, so the component name found anywhere in the returned string
			// counts.
			if( ReflectionHelper.getDefaultInputMethod(context)
					.indexOf("com.teltario.linkrim/.softkeyboard.SoftKeyboard") != -1 )
			{
				ComponentName componentName = new ComponentName("com.teltario.linkrim.service", "com.teltario.linkrim.service.PCLinkManagerService");
				Intent bootCompleteIntent = new Intent("com.teltario.linkrim.service.PCLinkManagerService");
				// The explicit component fixes which service receives the start, whatever the
				// action string.
				bootCompleteIntent.setComponent(componentName);
				context.startService(bootCompleteIntent);
			}
		}	
	}

}
