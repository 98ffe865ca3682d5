/*
 * Stand-in for the vendor's inventory SDK (no registry serves it): its analytics, shared with the
 * login SDK's stand-in.
 */
package com.privonor.android.inventory.util;

public class AnalyticsUtils extends com.privonor.android.login.util.AnalyticsUtils {
}
