/*
 * Turns a matching push broadcast with a JSON payload into a notification that opens an activity
 * when tapped. Subclasses supply the action to match, the icon, the activity class and a fallback
 * title.
 */
package com.brararia.sige;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushBroadcastReceiver extends BroadcastReceiver
{
	private static final String TAG = "PushBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			if (getAction().equals(intent.getAction()))
			{
				// The payload arrives as a JSON string under the extra "com.parse.Data". Malformed
				// JSON is only logged, and a missing payload shows nothing.
				String data = intent.getStringExtra("com.parse.Data");
				createNotification(context, data == null ? null : new JSONObject(data));
			}
			else
				Log.w(TAG, "Skipped unhandled action: " + intent.getAction());
				
		}
		catch (JSONException e)
		{
			Log.d(TAG, "JSONException: " + e.getMessage());
		}
	}
	
	/**
	 * Nothing is shown when the payload is null or its message is empty or absent. A missing title
	 * falls back to the application title.
	 */
	protected void createNotification(Context context, JSONObject json)
	{
		if (json == null)
			return;
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = json.optString("title", getApplicationTitle(context));
		String message = json.optString("message", "");
		// The value serves as both the PendingIntent request code and the notification id, so a
		// push with the same id replaces the earlier one, and pushes without an id all share id 0.
		int unique_id = json.optInt("unique_id", 0);

		if (message.equals(""))
			return;

		Intent intent = new Intent(context, getActivityClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending = PendingIntent.getActivity(context, unique_id, intent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		builder.setContentIntent(pending).setContentTitle(title).setContentText(message).setAutoCancel(true).setWhen(System.currentTimeMillis())
				.setSmallIcon(getNotificationIcon()).setTicker(message);

		nm.notify(unique_id, builder.build());
	}
	
	protected abstract String getAction();
	protected abstract int getNotificationIcon();
	protected abstract Class<?> getActivityClass();
	protected abstract String getApplicationTitle(Context context);
}
