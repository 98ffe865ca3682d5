/*
 * Base class for ad network adapters that runs a network SDK's start-up through an integer state
 * field and tells registered listeners the outcome. initialize verifies the adapter, registers the
 * caller's listener, sets state 2 and calls performInit. performInit then does one of four things:
 * parks the adapter while its network is locked, calls the subclass's initMain and arms a
 * 15-second timeout, retries once an Activity is available, or records a thrown failure.
 * Subclasses report the result through onInitialized or skipInitialize, which both end in
 * handleInitResult. Shared privacy, settings, user ID, metadata and the locked-network list come
 * from AdsServices, and the open format hooks create agents or bidding units.
 */
package com.velvovik.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log

import androidx.annotation.CallSuper
import androidx.annotation.EmptySuper
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread

import ads.AdManager
import ads.AdSize
import com.velvovik.internal.ClassFinder
import com.velvovik.internal.ErrorLog
import com.velvovik.internal.mediation.DefaultMediationInfo
import com.velvovik.internal.services.AdsServices
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.TaskScheduler
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS

import kotlin.reflect.KClass

import org.json.JSONException

abstract class MediationAdapter(net: String) {

    @Deprecated("Not used and has no effect.",
        ReplaceWith("prepareSettings(info)"))
    fun getRemoteField(id: Int, format: AdSize?, withMRAID: Boolean, withEndCard: Boolean): String? {
        // The result depends only on the arguments and a new DefaultMediationInfo, never on this
        // adapter's state.
        return DefaultMediationInfo(null, null, 15).buildRemoteField("rtb", id, format, withMRAID, withEndCard)
    }

    open fun supportBidding(): Int = 1031

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun getConstValue(className: String, constName: String): String {
        // Returns "" when the class is not found or the value is null, but a missing field throws
        // NoSuchFieldException; the null receiver reads a static field.
        val type = ClassFinder.findClass(className)
        val field = type?.getDeclaredField(constName) ?: return ""
        return field[null]?.toString() ?: ""
    }

    @EmptySuper
    @MainThread
    open fun initMainFromSecondProcess(context: Context) {
    }

    /**
     * Initialize main class of Network SDK.
     */
    abstract fun initMain()

    /**
     * Code 0 means initialized; an override must agree with state, since handleInitResult sets 0
     * and then checks this, and initialize resets state to 0 when it returns true.
     */
    open fun isInitialized() = state == 0

    val privacySettings: MediationPrivacy
        get() = AdsServices.privacy

    val settings: AdsSettings
        get() = CAS.settings

    @EmptySuper
    open fun onDebugModeChanged(enabled: Boolean) {
    }

    @EmptySuper
    open fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    val userID: String
        get() = AdsServices.userID


    @EmptySuper
    open fun onUserPrivacyChanged(privacy: MediationPrivacy) {
    }

    /**
     * Moves a not-yet-started adapter (state 1) to initialized. Called from initMain (state 2),
     * it completes the init as a success; it has no effect in any other state.
     */
    protected fun skipInitialize() {
        // The state-2 path notifies listeners synchronously, so when called inside initMain,
        // performInit then sees the adapter initialized and arms no timeout.
        if (state == 1) state = 0
        else if (state == 2) handleInitResult(null)
    }

    @WorkerThread
    fun lockInitializeNetwork(network: String) {
        (AdsServices.mediation.lockedNetworks ?: mutableListOf<String>().also {
            AdsServices.mediation.lockedNetworks = it
        }).add(network)
    }

    @WorkerThread
    fun unlockInitializeNetwork(network: String) {
        AdsServices.mediation.lockedNetworks?.remove(network)
        // Only the adapter registered under the unlocked name is resumed, and only if it was
        // parked in state 71.
        val adapter = AdsServices.mediation.adapters[network] ?: return
        if (adapter.state == 71) {
            adapter.performInit()
        }
    }

