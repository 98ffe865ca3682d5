package com.velvovik.mediation

import ads.AdType
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread
import com.velvovik.internal.ClassFinder
import com.velvovik.internal.ManagerReference
import com.velvovik.internal.mediation.DefaultMediationInfo
import com.velvovik.internal.mediation.MediationManager2
import com.velvovik.internal.services.AdsServices
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import org.json.JSONException
import java.lang.ref.WeakReference

/**
 * Base class for mediation ad units.
 * Contains methods for communication with the mediation manager
 * and the [AdsSettings] base class
 *
 * @param placementId Ad Unit or placement ID for loading in third-party SDK
 * @param networkInfo A preset with information about the network
 */
@Suppress("unused", "LeakingThis")
abstract class BaseMediationAd(placementId: String, networkInfo: MediationInfo) : AdStatusHandler{

    /**
     * Creates the ad with a default network info for the network name [net]
     */
    constructor(placementId: String, net: String) : this(placementId, DefaultMediationInfo(net))

    /**
     * Ad Unit or placement ID for this mediated network
     */
    var placementId = placementId

    /**
     * Mediation Info preset with information about mediated network inc. adapter version
     */
    var networkInfo = networkInfo

    /**
     * Internal status code of current ad
     */
    var statusCode = 0
        /**
         * Only code in this module sets the status. Subclasses change it through beginRequest,
         * onRequestSuccess, setErrorDelay and the other callbacks.
         */
        internal set

    private val managerRef = ManagerReference(null)

    /**
     * Identifier for creative ad or player view in the distribution domain.
     */
    final override var creativeIdentifier: String? = null

    /**
     * SDK settings
     */
    val adSettings: AdsSettings
        get() = CAS.settings

    final override var priceAccuracy: Int = 0

    /**
     * The mediation that manage this ad Unit or null if no has it
     */
    internal var manager: MediationManager2?
        get() = managerRef.reference?.get() as MediationManager2?
        set(value) {
            // The manager is held weakly, so this ad never keeps it alive. Once it is collected,
            // adType falls back to AdType.None and status changes are no longer reported.
            managerRef.reference = if (value != null) WeakReference(value) else null
        }

    /**
     * Ad type of this mediated ad created by this.
     * Default value is [AdType.None] if ad not attached to the manager
     */
    override val adType: AdType
        get() = manager?.getAdType() ?: AdType.None

    /**
     * Default mediation context service
     */
    val contextService: ContextService
        get() = AdsServices.context

    /**
     * This value has two meanings. After beginRequest it is the request start time. After
     * setErrorDelay with a nonzero delay it is the moment the penalty ends. Zero means neither.
     */
    private var lastResponseMillis = 0L
    /**
     * The backoff used for negative delays. It is reset to the default after a success or after an
     * explicit positive delay.
     */
    private var retryDelay = ClassFinder.defaultRetryDelay(CAS.settings)

    private var errorString: String = ""

    /**
     * Last ad mediation error.
     * Returns empty string when ad loaded.
     */
    var error: String
        get() = errorString
        set(value) {
            errorString = value
        }

    /**
     * Third-party ad ID or placement Ad Unit
     */
    override val identifier: String
        get() = placementId

    /**
     * Mediation Network Name
     */
    override val network: String
        get() = networkInfo.network

    /**
     * Impression depth
     */
    val impressionDepth: Int
        get() = AdsServices.impressionDepth

    /**
     * Milliseconds passed since the request began, or 0 when no request is in progress
     */
    internal val lastResponseTime: Long
        get() = if (lastResponseMillis > 0L) System.currentTimeMillis() - lastResponseMillis else 0L

    /**
     * Lifetime value revenue (LTV).
     */
    val lifetimeRevenue: Double
        get() = AdsServices.lifetimeRevenue / 1e6

    /**
     * Milliseconds left until ready to load again, or -1
     */
    val penaltyTimeLeft: Int
        get() = if (lastResponseMillis > 0) (lastResponseMillis - System.currentTimeMillis()).let { if (it >= 0) it.toInt() else -1 }
        else -1

    /**
     * Information about the user collected by the SDK that can help customization services.
     */
    val privacySettings: MediationPrivacy
        get() = AdsServices.mediationPrivacy

    /**
     * The status of this Unit, consists of internal codes
     */
    val status: String
        get() = when (statusCode) {
            // Codes of 40 and above block new requests in isRequestAllowed. 71 and 73 are the
            // ignore-mode forms of Pending (1) and loaded (3).
            36 -> "Invalid configuration"
            1 -> "Pending"
            71, 72, 73 -> "Ignored"
            41 -> "Below Floor"
            2 -> "Loading"
            40 -> "Timeout"
            33 -> "No Fill"
            32 -> "No internet connection detected"
            52 -> "Init failed"
            51 -> "Not supported"
            35 -> "Reached cap for user"
            30 -> "Internal error"
            else -> ""
        }

