/*
 * Shows a popup while the network is down and closes it once connectivity returns. The activity
 * registers with NetworkStatusTracker between onStart and onStop, so onNetworkUp finishes it only
 * while it is started. The retry button checks the state on demand. The static startActivity
 * filters out null, application and self contexts, moves itself onto the main looper when called
 * from another thread, and only then builds the intent.
 */
package de.norvovik.application;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import de.pelnora.player.R;
import de.norvovik.net.INetworkListener;
import de.norvovik.net.NetworkStatusTracker;
import de.norvovik.utils.Log;

import java.lang.reflect.Method;

public class NetworkDownActivity extends Activity implements INetworkListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		
        if (Build.VERSION.SDK_INT >= 14)
        {
	        final Window window = this.getWindow();
	        if (window != null) {
	            try {
	                // Looked up by reflection. Any failure is swallowed, so the layout is still
	                // set either way.
	                Method method = window.getClass().getMethod("setCloseOnTouchOutside", boolean.class);
	                method.invoke(window, false);
	            } catch (Throwable t) {
	                // ignore
	            }
	        }
		}
		
		setContentView(R.layout.popup_networkdown);
    }
    
    public void onBackPressed()
    {
    	// Sends the whole task to the background before the default back handling finishes this
    	// activity.
    	moveTaskToBack(true);
    	super.onBackPressed();
    }
    
	@Override
	protected void onStart()
	{
		super.onStart();
		NetworkStatusTracker.addListener(this, this);
	}

	@Override
	protected void onStop()
	{
		// Unregisters before super.onStop, matching onStart, so no network callback finishes a
		// stopped activity.
		NetworkStatusTracker.removeListener(this, this);
		super.onStop();
	}

	@Override public void onNetworkDown() { }

	@Override public void onNetworkUp() {
		finish();
	}

	public void onRetry(View view) {
		if (NetworkStatusTracker.isNetworkUp(this, true)) finish();
	}
	
	public void onClose(View view) {
		moveTaskToBack(true);
		finish();
	}
	
	@TargetApi(17)
	public static void startActivity(final Context context)
	{
		if (context == null) return;
		// Only a non-application context gets past here. A context that is no activity, such as a
		// service, needs FLAG_ACTIVITY_NEW_TASK to start the activity.
		if (context == context.getApplicationContext()) {
			Log.w(NetworkDownActivity.class, "seen context as application context (no recovery possible)");
			return;
		}
		
		// A call from this activity itself returns here, so no second popup is stacked.
		if (context instanceof NetworkDownActivity) return;
		
		// Off the main thread, the call posts itself to the main looper and returns. The posted
		// call passes the checks above again.
		if (context.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(context.getMainLooper()).post(new Runnable(){
				@Override
				public void run() {
					NetworkDownActivity.startActivity(context);
				}
			});
			return;
		}
		
    	Intent intent = new Intent(context, NetworkDownActivity.class);
    	if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(intent);
	}
}
