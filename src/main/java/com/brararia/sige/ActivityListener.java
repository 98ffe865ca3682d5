package com.brararia.sige;

/**
 * Registered on a CommonActivity; gets its lifecycle calls in registration order.
 */
public interface ActivityListener {
    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    /**
     * Returns true to take the back press, so that the activity's default does not run.
     */
    boolean onBackPressed();
}
