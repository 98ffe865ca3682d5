/*
 * Stand-in for the vendor's payments SDK (no registry serves it): its analytics, shared with the
 * login SDK's stand-in.
 */
package com.privonor.android.payments.util;

public class AnalyticsUtils extends com.privonor.android.login.util.AnalyticsUtils {
}
