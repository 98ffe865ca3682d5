/*
 * Tests how APKExpansionHelper finds, validates, downloads and hands over the game's expansion
 * files. It reads the outcome from the calls Engine records and from Robolectric's shadows of
 * notifications, dialogs, permissions and started services. Each test sets the versions Engine
 * reports and may write real zip files where the helper looks for them. It then calls setup() or
 * feeds download states and progress to the helper directly. setUp makes binding to
 * DownloaderService reach a live service instance, and runStartedDownloadService later drives that
 * instance with the intent the helper started.
 */
package com.brararia.sige;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.brararia.zombiefree.AlarmReceiver;
import com.brararia.zombiefree.DownloaderService;
import com.brararia.zombiefree.GameActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;

import engine.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class APKExpansionHelperTest {
    /**
     * The storage permission the download needs; the tests grant it, give it a rationale, or deny
     * it.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Notifications are looked up under the hash of this string; the download's notification is
     * expected under this id both when it is left behind and when it is cancelled.
     */
    private static final int NOTIFICATION_ID = "DownloadNotification".hashCode();
    private GameActivity activity;
    private APKExpansionHelper helper;
    private NotificationManager notifications;
    private ServiceController<DownloaderService> service;

    @Before
    public void setUp() {
        // Engine's recorded calls and flags are static, so without a reset each test would see the
        // previous test's calls.
        Engine.reset();
        // setup() takes the activity through create, start and resume, so the helper works with a
        // running activity.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        helper = new APKExpansionHelper(activity);
        // The system binds the helper's downloader client to the download service.
        service = Robolectric.buildService(DownloaderService.class).create();
        // Any bindService for this intent now connects to the service created above and receives
        // the binder its onBind returns.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(activity, DownloaderService.class), new ComponentName(activity, DownloaderService.class),
                service.get().onBind(null));
    }

    private File expansionFile(boolean main, int version, String entry, String text) throws IOException {
        // The path uses the downloader library's own naming: main=true with version 1153 gives
        // main.1153.<package>.obb, the name the validate calls below report.
        File file = new File(Helpers.generateSaveFileName(activity, Helpers.getExpansionAPKFileName(activity, main, version)));
        // The expansion directory may not exist yet, and FileOutputStream would fail without it.
        file.getParentFile().mkdirs();
        // Each file holds a single entry; closing the stream through try-with-resources writes the
        // zip's central directory, which a reader needs to find the entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Reads one entry of the merged resource file as UTF-8 text and closes the stream before any
     * assertion runs.
     */
    private static String read(ZipResourceFile zip, String entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void idle() {
        // Runs the tasks queued on the main looper so far; Robolectric otherwise leaves posted
        // work pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the download service as the system does for the intent that started it. */
    private void runStartedDownloadService() {
        // Binding counts as a start here too: the last one is the download's.
        List<Intent> starts = shadowOf(activity.getApplication()).getAllStartedServices();
        Intent started = starts.get(starts.size() - 1);
        // Stops the test from driving the service with some other service's intent.
        assertEquals(DownloaderService.class.getName(), started.getComponent().getClassName());
        // Delivers the intent as onStartCommand with flags 0 and start id 1, as the system would
        // after startService.
        service.withIntent(started).startCommand(0, 1);
        idle();
    }

    @Test
    public void presentValidFilesAreHandedToTheEngineAsOneZip() throws IOException {
        Engine.mainVersion = 1153;
        Engine.patchVersion = 1154;
        expansionFile(true, 1153, "levels/1.txt", "main level");
        // Both files hold the same entry path with different text, so the read below shows which
        // file wins.
        expansionFile(false, 1154, "levels/1.txt", "patched level");
        helper.setup();
        idle();
        // Both files pass validation and no download is started; the engine only gets
        // resourceReady.
        assertEquals(Arrays.asList(
                "validateExpansionFile:main.1153.com.brararia.zombieshooter.free.obb,1",
                "validateExpansionFile:patch.1154.com.brararia.zombieshooter.free.obb,1",
                "resourceReady:"), Engine.calls());
        // The patch file's entry takes precedence over the main file's entry of the same name.
        assertEquals("patched level", read((ZipResourceFile) Engine.readyZip, "levels/1.txt"));
    }

    @Test
    public void anInvalidFileIsDeletedAndTheDownloadEndsUnlicensed() throws IOException {
        Engine.mainVersion = 1153;
        // Makes validation fail, so the main file that is present gets rejected.
        Engine.expansionValid = false;
        File main = expansionFile(true, 1153, "levels/1.txt", "broken");
        // Because the permission is already held, setup goes straight to starting the download
        // instead of asking for it first.
        shadowOf(activity).grantPermissions(WRITE);
        helper.setup();
        idle();
        // The rejected file is removed before the download begins.
        assertFalse(main.exists());
        assertEquals(Arrays.asList("validateExpansionFile:main.1153.com.brararia.zombieshooter.free.obb,1",
                "downloadStarted:"), Engine.calls());

        // After validation and downloadStarted, the first thing the running service reports is
        // stop state 15.
        runStartedDownloadService();
        assertEquals("downloadStopped:15", Engine.calls().get(2));
        Notification stopped = shadowOf(notifications).getNotification(NOTIFICATION_ID);
        // The notification left by the stopped download opens GameActivity when tapped.
        assertEquals(GameActivity.class.getName(),
                shadowOf(stopped.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void thePermissionIsAskedForWithItsRationaleAndItsDenialStopsTheDownload() {
        Engine.mainVersion = 1153;
        // When a rationale is due, setup only asks the engine to show an explanation and sends no
        // system request yet.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        helper.setup();
        assertEquals(Arrays.asList("showExplanation:"), Engine.calls());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // proceed() is the step after the explanation: it makes the real request, under code
        // 10334.
        helper.proceed();
        assertEquals(10334, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial ends the download with stop state 100.
        activity.onRequestPermissionsResult(10334, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("showExplanation:", "downloadStopped:100"), Engine.calls());
    }

    @Test
    public void pausedForWifiTheDialogLetsTheDownloadGoOnOverCellular() {
        Engine.mainVersion = 1153;
        helper.setup();
        idle();
        // States 9 and 8 both bring up the same three-choice dialog, and each pass checks the
        // newest dialog.
        for (int state : new int[]{9, 8}) {
            helper.onDownloadStateChanged(state);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Wi-Fi is off", shadowOf(dialog).getTitle().toString());
            assertArrayEquals(new CharSequence[]{"Wi-Fi settings", "Continue", "Close"}, shadowOf(dialog).getItems());
        }
        // Item 1 is Continue. Choosing it stores flags 1 in the DownloaderService preferences, and
        // the engine then sees stop state 15.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(1, activity.getSharedPreferences("DownloaderService", Context.MODE_PRIVATE).getInt("flags", 0));
        assertEquals("downloadStopped:15", Engine.calls().get(Engine.calls().size() - 1));
    }

    @Test
    public void progressAndCompletionReachTheEngine() throws IOException {
        Engine.mainVersion = 1153;
        helper.setup();
        // The two progress values reach the engine unchanged and in the same order.
        helper.onDownloadProgress(new DownloadProgressInfo(5000, 1200));
        // The file appears only after progress, as a finished download would leave it, and state 5
        // makes the helper validate it.
        expansionFile(true, 1153, "levels/1.txt", "downloaded");
        helper.onDownloadStateChanged(5);
        assertEquals("downloadProgress:5000,1200", Engine.calls().get(0));
        // Validation after a completed download passes 10 as the trailing argument, where
        // validation during setup passes 1.
        assertEquals("validateExpansionFile:main.1153.com.brararia.zombieshooter.free.obb,10", Engine.calls().get(1));
        assertEquals("downloaded", read((ZipResourceFile) Engine.readyZip, "levels/1.txt"));

        Engine.reset();
        Engine.expansionValid = false;
        // Posts a notification under the download's id so the next step can show that it gets
        // cancelled.
        notifications.notify(NOTIFICATION_ID, new Notification.Builder(activity).setSmallIcon(1).build());
        helper.onDownloadStateChanged(5);
        // A completed download whose file fails validation is reported as stop state 31, and its
        // notification is cancelled.
        assertEquals("downloadStopped:31", Engine.calls().get(1));
        assertNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));

        Engine.reset();
        helper.onDownloadStateChanged(17); // failed: storage full
        // The engine receives this state as a stop with the same number and receives nothing else.
        assertEquals(Arrays.asList("downloadStopped:17"), Engine.calls());
    }

    @Test
    public void theAlarmStartsTheDownloadServiceAgain() {
        // The alarm, delivered with an empty intent, starts the download service again, and the
        // service names this receiver as its alarm receiver.
        new AlarmReceiver().onReceive(activity.getApplication(), new Intent());
        assertTrue(new DownloaderService().getAlarmReceiverClassName().equals(AlarmReceiver.class.getName()));
        assertEquals(DownloaderService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
