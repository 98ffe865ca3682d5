package com.brararia.google.yap;

import android.app.Activity;

/**
 * The game activities' payment handle: it keeps the activity and merchant it was made for.
 */
public class YandexPay {
    private final Activity m_activity;
    private final String m_merchantId;
    private final String m_merchantName;
    private final String m_merchantUrl;

    public YandexPay(Activity activity, String merchantId, String merchantName, String merchantUrl) {
        m_activity = activity;
        m_merchantId = merchantId;
        m_merchantName = merchantName;
        m_merchantUrl = merchantUrl;
    }
}
