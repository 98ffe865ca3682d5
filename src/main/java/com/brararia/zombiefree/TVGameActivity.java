/*
 * Mirrors GameActivity: a YandexPay helper is built on each start and released on each stop.
 */
package com.brararia.zombiefree;

import com.brararia.google.yap.YandexPay;
import com.brararia.sige.CommonActivity;

@SuppressWarnings("unused")
public class TVGameActivity extends CommonActivity {
    YandexPay yandexPay;

    @Override
    protected void onStart() {
        yandexPay = new YandexPay(
                this,
                "YOUR_YANDEX_PAY_MERCHANT_ID",
                "Example Games", "https://games.example");

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set to null only after the inherited stop logic has run, leaving no helper until the
        // next onStart.
        yandexPay = null;
    }
}