    private fun performInit() {
        val mediation = AdsServices.mediation
        // Any state other than 71 or 2 makes this a no-op.
        when (state) {
            71, 2 -> {
                mediation.lockedNetworks?.let {
                    // The adapter parks itself when its own name is locked. Listeners are notified
                    // of the delay but stay registered, so they hear the final result too.
                    if (it.contains(net)) {
                        if (AdsServices.debugMode) {
                            Log.println(
                                Log.DEBUG,
                                "CAS.AI",
                                "Initialization [$net] " +
                                        "Delayed init cause by locked another network"
                            )
                        }
                        state = 71
                        errorMessage = "Delayed init cause by locked another network"
                        notifyInitListeners()
                        return
                    }
                }
                errorMessage = null
                // A parked adapter resumes as a requested one, so the timeout below is armed.
                state = 2
                if (AdsServices.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Begin")
                }
                try {
                    initMain()
                    // No timeout is needed if initMain finished synchronously or moved the state
                    // itself.
                    if (isInitialized() || state != 2) return
                    // The task re-checks at fire time, so a result that arrived within 15 seconds
                    // makes it do nothing.
                    TaskScheduler.schedule(15000) {
                        try {
                            if (!isInitialized() && state == 2) {
                                onInitializeTimeout()
                            }
                        } catch (t: Throwable) {
                            Log.e(
                                "CAS.AI",
                                "Initialization [$net] timeout error: ${t.javaClass.name}",
                                t
                            )
                        }
                    }
                } catch (e: ActivityNotFoundException) {
                    // State stays 2 here, so further initialize calls only add listeners while the
                    // retry is pending.
                    if (AdsServices.debugMode) {
                        Log.println(
                            Log.DEBUG,
                            "CAS.AI",
                            "Initialization [$net] Delayed to wait Activity"
                        )
                    }
                    val runnable = Runnable { performInit() }
                    // Retry when an Activity is available, otherwise after a short delay
                    if (!AdsServices.runOnActivityAvailable(runnable)) {
                        TaskScheduler.schedule(2000, runnable)
                    }
                } catch (t: Throwable) {
                    // Missing SDK classes become "SDK Not Found" without a stack trace; other
                    // errors keep their message, which may be null. Listeners are told once, then
                    // dropped.
                    state = ERROR_STATE
                    errorMessage = if (t is NoClassDefFoundError || t is ClassNotFoundException) {
                        "SDK Not Found"
                    } else {
                        Log.e(
                            "CAS.AI",
                            "Initialization [$net] failed: ${t.javaClass.name}",
                            t
                        )
                        t.message
                    }
                    notifyInitListeners()
                    initListeners = null
                }
            }
        }
    }

    @CallSuper
    open fun onInitializeTimeout() {
        // Listeners are notified but kept, so a later onInitialized result reaches them again and
        // can still move state 40 to 0.
        state = 40
        errorMessage = "canceled by time out"
        Log.println(Log.ERROR, "CAS.AI", "Initialization [$net] canceled by time out")
        val listeners = initListeners
        if (listeners != null) {
            for (listener in listeners) {
                listener.onMediationInitialized(this)
            }
        }
    }

    private fun handleInitResult(errorText: String?) {
        // Success sets 0 first; the isInitialized check below then catches an override that
        // disagrees. An error text reported while the override still returns true leaves the state
        // unchanged.
        if (errorText == null) {
            if (AdsServices.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Successes")
            }
            state = 0
            errorMessage = null
        }
        if (!isInitialized()) {
            val text =
                errorText ?: "Adapter logic error. Override isInitialized is wrong!"
            Log.println(Log.ERROR, "CAS.AI", "Initialization [$net] $text")
            // Example: onInitialized("no fill") sets state 52 and notifies listeners; 30 seconds
            // later restoreAfterFailure returns it to 1 so initialize can try again.
            state = ERROR_STATE
            errorMessage = text
            TaskScheduler.schedule(30000, { restoreAfterFailure() })
        }

        notifyInitListeners()
        // Listeners are cleared only on success; after an error they stay registered for the next
        // attempt.
        if (errorText == null) {
            initListeners = null
        }
    }

    fun onInitialized(errorText: String? = null, afterMillis: Int = 10) {
        // The result is posted rather than applied at once. Called from initMain, performInit
        // still sees state 2 and arms the timeout, which later finds the adapter settled.
        TaskScheduler.schedule(
            afterMillis,
            { handleInitResult(errorText) }
        )
    }

    /**
     * Allowed unless bit 0 of the shared flags is set.
     */
    fun isAvoidAndroid8ANRAllowed() = (AdsServices.flags and 1) != 1

    open fun initAppOpenAd(settings: String, manager: AdManager): AppOpenAdAdapter? {
        // Returning null means the adapter offers no app open ad.
        return null
    }

    /**
     * Initialize MediationAgent to show the ad.
     *
     * This method will be called on separate thread.
     */
    @WorkerThread
    @Throws(JSONException::class)
    open fun initInterstitial(info: MediationInfo): MediationAgent {
        // The interstitial, rewarded and banner defaults throw, so a subclass must override each
        // format it serves.
        throw NotImplementedError()
    }