    /**
     * User ID needed by the mediation SDK
     */
    val userID: String
        get() = AdsServices.userID

    /**
     * The version of the network adapter or empty string
     */
    val versionInfo: String
        get() = try {
            // A missing factory or any exception during the lookup gives an empty string.
            AdsServices.networks.getNetworkFactory(network)?.adapterVersion ?: ""
        } catch (t: Throwable) {
            ""
        }

    /**
     * This ad is using test ad-units
     */
    val isDemo: Boolean
        get() = AdsServices.isDemoAdMode()

    @Throws(JSONException::class)
    open fun beginRequest() {
        // This overwrites any previous status, including the ignore codes 71-73.
        errorString = ""
        statusCode = 2
        // Because this start time is not in the future, penaltyTimeLeft reports -1 until a penalty
        // is set.
        lastResponseMillis = System.currentTimeMillis()
    }

    /**
     * Clears the creative identifier and resets the loaded status.
     */
    open fun disposeAd() {
        creativeIdentifier = null
        // Only the loaded status 3 is cleared. Penalty and ignore codes survive disposal.
        if (statusCode == 3)
            statusCode = 0
    }

    internal open fun isRequestAllowed(): Boolean {
        // A request is blocked by a status of 40 or above, or by a penalty end time that is still
        // ahead.
        return statusCode < 40
                && lastResponseMillis < System.currentTimeMillis()
    }

    /**
     * Called when the ad request failed.
     * Maps the error code to a status and delay and passes them to [setErrorDelay].
     *
     * @param message ad loading fail reason
     * @param code error code
     * @param loadInMillis in how much milliseconds the adapter can be loaded,
     * used for error codes without a preset delay
     */
    open fun onRequestFailed(message: String, code: Int, loadInMillis: Int) {
        when (code) {
            // Code 1001 stops loading with status 0 and no penalty.
            1001 -> setErrorDelay(message, 0, 0)
            1004 -> setErrorDelay(message, 35, 500000)
            6 -> setErrorDelay(message, 36, 500000)
            2 -> setErrorDelay(message, 32, 10000)
            else -> setErrorDelay(message,
                if (code <= 6)
                    30 + code
                else 30, loadInMillis)
        }
    }

    /**
     * Default implementation marks the loading adapter as successful.
     */
    open fun onRequestSuccess() {
        // Ignore mode 71 survives a success, but the penalty and backoff are still reset.
        if (statusCode != 71) {
            errorString = ""
            statusCode = 3
        }
        lastResponseMillis = 0
        retryDelay = ClassFinder.defaultRetryDelay(CAS.settings)
    }

    /**
     * Marks the request as timed out.
     */
    internal open fun onRequestTimeout() {
        if (statusCode != 71) {
            statusCode = 40
        }
    }

    /**
     * Stop loading or backoff delay
     * @param message Error message to report or human-readable reason for logging.
     * @param status new status code, not applied while ignore mode is requested
     * @param loadInMillis How many milliseconds should the status be paused. 0 to stop loading. Negative to use a growing retry delay
     */
    @CallSuper
    @WorkerThread
    internal open fun setErrorDelay(message: String, status: Int, loadInMillis: Int) {
        // A zero delay clears the penalty. Unless in ignore mode 71, it also returns the status to
        // 0.
        if (loadInMillis == 0) {
            if (statusCode != 71) {
                errorString = message
                statusCode = 0
            }
            lastResponseMillis = 0
        } else {
            // The message is stored even while ignore mode 71 keeps the status unchanged.
            errorString = message
            if (statusCode != 71) {
                statusCode = status
            }
            if (loadInMillis < 0) {
                val currentMillis = System.currentTimeMillis()
                // The current delay is applied first, then it grows by a third for the next
                // failure, capped at 500000 ms. For example: 30000, then 40000, then 53333, then
                // 71110.
                var retryMillis = retryDelay
                lastResponseMillis = currentMillis + retryMillis
                retryMillis += retryMillis / 3
                if (retryMillis > 500000) retryMillis = 500000
                retryDelay = retryMillis
            } else {
                lastResponseMillis = System.currentTimeMillis() + loadInMillis
                retryDelay = ClassFinder.defaultRetryDelay(CAS.settings)
            }
        }
    }

    open fun toggleIgnoreMode() {
        // Codes 71-73 mark the ignore mode
        when (statusCode) {
            // The pairs 1/71 and 3/73 toggle back and forth. Code 72 leaves ignore mode through
            // setErrorDelay, which sets the status to 0 and clears the error and penalty. Any
            // other status enters 72, and its previous code is lost.
            1 -> statusCode = 71
            3 -> statusCode = 73
            73 -> statusCode = 3
            71 -> statusCode = 1
            72 -> setErrorDelay("", 0, 0)
            else -> statusCode = 72
        }
        manager?.onStatusChanged(this)
    }

    open fun getShortId(): String {
        return placementId
    }

}
