/*
 * Stand-in for the expansion-file downloader library (no registry serves it): the client's proxy
 * of the download service, sending each request as a message to the service's messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Sends the flags in arg1 and the client messenger in replyTo, where the library's proxy puts both
 * in the message's data bundle.
 */
public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 2;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 3;

    public static IDownloaderService CreateProxy(Messenger msg) {
        return new IDownloaderService() {
            private void send(Message message) {
                try {
                    msg.send(message);
                } catch (RemoteException e) {
                    Log.e("DownloaderService", "The download service is gone", e);
                }
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
            }

            @Override
            public void requestContinueDownload() {
                send(Message.obtain(null, MSG_REQUEST_CONTINUE_DOWNLOAD));
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message message = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                message.replyTo = clientMessenger;
                send(message);
            }
        };
    }
}
