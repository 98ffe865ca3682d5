/*
 * Stand-in for the expansion-file downloader library (no registry serves it): the client side of
 * a download, as the app implements it.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    /** The licence server refused the app, so no file can be downloaded. */
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
