package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An invisible activity that runs another activity for a result on a caller's behalf: for a
 * Callback, the payment page (or a payment with a background token); for an IListener, whatever
 * the listener opens from it. It finishes once that result is handed over.
 */
public final class ProxyActivity extends Activity {
    public interface Callback {
        /** Opens the payment page through open.success(requestCode, intent). */
        void openPaymentUi(CallbackStatus open);

        /** Pays without a page; success.success() when done. */
        void handleBackgroundPaymentToken(CallbackStatus success);

        void handleActivityResult(int requestCode, int resultCode, Intent data, CallbackStatus result);
    }

    public interface IListener {
        void onProxyActivityOpened(@NonNull Activity activity);

        void onProxyActivityClosed(@Nullable Result result);
    }

    public static final class Result {
        private final int requestCode;
        private final int code;
        @Nullable private final Intent data;

        Result(int requestCode, int code, @Nullable Intent data) {
            this.requestCode = requestCode;
            this.code = code;
            this.data = data;
        }

        public int getRequestCode() { return requestCode; }

        public int getCode() { return code; }

        @Nullable public Intent getData() { return data; }
    }

    /** What the next ProxyActivity to start serves: a Callback or an IListener. */
    @Nullable private static Object pending;

    @Nullable private Object served;

    private final CallbackStatus finish = new CallbackStatus() {
        @Override
        public void success() {
            finish();
        }
    };

    public static void open(@NonNull Activity activity, @NonNull Callback callback) {
        start(activity, callback);
    }

    public static void open(@NonNull Activity activity, @NonNull IListener listener) {
        start(activity, listener);
    }

    private static synchronized void start(@NonNull Activity activity, @NonNull Object caller) {
        pending = caller;
        activity.startActivity(new Intent(activity, ProxyActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (ProxyActivity.class) {
            served = pending;
            pending = null;
        }
        if (served instanceof Callback) {
            final Callback callback = (Callback) served;
            callback.openPaymentUi(new CallbackStatus() {
                @Override
                public void success(int requestCode, @Nullable Intent intent) {
                    if (intent != null)
                        startActivityForResult(intent, requestCode);
                    else
                        callback.handleBackgroundPaymentToken(finish);
                }
            });
        } else if (served instanceof IListener) {
            ((IListener) served).onProxyActivityOpened(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (served instanceof Callback) {
            ((Callback) served).handleActivityResult(requestCode, resultCode, data, finish);
        } else if (served instanceof IListener) {
            ((IListener) served).onProxyActivityClosed(new Result(requestCode, resultCode, data));
            finish();
        }
    }
}
