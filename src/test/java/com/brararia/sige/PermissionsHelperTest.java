/*
 * Tests PermissionsHelper, which asks the system for storage permissions through the activity and
 * passes the answers to an IListener. Its request methods return a code that says one of four
 * things: a system request was sent, an explanation is needed first, the permission is already
 * held, or the permission is not one the helper handles. Answers reach the listener through
 * GameActivity's onRequestPermissionsResult. Codes 10333 and 10334 are passed on, codes 42 and
 * 10335 are not, and nothing is passed while s_active is false.
 */
package com.brararia.sige;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.brararia.zombiefree.GameActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsHelperTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Listener callbacks in the order they were heard.
     */
    private final List<String> heard = new ArrayList<>();
    private final PermissionsHelper.IListener listener = new PermissionsHelper.IListener() {
        public void onPermissionGranted(String perm) { heard.add("granted:" + perm); }
        public void onPermissionDenied(String perm) { heard.add("denied:" + perm); }
    };
    /**
     * A new activity for each test, since JUnit makes a new instance of the class for every test
     * method.
     */
    private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

    @Test
    public void requestAsksTheSystemAndTheAnswerReachesTheListener() {
        PermissionsHelper helper = new PermissionsHelper(activity, listener);
        // The permission is not held and no rationale is set, so a request is sent under code
        // 10334.
        assertEquals(PermissionsHelper.PERMISSIONS_REQUEST, helper.requestPermission(WRITE));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10334, asked.requestCode);
        assertArrayEquals(new String[]{WRITE}, asked.requestedPermissions);

        activity.onRequestPermissionsResult(10334, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(10334, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Code 10333 with empty arrays reaches the listener as a denial of READ_EXTERNAL_STORAGE.
        activity.onRequestPermissionsResult(10333, new String[0], new int[0]);
        assertEquals(Arrays.asList("granted:" + WRITE, "denied:" + WRITE,
                "denied:" + Manifest.permission.READ_EXTERNAL_STORAGE), heard);

        // CAMERA is not one of the helper's permissions, so no request is made.
        assertEquals(PermissionsHelper.PERMISSION_INVALID, helper.requestPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void rationaleRequestsAnswerFromWhatTheSystemKnows() {
        PermissionsHelper helper = new PermissionsHelper(activity, listener);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        assertEquals(PermissionsHelper.PERMISSION_NEED_EXPLANATION, helper.requestPermissionWithRationale(WRITE));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        assertEquals(PermissionsHelper.PERMISSIONS_REQUEST, helper.requestPermissionWithRationale(WRITE));
        shadowOf(activity).grantPermissions(WRITE);
        // Once the permission is held, the answer is PERMISSION_GRANTED whatever the rationale
        // setting.
        assertEquals(PermissionsHelper.PERMISSION_GRANTED, helper.requestPermissionWithRationale(WRITE));
    }

    @Test
    public void foreignResultsAndResultsBeforeAnyHelperReachNoListener() throws Exception {
        // s_active is private and static, so reflection is used to clear it and reproduce the
        // state before any helper exists.
        Field active = PermissionsHelper.class.getDeclaredField("s_active");
        active.setAccessible(true);
        active.set(null, false);
        activity.onRequestPermissionsResult(10334, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // A helper exists now, but codes 42 and 10335 are not its own, so neither answer reaches
        // the listener.
        new PermissionsHelper(activity, listener);
        activity.onRequestPermissionsResult(42, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(10335, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(heard.isEmpty());
    }
}
