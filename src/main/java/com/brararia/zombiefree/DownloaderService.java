/*
 * Gives the inherited download service AlarmReceiver's fully qualified name, pairing the two
 * classes in both directions.
 */
package com.brararia.zombiefree;

import com.brararia.google.common.CommonDownloaderService;

@SuppressWarnings("unused")
public class DownloaderService extends CommonDownloaderService {
    @Override
    public String getAlarmReceiverClassName() {
        return AlarmReceiver.class.getName();
    }
}
