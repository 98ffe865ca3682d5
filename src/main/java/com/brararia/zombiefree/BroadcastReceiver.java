/*
 * Supplies the app-specific values that PushBroadcastReceiver asks for through these overrides:
 * the app name string, GameActivity as the activity class, a fixed action string and the launcher
 * icon.
 */
package com.brararia.zombiefree;

import android.content.Context;

import com.brararia.sige.PushBroadcastReceiver;
import com.brararia.zombieshooter.free.R;

public class BroadcastReceiver extends PushBroadcastReceiver {

	@Override
	protected String getApplicationTitle(Context ctx) {
		// The title is read from resources on each call, so it follows the current locale.
		return ctx.getString(R.string.app_name);
	}

	@Override
	protected Class<?> getActivityClass() {
		return GameActivity.class;
	}

	@Override
	protected String getAction() {
		return "com.brararia.zombieshooter.free.event";
	}
	@Override
	protected int getNotificationIcon() {
		return R.drawable.ic_launcher;
	}
}
