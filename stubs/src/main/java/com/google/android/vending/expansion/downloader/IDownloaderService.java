/*
 * Stand-in for the expansion-file downloader library (no registry serves it): what a client may
 * ask of the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Lets the download go on over a cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void setDownloadFlags(int flags);

    void requestContinueDownload();

    /** Hands the service the messenger through which it reports to this client. */
    void onClientUpdated(Messenger clientMessenger);
}
