package com.brararia.sige;

import android.content.Intent;

/**
 * Registered on a CommonActivity; returns true to claim a result, hiding it from later handlers.
 */
public interface ActivityResultHandler {
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