    @WorkerThread
    @Throws(JSONException::class)
    open fun initRewarded(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    @Suppress("SameParameterValue")
    @WorkerThread
    @Throws(JSONException::class)
    open fun initBanner(info: MediationInfo, size: AdSize): BannerMediationAgent {
        throw NotImplementedError()
    }

    @EmptySuper
    @WorkerThread
    @Throws(JSONException::class)
    open fun initBidding(
        type: Int,
        info: MediationInfo,
        size: AdSize?
    ): BiddingUnit? {
        // A null unit means this adapter does not bid for that format.
        return null
    }

    @WorkerThread
    open fun connectToOwnMediation(unit: BiddingUnit) {
    }

    fun getMetaData(key: String): String? {
        return try {
            // A value that is not a String fails the cast; that and any other throwable is logged
            // and turns into null.
            AdsServices.metadata.get(key) as String?
        } catch (t: Throwable) {
            ErrorLog.logError(t, "Get CAS Metadata: ", "CAS.AI", t)
            null
        }
    }

    abstract fun getAdapterVersion(): String

    abstract fun getRequiredVersion(): String

    @EmptySuper
    @WorkerThread
    @Throws(JSONException::class)
    open fun prepareSettings(info: MediationInfo) {
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    abstract fun getVersionAndVerify(): String

    @EmptySuper
    @WorkerThread
    open fun getVerifyError(): String? {
        return null
    }

    @EmptySuper
    @WorkerThread
    open fun getIntegrationError(context: Context): String? {
        return null
    }

    /**
     * This method will be called on separate thread.
     */
    @WorkerThread
    open fun migrateToMediation(network: String, format: Int, info: MediationInfo) {
        // Apply the current privacy settings
        onUserPrivacyChanged(privacySettings)
    }

    @WorkerThread
    open fun isEarlyInit(): Boolean = false

    open fun isWaterfallAllowedWithBidding(): Boolean = false

    open val networkClass: KClass<*>
        get() = MediationAdapter::class

    fun log(message: String) {
        // Debug-only, while warning below always logs.
        if (AdsServices.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI",  "In [$net] $message")
        }
    }

    fun warning(message: String) {
        Log.println(Log.WARN, "CAS.AI",  "In [$net] $message")
    }

    val contextService: ContextService
        get() = AdsServices.contextService

    fun isDemoAdMode() = AdsServices.isDemoMode()

    internal val adTypeECPM = FloatArray(3)
    /**
     * Codes used here: 1 not started, 2 in progress, 0 initialized, 71 parked on a locked network,
     * 40 timed out, ERROR_STATE failed.
     */
    internal var state = 1
    internal var errorMessage: String? = null
    /**
     * Null until a listener registers; reset to null after success or a thrown failure in
     * performInit.
     */
    private var initListeners: MutableList<MediationInitListener>? = null

    val net: String = net
    var appID = ""

    private fun notifyInitListeners() {
        initListeners?.let { list ->
            for (listener in list) {
                listener.onMediationInitialized(this)
            }
        }
    }

    @WorkerThread
    internal fun initialize(listener: MediationInitListener? = null) {
        // Normalises to 0 first when the override reports success. In state 2 a new listener just
        // waits for the result, and null or duplicate listeners are ignored.
        if (isInitialized()) {
            state = 0
            errorMessage = null
        }
        if (state == 2) {
            if (listener == null || initListeners?.contains(listener) == true)
                return
            initListeners?.run {
                add(listener)
            } ?: mutableListOf(listener).let {
                initListeners = it
            }
            return
        }
        // Only state 1 starts an attempt, and only after verification passes.
        if (state == 1) {
            if (validateBeforeInit()) {
                if (listener != null) {
                    initListeners?.run {
                        if (!contains(listener)) {
                            add(listener)
                        }
                    } ?: mutableListOf(listener).let {
                        initListeners = it
                    }
                }
                state = 2
                performInit()
                return
            }
        }

        // Every other case, including 0, 71, 40, the error state or a failed verification, answers
        // the listener at once without registering it.
        listener?.onMediationInitialized(this)
    }

    private fun restoreAfterFailure() {
        // The check keeps a success that arrived during the 30-second wait from being undone.
        if (state == ERROR_STATE) {
            state = 1
            errorMessage = null
            if (AdsServices.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Restored")
            }
        }
    }

     internal fun validateBeforeInit(): Boolean {
        // A null from getVerifyError or an empty string counts as valid; a thrown error's toString
        // counts as failure.
        val error: String = try {
            getVerifyError()
        } catch (t: Throwable) {
            t.toString()
        } ?: return true
        if (error.isNotEmpty()) {
            Log.println(Log.ERROR, "CAS.AI",  "Initialization [$net] Verification failed: $error")
            state = ERROR_STATE
            errorMessage = error
            return false
        }
        return true
    }

    companion object {
        /**
         * Failure code shared by verification, thrown init errors and reported errors;
         * restoreAfterFailure returns only this state to 1.
         */
        private const val ERROR_STATE = 52
    }
}
