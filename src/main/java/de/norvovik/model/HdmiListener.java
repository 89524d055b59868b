/*
 * Receives broadcasts and, when an HDMI-plugged broadcast carries a true "state" extra, asks the
 * context given at construction to finish itself with the HDMI-detected error text, provided that
 * context is an AbstractActivity; unplug events and other actions do nothing.
 */
package de.norvovik.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.pelnora.player.R;
import de.norvovik.application.AbstractActivity;

public class HdmiListener extends BroadcastReceiver {

	public static String HDMI_INTENT = "android.intent.action.HDMI_PLUGGED";
	Context			aContext;
	
	public HdmiListener(Context context) {
	    aContext = context;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(HDMI_INTENT) && intent.hasExtra("state")) {
			boolean state = intent.getBooleanExtra("state", false);
			
			if(state) {
			    // The stored constructor context is the one finished, while the receiver's own
			    // context argument only supplies the string resource.
			    if(aContext instanceof AbstractActivity) {
			        ((AbstractActivity) aContext).onFinishActivity(context.getResources().getString(R.string.textErrorHdmiDetected), true);
			    }
			}
		}
	}

}
