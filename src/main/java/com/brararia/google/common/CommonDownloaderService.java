package com.brararia.google.common;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The games' expansion-file download service. A subclass names its alarm receiver through
 * getAlarmReceiverClassName(), and that receiver names the subclass back.
 */
public abstract class CommonDownloaderService extends DownloaderService {
}
