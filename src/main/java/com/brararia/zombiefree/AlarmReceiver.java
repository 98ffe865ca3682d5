/*
 * Points the inherited alarm-receiver behaviour at this package's DownloaderService through one
 * overridden hook.
 */
package com.brararia.zombiefree;

import com.brararia.google.common.CommonAlarmReceiver;

@SuppressWarnings("unused")
public class AlarmReceiver extends CommonAlarmReceiver {
    @Override
    public Class<?> downloadServiceClass() {
        return DownloaderService.class;
    }
}
