package com.brararia.google.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * On the downloader's alarm, starts the download service again if a download is still required.
 * A subclass names that service, whose getAlarmReceiverClassName() names the subclass back.
 */
public abstract class CommonAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "CommonAlarmReceiver";

    public abstract Class<?> downloadServiceClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
                    intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT),
                    downloadServiceClass());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot find own package", e);
        }
    }
}
