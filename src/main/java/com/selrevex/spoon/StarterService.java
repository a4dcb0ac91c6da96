/*
 * Starts an activity named by two extras on the intent service's worker thread, passing all other
 * extras through to it. An intent missing either name starts nothing. So does a class that cannot
 * be loaded here or is not an Activity.
 */
package com.selrevex.spoon;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class StarterService extends IntentService {
	
	public static final String TAG = StarterService.class.getName();
	/**
	 * Keys of the extras that name the target package and class; both must be present.
	 */
	public static final String PACKAGE_NAME_TO_LAUNCH = "packageNameToLaunch";
	public static final String ACTIVITY_NAME_TO_LAUNCH = "activityNameToLaunch";
	
	public StarterService() {
		super("SpoonStarterService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final Bundle extras = intent.getExtras();
		if (extras == null || !extras.containsKey(PACKAGE_NAME_TO_LAUNCH) || !extras.containsKey(ACTIVITY_NAME_TO_LAUNCH)) {
			return;
		}
	
		final String activityToLaunch = extras.getString(ACTIVITY_NAME_TO_LAUNCH);
		
		Log.w(TAG, "ACTIVITY: " + activityToLaunch);
		
		try {
			// Only classes this app's class loader can find pass; an unknown name ends in the
			// printed ClassNotFoundException.
			if (Activity.class.isAssignableFrom(Class.forName(activityToLaunch))) {
				final Intent launchIntent = new Intent();
				Log.w(TAG, "PACKAGE: " + extras.getString(PACKAGE_NAME_TO_LAUNCH));
				launchIntent.setClassName(extras.getString(PACKAGE_NAME_TO_LAUNCH), activityToLaunch);
				
				// The routing keys are removed so the launched activity receives only its own
				// arguments.
				extras.remove(PACKAGE_NAME_TO_LAUNCH);
				extras.remove(ACTIVITY_NAME_TO_LAUNCH);
				launchIntent.putExtras(extras);
				// A new task is needed because the activity is started from a service context.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				startActivity(launchIntent);
			} else {
				Log.w(TAG, activityToLaunch + " IS NOT A VALID ACTIVITY");
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
