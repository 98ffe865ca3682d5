/*
 * Builds consent UI objects. createBottomSheetDialog creates a material BottomSheetDialog entirely
 * through reflection, so a missing class or method surfaces as an exception to the caller.
 * createPlatform returns the UMP platform for startPlatform, which calls it only after finding the
 * UMP class and inside a try block.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import androidx.annotation.DoNotInline
import com.velvovik.sdk.android.LayoutIds

object ConsentPlatformFactory {

    @JvmStatic
    fun createBottomSheetDialog(activity: Activity): Dialog {
        val bottomDialogClass = Class.forName(
            "com.google.android.material.bottomsheet.BottomSheetDialog"
        )
        val dialog = bottomDialogClass.getConstructor(
            Context::class.java
        ).newInstance(activity) as Dialog

        // The dialog cannot be cancelled by the back key or an outside touch, and it dismisses
        // with an animation.
        bottomDialogClass.getMethod(
            "setCancelable",
            Boolean::class.javaPrimitiveType
        ).invoke(dialog, false)

        bottomDialogClass.getMethod(
            "setDismissWithAnimation",
            Boolean::class.javaPrimitiveType
        ).invoke(dialog, true)


        bottomDialogClass.getMethod(
            "setContentView",
            Integer.TYPE
        ).invoke(dialog, LayoutIds.consentBottomSheet);

        // The sheet behavior is locked: dragging is off and the sheet opens fully expanded.
        val behavior = bottomDialogClass.getMethod("getBehavior").invoke(dialog)
        val behaviorClass = behavior.javaClass
        behaviorClass.getMethod(
            "setDraggable",
            Boolean::class.javaPrimitiveType
        ).invoke(behavior, false)

        behaviorClass.getMethod(
            "setState",
            Integer.TYPE,
        ).invoke(behavior, 3) // BottomSheetBehavior.STATE_EXPANDED
        return dialog
    }

    @JvmStatic
    @DoNotInline
    fun createPlatform(context: Context): ConsentPlatform {
        return UmpConsentPlatform(context)
    }
}
