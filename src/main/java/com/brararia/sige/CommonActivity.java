/*
 * Extends NativeActivity with AndroidX lifecycle and activity-result support, and passes its
 * lifecycle events on to registered listeners. A LifecycleRegistry is moved through the states as
 * each activity callback runs. onStart, onResume, onPause, onStop, onDestroy and back presses are
 * forwarded to ActivityListener objects, and activity results are offered first to
 * ActivityResultHandler objects. The activity's own ActivityResultRegistry launches contracts as
 * activities, permission requests or intent senders. onActivityResult and
 * onRequestPermissionsResult route the answers back to it, and whatever it does not claim falls
 * through to the native engine or PermissionsHelper. Both lists share one lock and are walked over
 * copies, and the window is kept fullscreen and immersive.
 */
package com.brararia.sige;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonActivity extends NativeActivity implements LifecycleOwner, ActivityResultCaller {

    public CommonActivity() {
    }

    /**
     * Returns false and leaves the list unchanged when an equal listener is already registered.
     * Otherwise the listener is appended, so callbacks reach listeners in the order they
     * registered.
     */
    public boolean addActivityListener(ActivityListener listener) {
        synchronized (m_locker) {
            if (m_listeners.contains(listener))
                return false;

            m_listeners.add(listener);
        }
        return true;
    }

    /**
     * Same rule as addActivityListener: duplicates are refused with false, and handlers are asked
     * in the order they registered.
     */
    public boolean addResultHandler(ActivityResultHandler handler) {
        synchronized (m_locker) {
            if (m_resultHandlers.contains(handler))
                return false;

            m_resultHandlers.add(handler);
        }
        return true;
    }

    /**
     * finish is posted to the UI thread, so callers on other threads can request it.
     */
    public void forceFinish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Falls back to "Unknown" when the package lookup throws NameNotFoundException.
     */
    public String getVersion() {
        String version = "Unknown";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // cannot get package name..
        }
        return version;
    }

    /**
     * Returns 0 when the package lookup throws NameNotFoundException.
     */
    public int getVersionCode() {
        int versionCode = 0;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // cannot get package name..
        }
        return versionCode;
    }

    /**
     * Handlers are asked in registration order, with the lock held, and the first one that returns
     * true stops the loop. The registry is offered the result either way, whatever the handlers
     * returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (m_locker) {
            for (ActivityResultHandler handler : new ArrayList<>(m_resultHandlers)) {
                if (handler.handleActivityResult(requestCode, resultCode, data))
                    break;
            }
        }

        // A result that no registry callback holds goes on to super and to the engine.
        if (!activityResultsRegistry.dispatchResult(requestCode, resultCode, data)) {
            // Only results that the registry did not dispatch reach super and
            // nativeOnActivityResult.
            super.onActivityResult(requestCode, resultCode, data);
            nativeOnActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * The first listener that returns true consumes the press, and super.onBackPressed is then
     * skipped. If none returns true, the default handling runs.
     */
    @Override
    public void onBackPressed() {
        synchronized (m_locker) {
            for (ActivityListener listener : new ArrayList<>(m_listeners)) {
                if (listener.onBackPressed())
                    return;
            }
        }

        super.onBackPressed();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The state is set to INITIALIZED before super and to CREATED after it, so observers see
        // CREATED only once the native activity has been created.
        lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED);
        super.onCreate(savedInstanceState);
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        // FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible, and the window
        // background drawable is removed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawable(null);

        setImmersiveSticky();
        // Reapplying the flags on every system UI visibility change brings fullscreen back after
        // the bars have been shown.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setImmersiveSticky();
            }
        });
    }

    @Override
    public void onDestroy() {
        // DESTROYED is set before the listeners run and before super.onDestroy.
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        synchronized (m_locker) {
            for (ActivityListener listener : new ArrayList<>(m_listeners)) {
                listener.onDestroy();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Moving down: the state becomes STARTED here and CREATED in onStop, each time before
        // super and before the listeners.
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        super.onPause();
        synchronized (m_locker) {
            for (ActivityListener listener : new ArrayList<>(m_listeners)) {
                listener.onPause();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The registry's own requests get the answer as the result that its permission contracts parse.
        if (!activityResultsRegistry.dispatchResult(requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", grantResults))) {
            // Requests that the registry did not issue go to PermissionsHelper with the original
            // arrays.
            PermissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        // RESUMED is set after super and after the immersive flags are reapplied, and listeners
        // are told last.
        super.onResume();
        setImmersiveSticky();
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);

        synchronized (m_locker) {
            for (ActivityListener listener: new ArrayList<>(m_listeners)) {
                listener.onResume();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Moving up: the state becomes STARTED after super, then listeners are told.
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        synchronized (m_locker) {
            for (ActivityListener listener : new ArrayList<>(m_listeners)) {
                listener.onStart();
            }
        }
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        super.onStop();
        synchronized (m_locker) {
            for (ActivityListener listener : new ArrayList<>(m_listeners)) {
                listener.onStop();
            }
        }
    }

    /**
     * Any exception from parsing or starting the view activity, such as an
     * ActivityNotFoundException when nothing can handle the url, is logged with the url and
     * swallowed.
     */
    public void openUrl(String url) {
        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(url));
            startActivity(myIntent);
        } catch (Exception e) {
            LOG.error("openUrl FAILED: {}", url);
        }
    }

    /**
     * Only brings the home screen forward as a new task; this activity is not finished.
     */
    public void quit() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @NonNull
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            @NonNull ActivityResultContract<I, O> contract, @NonNull ActivityResultRegistry registry,
            @NonNull ActivityResultCallback<O> callback) {
        // Each registration gets a key from the counter: the first is "activity_rq#0" and the next
        // "activity_rq#1". Passing this activity as LifecycleOwner ties the callback to
        // lifecycleRegistry, so AndroidX requires the registration to happen before the lifecycle
        // reaches STARTED.
        return registry.register("activity_rq#" + mNextLocalRequestCode.getAndIncrement(),
                this, contract, callback);
    }

    /**
     * Returns false if the listener was never registered. Removal takes the same lock as the
     * dispatch loops, which run over a copy, so a listener may remove itself from its callback.
     */
    public boolean removeActivityListener(ActivityListener listener) {
        synchronized (m_locker) {
            if (!m_listeners.contains(listener))
                return false;

            m_listeners.remove(listener);
        }
        return true;
    }

    /**
     * Returns false if the handler is absent; otherwise it removes the first equal entry under the
     * lock.
     */
    public boolean removeResultHandler(ActivityResultHandler handler) {
        synchronized (m_locker) {
            if (!m_resultHandlers.contains(handler))
                return false;

            m_resultHandlers.remove(handler);
        }
        return true;
    }

    @SuppressLint("NewApi")
    void setImmersiveSticky() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN // set status bar going fullscreen
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // set navigation bar going hidden
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // set navigation bar overlap
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE // set navigation bar consistent size
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // set status bar overlap
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); // make navigation bar disappear after a few seconds
    }

    @NonNull
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            @NonNull ActivityResultContract<I, O> contract,
            @NonNull ActivityResultCallback<O> callback) {
        // Uses the activity's own registry, whose results arrive through the dispatchResult calls
        // in onActivityResult and onRequestPermissionsResult.
        return registerForActivityResult(contract, activityResultsRegistry, callback);
    }

    /**
     * Implemented in native code. It receives only the activity results that the registry did not
     * claim.
     */
    private static native void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    @Override
    @NonNull
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    private final boolean createCallBackCalled = false;
    /**
     * Source of the registration keys built in registerForActivityResult; getAndIncrement keeps
     * them unique across threads.
     */
    private final AtomicInteger mNextLocalRequestCode = new AtomicInteger();
    static final String FRAGMENTS_TAG = "android:support:fragments";

    /**
     * Launches contracts for this activity. The request code the registry assigns comes back
     * through onActivityResult or onRequestPermissionsResult, which hand it to dispatchResult.
     */
    private final ActivityResultRegistry activityResultsRegistry = new ActivityResultRegistry() {
        @Override
        public <I, O> void onLaunch(final int requestCode, @NonNull ActivityResultContract<I, O> contract, I input, @Nullable ActivityOptionsCompat options) {
            ActivityResultContract.SynchronousResult<O> synchronousResult =
                    contract.getSynchronousResult(CommonActivity.this, input);
            // A contract that can answer without launching anything has its value posted to the
            // main looper, so the callback runs after onLaunch has returned.
            if (synchronousResult != null) {
                // Kick off an immediate dispatch of the result on the main thread if using the simple
                // contract API
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchResult(requestCode, synchronousResult.getValue());
                    }
                });
                return;
            }

            Intent intent = contract.createIntent(CommonActivity.this, input);

            // Extras without a class loader are given the app's loader, so parcelables defined by
            // the app can be read from them.
            if (intent.getExtras() != null && intent.getExtras().getClassLoader() == null) {
                intent.setExtrasClassLoader(CommonActivity.this.getClassLoader());
            }

            Bundle optionsBundle;
            // An options bundle carried inside the intent takes priority over the options
            // argument. It is removed so that it is not delivered to the started activity.
            if (intent.hasExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE")) {
                optionsBundle =
                        intent.getBundleExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
                intent.removeExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
            } else {
                optionsBundle = options != null ? options.toBundle() : null;
            }

            // Permission contracts go through requestPermissions with the registry's request code,
            // and a missing permission list becomes an empty array.
            if ("androidx.activity.result.contract.action.REQUEST_PERMISSIONS".equals(
                    intent.getAction())) {
                String[] permissions = intent.getStringArrayExtra(
                        "androidx.activity.result.contract.extra.PERMISSIONS");
                if (permissions == null) {
                    permissions = new String[0];
                }
                ActivityCompat.requestPermissions(CommonActivity.this, permissions, requestCode);
            } else if ("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST".equals(
                    intent.getAction())) {
                IntentSenderRequest request =
                        intent.getParcelableExtra(
                                "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST");
                // Intent-sender requests keep their fill-in intent and flags, pass 0 as extra
                // flags, and pass the chosen options bundle.
                try {
                    ActivityCompat.startIntentSenderForResult(
                            CommonActivity.this,
                            request.getIntentSender(),
                            requestCode,
                            request.getFillInIntent(),
                            request.getFlagsMask(),
                            request.getFlagsValues(),
                            0,
                            optionsBundle);
                } catch (IntentSender.SendIntentException e) {
                    // Trigger the ActivityResultCallback with a RESULT_CANCELED and an Intent with
                    // the SendIntentException, similar to how user-initiated cancellations are
                    // reported (e.g. FLAG_CANCELED_ON_USER_INTENT) via RESULT_CANCELED
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResult(
                                    requestCode,
                                    Activity.RESULT_CANCELED,
                                    new Intent()
                                            .setAction(
                                                    "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                                            .putExtra(
                                                    "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                                                    e));
                        }
                    });
                }
            } else {
                // Every other contract starts its intent for a result under the registry's request
                // code.
                ActivityCompat.startActivityForResult(CommonActivity.this, intent, requestCode, optionsBundle);
            }
        }
    };

    private static final Logger LOG = LoggerFactory.getLogger(CommonActivity.class);

    /**
     * Both lists are guarded by m_locker and are iterated over copies, so a callback may add or
     * remove entries while being called.
     */
    private final ArrayList<ActivityListener> m_listeners = new ArrayList<>();
    private final ArrayList<ActivityResultHandler> m_resultHandlers = new ArrayList<>();
    private final Object m_locker = new Object();
    /**
     * This activity is the owner, and its states are set directly by the lifecycle callbacks
     * above.
     */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
}
