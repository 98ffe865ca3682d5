/*
 * Turns each purchases-updated broadcast into a restore request on its Purchases instance, which
 * registers this receiver in resume() and unregisters it in pause().
 */
package com.brararia.iap.gpm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PurchasesBroadcastReceiver extends BroadcastReceiver {

	private static String TAG = "IAP";
	private Purchases m_purchases = null;

	PurchasesBroadcastReceiver(Purchases aPurchases) {
		super();
		m_purchases = aPurchases;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Without an owner the broadcast is only logged.
		if (m_purchases != null) {
			m_purchases.requestRestorePurchcases();
		} else {
			Log.w(TAG, "Can't handle purchases updated intent");
		}

	}

}
