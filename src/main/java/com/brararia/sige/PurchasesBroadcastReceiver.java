/*
 * Listens for the Play Store purchases-updated broadcast, which resume registers, and answers each
 * one by asking the owning Purchases to restore purchases.
 */
package com.brararia.sige;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PurchasesBroadcastReceiver extends BroadcastReceiver
{
    private static String TAG = "IAP";

    private Purchases m_purchases = null;

    PurchasesBroadcastReceiver(Purchases aPurchases)
    {
        m_purchases = aPurchases;
    }

    /**
     * Each broadcast starts a restore, which retries setup when no helper exists yet.
     */
    public void onReceive(Context context, Intent intent)
    {
        if (m_purchases != null)
        {
            Log.d(TAG, "Handle purchases updated intent");
            m_purchases.requestRestorePurchcases();
        }
        else 
        {
            Log.w(TAG, "Can't handle purchases updated intent");
        }
    }
}
