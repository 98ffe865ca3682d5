/*
 * Connects in-app billing through an OpenIabHelper to native code. setup() reads per-store keys
 * and SKU mappings from JSON, then runSetup() builds the helper on the UI thread and retries
 * failed setups on a timer with growing delays. Callers register one-time and subscription ids;
 * requestInfo() and requestRestorePurchcases() then query the inventory, whose listener reports
 * product details, consumes consumables and reports owned items and subscription state to native
 * code. buy() launches a purchase flow, whose result comes back through handleActivityResult()
 * into the purchase listener. pause() and resume() drop and re-create the retry timer and the
 * broadcast receiver that triggers restores.
 */
package com.brararia.iap.gpm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brararia.sige.ActivityResultHandler;
import com.brararia.sige.CommonActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuManager;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

@SuppressLint("SimpleDateFormat")
public class Purchases implements ActivityResultHandler {
	/**
	 * Passed with every launched flow; handleActivityResult() hands each activity result to the
	 * helper, which matches it against this code.
	 */
	static final int RC_REQUEST = 10001; // request code for the purchase flow

	private static String TAG = "IAP";

	/**
	 * Registered one-time ids; together with m_subsribtions these are the lists sent with each
	 * inventory query.
	 */
	private Set<String> m_purchases = null;
	/**
	 * Membership decides whether buy() launches a "subs" flow and how the inventory listener
	 * treats an owned item.
	 */
	private Set<String> m_subsribtions = null;
	private Set<String> m_payloads = null;
	private CommonActivity m_activity = null;
	private PurchasesBroadcastReceiver m_updateReceiver;
	/**
	 * Set true only by the inventory listener; requestRestorePurchcases() needs it, while
	 * requestInfo() stops once it is set.
	 */
	private boolean m_ready = false;
	private OpenIabHelper m_helper = null;
	/**
	 * Static and shared by every instance; the constructor sets it to UTC, so convertTime() and
	 * expiredInSeconds() read and write UTC strings.
	 */
	private static SimpleDateFormat s_dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Counts scheduled retries and indexes setupDelays, so MAX_TRYS must not exceed
	 * setupDelays.length (3).
	 */
	private int m_trys = 0;
	private int MAX_TRYS = 3;
	private static int[] setupDelays = {1000, 3000, 10000};
	/**
	 * Static, so keys from setup() outlive an instance and all of them go into every helper built.
	 */
	private static Map<String, String> storeKeys = new HashMap<>();
	private Timer m_setupTimer = null;
	/**
	 * Only ever set to true here; once set, each resume() calls runSetup(), which returns at once
	 * if a helper exists or retries are used up.
	 */
	private boolean m_setupFailed = false;

	/**
	 * Implemented in native code: updateReceipt() decides receipt verification and isConsumable()
	 * picks the consume path.
	 */
	public static native boolean updateReceipt(String receipt, String signature);
	public static native void bought(String sku);
	public static native void restoreBought(String sku, boolean active);
	public static native void updateInfo(String sku, String title, String description, String price, String currency);
	public static native void purchasesReady();
	public static native void iapReady(boolean ok);
	public static native void failed(String sku, int result, String message);
	public static native boolean isConsumable(String sku);

	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Writes each byte as two uppercase hex digits, high nibble first, e.g. {0x0A, 0xFF} gives
	 * "0AFF".
	 */
	private static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	private List<String> GetSkuList(Set<String> set) {
		List<String> result = new ArrayList<>(set);
		for (String option : set) {
			result.add(option);
		}
		return result;
	}

	private String nextPayload() {
		String payload = new String("");
		return payload;
	}

	/**
	 * Registering with the activity is what routes activity results into handleActivityResult().
	 */
	public Purchases (CommonActivity anActivity) {
		m_activity = anActivity;
		m_purchases = new HashSet<>();
		m_subsribtions = new HashSet<>();
		m_payloads = new HashSet<>();
		s_dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		m_activity.addResultHandler(this);
		Log.d(TAG, "create Purchases instance...");
	}

	/**
	 * Formats epoch milliseconds as a UTC string, e.g. 0 gives "1970-01-01 00:00:00".
	 */
	private String convertTime(long timeInMillis) {
		return s_dateFormatter.format(new Date(timeInMillis));
	}

