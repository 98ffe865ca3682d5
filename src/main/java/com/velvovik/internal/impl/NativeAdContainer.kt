/*
 * A FrameLayout that sends the children added to it into an inner content container rather than
 * holding them itself. `attachContainer` moves that content into a caller-supplied ViewGroup and
 * nests the group inside this view. The overridden add and remove methods keep routing through
 * that layout. `removeAllViews` and `removeView` can take the content back out of the wrapper.
 * Layout params with WRAP_CONTENT are logged as an error but still applied.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.internal.assertNotViewOf
import com.velvovik.sdk.base.TaskScheduler
import com.velvovik.sdk.nativead.NativeAd
import java.lang.ref.WeakReference

abstract class NativeAdContainer(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int,
    defStyleRes: Int
) : FrameLayout(context, null, 0) {

    internal var pendingAd: WeakReference<NativeAd>? = null
    /**
     * The XML attributes and style arguments go to the inner container, and the outer layout is
     * built without them.
     */
    private val contentContainer = FrameLayout(context, attrs, defStyleAttr, defStyleRes)

    init {
        super.addView(contentContainer)
    }

    final override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        // Only the first child, which is the container added in init, and a re-added container go
        // to the outer layout; every other child, including inflated ones, lands in the content
        // container.
        if (super.getChildCount() == 0 || contentContainer == child) {
            super.addView(child, index, params)
        } else {
            contentContainer.addView(child, index, params)
        }
    }

    /**
     * Afterwards the hierarchy is this view, then the supplied container, then the content
     * container filling it at MATCH_PARENT.
     */
    fun attachContainer(container: ViewGroup) {
        container.assertNotViewOf()
        container.addView(
            detachContent(), -1,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // The super call bypasses the routing in addView, so the wrapper becomes a direct child.
        super.addView(container, -1, generateDefaultLayoutParams())
    }

    fun detachContent(): ViewGroup {
        // The click listener is cleared and all outer children are removed, so the content
        // container is left with no parent for the caller to re-add.
        setOnClickListener(null)
        super.removeAllViews()
        contentContainer.assertNotViewOf()
        return contentContainer
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // setSelected on a ViewGroup is also passed to its children, so the whole subtree is
        // selected two seconds after attach.
        TaskScheduler.postDelayed(2000) { isSelected = true }
    }

    /**
     * Only the content's children are cleared. If attachContainer had nested the content in a
     * wrapper, the wrapper is dropped and the content is put back as a direct child.
     */
    final override fun removeAllViews() {
        setOnClickListener(null)
        contentContainer.removeAllViews()
        if (indexOfChild(contentContainer) < 0) {
            super.removeAllViews()
            contentContainer.assertNotViewOf()
            addView(contentContainer, -1, generateDefaultLayoutParams())
        }
    }

    final override fun removeView(view: View) {
        if (view == contentContainer) {
            // If the container has no ViewGroup parent, nothing is removed.
            val containerGroup = view.parent as? ViewGroup ?: return
            if (containerGroup == this) {
                super.removeView(view)
            } else {
                // The content is pulled out of the wrapper from attachContainer, and then the
                // wrapper itself is removed from this view.
                containerGroup.removeView(view)
                super.removeView(containerGroup)
            }
        } else {
            // Any other view is removed from the content container only, matching where addView
            // placed it.
            contentContainer.removeView(view)
        }
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        // WRAP_CONTENT in either dimension logs an error with a fresh stack trace, and the params
        // are applied anyway.
        if (params != null && (params.height == ViewGroup.LayoutParams.WRAP_CONTENT
                    || params.width == ViewGroup.LayoutParams.WRAP_CONTENT)
        ) {
            val error = Error()
            Log.e("CAS.AI", "Native View does not support " +
                    "LayoutParams.WRAP_CONTENT size.: " + error.javaClass.name, error)
        }
        super.setLayoutParams(params)
    }

}
