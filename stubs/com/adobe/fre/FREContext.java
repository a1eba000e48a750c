// Stands in for the Adobe AIR runtime's Java API, which no registry serves.
package com.adobe.fre;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public abstract class FREContext {
	/** The app's activity, set by the host. */
	public static Activity activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	/** "type.name" in the app's package */
	public int getResourceId(String name) {
		return activity.getResources().getIdentifier(name.replace('.', '/'), null, activity.getPackageName());
	}

	public void dispatchStatusEventAsync(String code, String level) {
		Log.i("FREContext", code + " " + level);
	}
}