	// period 0 is one month, anything else is one year
	public int expiredInSeconds(String purchaseTimeUTC, int durationInSeconds)
	{
		// Adds one month or one year to the parsed purchase time and returns the seconds left
		// until then, clamped to 0; e.g. a yearly purchase made exactly 100 seconds ago leaves
		// about 31.5 million seconds.
		try {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Date date = s_dateFormatter.parse(purchaseTimeUTC);
			c.setTimeInMillis(date.getTime());

			if (durationInSeconds == 0) {
				c.add(Calendar.MONTH, 1);
			} else {
				c.add(Calendar.YEAR, 1);
			}

			long diff = c.getTimeInMillis() - Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
			long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
			return seconds > 0 ? (int) seconds :  0;
		} catch (ParseException e) {
			// An unparseable time counts as already expired.
			return 0;
		}
	}

	public boolean isExpired(String purchaseTimeUTC, int durationInSeconds)
	{
		// True when no seconds remain, which includes an unparseable time.
		return expiredInSeconds(purchaseTimeUTC, durationInSeconds) <= 0;
	}

	public boolean available() {
		// m_helper is assigned only after a successful setup, so this stays false while setup runs
		// or after it fails.
		return m_helper != null;
	}

	private boolean isSubscription(final String aStoreId) {
		return m_subsribtions.contains(aStoreId);
	}

