/*
 * Stand-in for the expansion-file downloader library (no registry serves it): the download
 * service. It gets the files' addresses from the licence server, whose stand-in here always
 * refuses, so every download ends in the unlicensed state, which goes to the connected client
 * and to the download notification.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    private static final int NOTIFICATION_ID = "DownloadNotification".hashCode();

    private Messenger mClient;
    private int mState;
    private PendingIntent mPendingIntent;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClient = msg.replyTo;
                    if (mState != 0)
                        report(mState);
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putInt("flags", msg.arg1).apply();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    download();
                    break;
            }
        }
    });

    /** The alarm receiver that restarts this service; it must name this service back. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mPendingIntent = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        download();
        return START_NOT_STICKY;
    }

    /** Stand-in for the licence server: it always refuses. */
    private boolean licensed() {
        return false;
    }

    private void download() {
        if (!licensed())
            report(IDownloaderClient.STATE_FAILED_UNLICENSED);
        stopSelf();
    }

    private void report(int state) {
        mState = state;
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Download stopped (state " + state + ")")
                .setContentIntent(mPendingIntent)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        if (mClient == null)
            return;
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            Log.e(TAG, "The client is gone", e);
            mClient = null;
        }
    }
}
