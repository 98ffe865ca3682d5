/*
 * Collects manager settings through fluent with* setters, each of which returns the same builder.
 * `build` resolves a ContextService and hands over to `buildManager`. It returns an empty manager
 * in a secondary process. An empty CAS ID is an error unless demo mode is on. A live manager
 * registered under the same ID is reused, and otherwise a new ManagerImpl is created from this
 * builder.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.AdsServices
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.ProcessChecker
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import ads.AdType
import types.InitResult
import java.util.HashMap

internal class ManagerBuilderImpl : CAS.ManagerBuilder {

    @JvmField
    var contextService: ContextService? = null

    @JvmField
    var initListener: InitializationListener? = null

    @JvmField
    var demoMode: Boolean = false

    @JvmField
    var extraName: String? = null

    @JvmField
    var extraValue: String? = null

    @JvmField
    var consentFlow: ConsentFlow? = null

    /**
     * Empty means no ID was given; buildManager treats that as an error or, in demo mode, replaces
     * it with "demo".
     */
    @JvmField
    var casId: String = ""

    @JvmField
    var adTypes: Int = 7

    @JvmField
    var managerTag: String = ""

    @JvmField
    val extras = HashMap<String, String>()

    fun getCasId(): String {
        return casId
    }

    fun getInitListener(): InitializationListener? {
        return initListener
    }

    fun getAdTypes(): Int {
        return adTypes
    }

    override fun withCasId(casID: String): CAS.ManagerBuilder {
        casId = casID
        return this
    }

    override fun withInitListener(listener: InitializationListener): CAS.ManagerBuilder {
        initListener = listener
        return this
    }

    /**
     * The mask is reset to 0 and not merged with the default, so a call with no types leaves 0,
     * and repeated types set the same bit once.
     */
    override fun withAdTypes(vararg adTypes: AdType): CAS.ManagerBuilder {
        this.adTypes = 0
        for (type in adTypes) {
            this.adTypes = this.adTypes or type.toBitFlag()
        }
        return this
    }

    override fun withConsentFlow(consentFlow: ConsentFlow): CAS.ManagerBuilder {
        this.consentFlow = consentFlow
        return this
    }

    override fun withDemoMode(demo: Boolean): CAS.ManagerBuilder {
        demoMode = demo
        return this
    }

    override fun build(context: Context): MediationManager {
        return buildManager(AdsServices.getContextService(context))
    }

    fun buildManager(contextService: ContextService): MediationManager {
        val context = contextService.getApplication()

        if (!ProcessChecker.isMainProcess(context)) {
            Log.d(
                "CAS.AI",
                "Second process initialized!\n" +
                        "The second process could be created by services such as Yandex App Metric.\n" +
                        "The code in the Application.onCreate() method runs for each processes.\n" +
                        "Make sure the third party libraries is initialized in the main process only."
            )

            // Debug logging is switched off for the whole process before the empty manager is
            // returned.
            AdsServices.debugMode = false
            // Any failure in finding the adapter or in its secondary-process setup is swallowed,
            // so this path always ends in the empty manager.
            try {
                // Only for Yandex
                val yandex = AdapterRegistry.getAdapter("Yandex")
                yandex.initMainFromSecondProcess(context)
            } catch (e: Throwable) {
            }

            // Returned before contextService is stored, so in a secondary process this builder
            // keeps a null contextService.
            return EmptyMediationManager(casId)
        }

        this.contextService = contextService

        if (casId.isEmpty()) {
            if (!demoMode) {
                Log.e(
                    "CAS.AI",
                    "The CAS ID cannot be empty. You can use " +
                            ".withCasId(BuildConfig.APPLICATION_ID) to set CAS ID for your application."
                )
                // Without a listener, a missing ID throws. With a listener, the failure is
                // reported through an InitResult, and an empty manager with the ID "Invalid" is
                // returned.
                if (initListener == null) throw RuntimeException(
                    "The CAS ID cannot be empty. You can use " +
                            ".withCasId(BuildConfig.APPLICATION_ID) to set CAS ID for your application."
                )

                val emptyManager = EmptyMediationManager("Invalid")
                initListener?.onInitialized(InitResult("Not registered ID", emptyManager, null, false))
                return emptyManager
            }
            // Every demo build without an ID uses the key "demo", so these builds share one
            // registered manager.
            casId = "demo"
        }
        // A registry entry whose reference has been cleared counts as absent and leads to a new
        // manager.
        val manager = AdsServices.managers[casId]?.get()
        if (manager != null) {
            if (AdsServices.debugMode) {
                Log.d("CAS.AI", "MediationManager with ID $casId already initialized")
            }
            val listener = initListener
            if (listener != null) {
                // An initialized manager passes its stored result to the listener at once;
                // otherwise the listener is queued on the manager. The other settings on this
                // builder are not applied to the reused manager.
                if (manager.isInitialized) {
                    listener.onInitialized(manager.getInitResult())
                } else {
                    manager.initListeners.add(listener)
                }
            }
            return manager
        }
        // The new manager receives the whole builder, so it reads the settings collected above
        // from it.
        return ManagerImpl(this)
    }
}