	/**
	 * Does nothing until setup has succeeded. A subscription must be registered first, or it is
	 * launched as a one-time item. A launch refused by a busy helper is reported through failed().
	 */
	public void buy(final String aStoreId) {
		if (!available()) {
			return;
		}
		final boolean subscription = isSubscription(aStoreId);
		m_activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					if (subscription) {
						m_helper.launchPurchaseFlow(m_activity, aStoreId, "subs", RC_REQUEST, mPurchaseFinishedListener, nextPayload());
					} else {
						m_helper.launchPurchaseFlow(m_activity, aStoreId, RC_REQUEST, mPurchaseFinishedListener, nextPayload());
					}
				} catch (IllegalStateException e) {
					failed(aStoreId, IabHelper.BILLING_RESPONSE_RESULT_ERROR, e.getMessage());
				}
			}
		});
	}

	/**
	 * Expects an object keyed by store name, each value with an optional "key" string and an
	 * optional "mapping" object from internal SKU to store SKU.
	 */
	public void setup(String setupParameters) {
		try {

			// On a parse error, keys and mappings read so far stay stored, but runSetup() is
			// skipped.
			JSONObject json = new JSONObject(setupParameters);
			Iterator<?> keysOfStores = json.keys();
			while (keysOfStores.hasNext()) {
				String storeName = (String)keysOfStores.next();
				JSONObject storeSetup = json.getJSONObject(storeName);
				String storeKey = storeSetup.optString("key");
				if (!storeKey.isEmpty()) {
					storeKeys.put(storeName, storeKey);
				}
				JSONObject storeMapping = storeSetup.optJSONObject("mapping");
				if (storeMapping != null) {
					Iterator<?> skuMapping = storeMapping.keys();
					while (skuMapping.hasNext()) {
						String sku = (String) skuMapping.next();
						String storeSku = storeMapping.optString(sku);
						if (!sku.isEmpty() && !storeSku.isEmpty()) {
							SkuManager.getInstance().mapSku(sku, storeName, storeSku);
						}
					}
				}
			}
		} catch (JSONException jex) {
			Log.e(TAG, "JSON parse error: " + jex.getMessage());
			return;
		}
		runSetup();
	}

	private void runSetup() {
		// Prevents building a second helper when setup(), resume() and the retry timer all call
		// in.
		if (m_helper != null || m_trys >= MAX_TRYS) {
			return;
		}
		// Cancels a pending delayed retry so it cannot start a parallel attempt alongside this
		// one.
		if (m_setupTimer != null) {
			m_setupTimer.cancel();
			m_setupTimer = null;
		}
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder()
		    		.addAvailableStoreNames("com.google.play")
	        		.addPreferredStoreName("com.google.play")
					.setStoreSearchStrategy(1)
					.setVerifyMode(2)
					.setCheckInventory(false)
		    		.addStoreKeys(storeKeys);

				// Kept local until setup succeeds, so a failed helper never becomes m_helper.
				final OpenIabHelper aHelper = new OpenIabHelper(m_activity, builder.build());

		    	aHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
				        if (!result.isSuccess()) {
				            // Setup failed, retry later with a growing delay
							m_setupFailed = true;
				            Log.d(TAG, "Problem setting up in-app billing: " + result);
							// With retries used up this returns before iapReady(), so
							// iapReady(false) is sent only for failures that scheduled a retry.
							if (m_trys >= MAX_TRYS) {
								return;
							}
					       try {
					    	   m_setupTimer = new Timer("IAPSetupTimer");
					    	   // The delay is read before the counter grows: first failure waits
					    	   // 1000 ms, the second 3000 ms, the third 10000 ms.
					    	   m_setupTimer.schedule(new DelayedSetup(Purchases.this), setupDelays[m_trys]);
								m_trys++;
						   } catch (IllegalStateException e) {
							   
							   // Marks retries as used up so runSetup() returns at once.
							   m_trys = MAX_TRYS;
							   return;
						   } 
				        } else 
				        {
				        	m_helper = aHelper;
				        }
						Purchases.iapReady(result.isSuccess());
					}
				});
			}
		});
	}

	public void requestRestorePurchcases() {
		if (!available()) {
			// Without a helper, pause() and resume() re-create the receiver, and resume() retries
			// setup if an attempt failed; no restore happens in this call.
			pause();
			resume();
			return;
		}
		// Restores need one finished inventory query first, normally started by requestInfo().
		if (!m_ready) {
			Log.w(TAG, "Can't restore purchases when not initialized...");
			return;
		}
		m_activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					// false skips product details and asks only for owned purchases; the sets are
					// copied into new lists.
					m_helper.queryInventoryAsync(false, new ArrayList<>(m_purchases), new ArrayList<>(m_subsribtions), mGotInventoryListener);
				} catch (IllegalStateException e) {
					
				}
			}
		});
	}

	public void requestInfo() {
		if (!available()) {
			pause();
			resume();
			return;
		}
		// Details are fetched only until the first inventory result arrives.
		if (m_ready) {
			return;

		}
		m_activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					// true also fetches details so the listener can call updateInfo() for each
					// product.
					m_helper.queryInventoryAsync(true, new ArrayList<>(m_purchases), new ArrayList<>(m_subsribtions), mGotInventoryListener);
				} catch (IllegalStateException e) {
					
				}
			}
		});
	}

	public void registerPurchase(String aStoreId) {
		if (!m_purchases.contains(aStoreId)) {
			m_purchases.add(aStoreId);
		}
	}

	public void registerSubscription(String aStoreId) {
		if (!m_subsribtions.contains(aStoreId)) {
			m_subsribtions.add(aStoreId);
		}
	}

	/**
	 * Runs on the UI thread; a failed query only logs and leaves m_ready unchanged.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		  public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
				m_activity.runOnUiThread(new Runnable() {
					@Override public void run() {
						if (result.isFailure()) {
							Log.e(TAG, "Failed to query inventory: " + result);
							return;
						}
						Map<String, SkuDetails> products = inventory.getSkuMap();
						// purchasesReady() is called only when the result carried product details.
						boolean updated = products.size() > 0;
						for (Map.Entry<String, SkuDetails> entry: products.entrySet()) {
							SkuDetails product = entry.getValue();
							Log.d(Purchases.TAG, "Got purchase: " + product.toString());
							String currency = "";
							try {
								// A missing currency field leaves currency empty; a parse error is
								// logged and the product is still reported.
								currency = new JSONObject(product.getJson()).optString("price_currency_code");
							} catch (JSONException jex) {
								Log.e(TAG, "JSON parse error: " + jex.getMessage());
							}
							updateInfo(entry.getKey(), product.getTitle(), product.getDescription(), product.getPrice(), currency);
						}
						// Active subscriptions
						Set<String> purchasedSubscriptions = new HashSet<>();

						
						for (Map.Entry<String, Purchase> entry: inventory.getPurchaseMap().entrySet()) {
							// Items whose receipt the native side rejects are skipped, so a
							// rejected subscription is reported inactive below.
							if (!verifyDeveloperPayload(entry.getValue())) {
								continue;
							}
							// Checked in order: consumable, then subscription, otherwise a
							// one-time item restored as active.
							if (isConsumable(entry.getKey())) {
								try {
									// Consumables are consumed on every restore and reported
									// through bought() afterwards. If the helper is busy, this
									// purchase stays owned and a later query consumes it.
									m_helper.consumeAsync(entry.getValue(), mConsumeFinishedListener);
								} catch (IllegalStateException e) {
									continue;
								}
							} else
							if (isSubscription(entry.getKey())) {
								Purchase purchase = entry.getValue();
								
								boolean valid = false;
								try {
									JSONObject o = new JSONObject(purchase.getOriginalJson());
									// purchase state 2 means the subscription is not active
									int state = o.optInt("purchaseState", 2);
									valid = state == 2 ? false : true;
								} catch (JSONException jex) {
									Log.e(TAG, "JSON parse error: " + jex.getMessage());
								}
								if (valid && !purchasedSubscriptions.contains(entry.getKey())) {
									purchasedSubscriptions.add(entry.getKey());
								}
							} else {
								restoreBought(entry.getKey(), true);
							}
						}

						// Every registered subscription gets a report, true only if a valid owned
						// purchase was found, so lapsed ones are reported false.
						for (String key: m_subsribtions) {
							restoreBought(key, purchasedSubscriptions.contains(key));
						}
						
						m_ready = true;
						if (updated) {
							purchasesReady();
						}
					}
					
				});
		  }
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Only a successful, verified consumption reaches bought(); failures are logged and
		// failed() is not called.
		public void onConsumeFinished(final Purchase purchase, final IabResult result) {
			m_activity.runOnUiThread(new Runnable() {
				@Override public void run() {

					if (result.isSuccess()) {
						if (!verifyDeveloperPayload(purchase)) {
							Log.e(TAG, "Error while consuming: purchase verification failed!");
							return;
						}
						bought(purchase.getSku());
					} else {
						Log.e(TAG, "Error while consuming: " + result);
					}
				}
			});
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {

			m_activity.runOnUiThread(new Runnable() {
				@Override public void run() {

					// Without a purchase the SKU is unknown, so failed() gets an empty id.
					if (purchase == null) {
						failed("", result.getResponse(), result.getMessage());
						return;
					}

					// This SKU is what failed() and bought() receive below.
					String payload = purchase.getSku();
		    		if (result.isFailure()) {
		    			failed(payload, result.getResponse(), result.getMessage());
			            return;
		    		}
		    		if (!verifyDeveloperPayload(purchase)) {
		    			failed(payload, -1003, "Verification failed.");
			            return;
		    		}
		    		// Consumables are reported through bought() only after consumption finishes;
		    		// other items are reported at once.
		    		if (isConsumable(payload)) {
		    			try {
		    				m_helper.consumeAsync(purchase, mConsumeFinishedListener);
						} catch (IllegalStateException e) {
							// The purchase stays owned, and a later restore consumes it.
							failed(payload, IabHelper.BILLING_RESPONSE_RESULT_ERROR, e.getMessage());
						}
		    		} else {
		    			bought(payload);
		    		}
				}
			});
	    }
	};

	/**
	 * Verification rests entirely on the native updateReceipt() result for the raw JSON and
	 * signature.
	 */
	boolean verifyDeveloperPayload(Purchase purchase) {
		return updateReceipt(purchase.getOriginalJson(), purchase.getSignature());
	}

	public void pause() {
		// Resetting m_trys with the timer lets a later resume() start a fresh round of retries.
		if (m_setupTimer != null) {
			m_setupTimer.cancel();
			m_setupTimer = null;
			m_trys = 0;
		}
		if (m_updateReceiver != null) {
			m_activity.unregisterReceiver(m_updateReceiver);
			m_updateReceiver = null;
		}

	}

	public void resume() {
		if (m_setupFailed) {
			runSetup();
		}
		// Only one receiver is registered at a time, so repeated resume() calls don't register
		// twice.
		if (m_updateReceiver == null) {
			m_updateReceiver = new PurchasesBroadcastReceiver(this);
			IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
			m_activity.registerReceiver(m_updateReceiver, intentFilter);
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		try {
		    // False when no helper exists or the helper throws.
		    return m_helper != null && m_helper.handleActivityResult(requestCode, resultCode, data);
		} catch (IllegalStateException e) {
			
		}
		return false;
	}
	
	/**
	 * Runs on the timer's thread; runSetup() then posts the actual setup to the UI thread.
	 */
	private class DelayedSetup extends TimerTask {
		Purchases m_purchases;
		
		public DelayedSetup(Purchases aPurchases) {
			m_purchases = aPurchases;
		}
		
		@Override
		public void run() {
			m_purchases.runSetup(); 

		}
		
	}
}
