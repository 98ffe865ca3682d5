/*
 * Runs the Android runtime-permission flow for the two external-storage permissions. Each instance
 * keeps the activity that issues requests. Its constructor stores the listener in static state and
 * switches on the static result handler. requestPermissionWithRationale checks the current grant,
 * then either asks for an explanation or calls requestPermission, which sends one permission per
 * request with a code derived from that permission's index. The activity's result callback must be
 * passed to the static onRequestPermissionsResult, which maps the code back to the permission and
 * notifies the listener.
 */
package com.brararia.sige;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionsHelper {

    /**
     * Result codes returned by the request methods. PERMISSIONS_REQUEST means the system dialog
     * was started and the outcome will arrive later through the listener.
     */
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_NEED_EXPLANATION = 1;
    public static final int PERMISSIONS_REQUEST = 2;
    public static final int PERMISSION_INVALID = 3;
    // ------------------- Class  Variables -------------------
    private static final int PERMISSIONS_REQUEST_START = 10333;
    private static final Logger LOG = LoggerFactory.getLogger(PermissionsHelper.class);
    /**
     * Order matters here: a permission's index plus 10333 forms its request code, so reordering
     * this array changes which permission a pending result maps to.
     */
    private static String[] s_permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static boolean s_active = false;
    private static IListener s_listener = null;

    private static String TAG = "PermissionHelper";
    // ------------------- Instance Variables -------------------
    private Activity m_activity;

    public PermissionsHelper(Activity activity, IListener listener) {
        m_activity = activity;

        s_active = true;
        s_listener = listener;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!s_active)
            return;

        LOG.debug("onRequestPermissionsResult {}", requestCode);

        // Example: code 10334 gives index 1, WRITE_EXTERNAL_STORAGE. Codes from any other request
        // fall outside 0..1 and are ignored below.
        int perm_idx = requestCode - PERMISSIONS_REQUEST_START;

        if (perm_idx < 0 || perm_idx >= s_permissions.length) {
            return;
        }

        // Only the first result is read, since each request carries a single permission. An empty
        // results array counts as denied.
        boolean grant  = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (grant) {
            LOG.debug("onRequestPermissionsResult - granted");
            s_listener.onPermissionGranted(s_permissions[perm_idx]);
        } else {
            LOG.debug("onRequestPermissionsResult - denied");
            s_listener.onPermissionDenied(s_permissions[perm_idx]);
        }
    }

    public int requestPermission(String perm) {
        for (int i = 0; i < s_permissions.length; ++i) {
            if (s_permissions[i].equals(perm)) {
                ActivityCompat.requestPermissions(m_activity,
                        new String[]{s_permissions[i]},
                        PERMISSIONS_REQUEST_START + i);
                return PERMISSIONS_REQUEST;
            }
        }

        return PERMISSION_INVALID;
    }

    public int requestPermissionWithRationale(String perm) {
        LOG.debug("requestPermission");
        // Here, m_activity is the current activity

        if (ContextCompat.checkSelfPermission(m_activity, perm) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(m_activity, perm)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                LOG.debug("PERMISSION_NEED_EXPLANATION");
                return PERMISSION_NEED_EXPLANATION;
            } else {
                return requestPermission(perm);
            }
        } else {
            return PERMISSION_GRANTED;
        }
    }

    public interface IListener {

        void onPermissionGranted(String perm);

        void onPermissionDenied(String perm);
    }
}
