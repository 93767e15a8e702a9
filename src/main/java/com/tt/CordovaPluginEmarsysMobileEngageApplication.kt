/*
 * Reads Emarsys settings from the manifest metadata at startup, sets up the Emarsys SDK and
 * registers this application as the handler for in-app, push, silent push, geofence and
 * on-event-action events. After setup it starts Koin with a single EventBus and the plugin's
 * companion object. Deep link events are wrapped in a PushNotification and emitted onto that
 * EventBus from an IO coroutine, where collectors of its shared flow pick them up. Log output
 * about notification channels and tokens appears only for the trace or debug log level.
 */
package com.tt

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.emarsys.Emarsys
import com.emarsys.config.EmarsysConfig
import com.emarsys.mobileengage.api.event.EventHandler
import com.emarsys.mobileengage.api.push.NotificationInformation
import com.emarsys.mobileengage.api.push.NotificationInformationListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.component.KoinComponent
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.dsl.module

class CordovaPluginEmarsysMobileEngageApplication : Application(),
    EventHandler, NotificationInformationListener, KoinComponent {

    /**
     * Koin's inject() resolves lazily, so the bus is looked up on first use, inside a coroutine
     * launched for a DeepLink event.
     */
    private val eventBus: EventBus by inject()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later events can still
     * be emitted; Dispatchers.IO keeps emitting off the calling thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        private const val TAG = "CordovaPluginEmarsysMobileEngageApplication"
    }

    override fun onCreate() {
        Log.i(TAG, "onCreate")
        val applicationInfo = applicationContext.packageManager.getApplicationInfo(
            applicationContext.packageName,
            PackageManager.GET_META_DATA
        )

        val applicationCode =
            applicationInfo.metaData?.getString("emarsys_mobile_engage_application_code")
        // Falls back to "info" when there is no metadata or no such key; it only decides whether
        // the configuration dump below runs.
        val logLevel = applicationInfo.metaData?.getString("emarsys_mobile_engage_log_level") ?: "info"
        // Bundle.getInt yields 0 for a missing key, and null only when there is no metadata at
        // all; the value is only logged.
        val contactFieldId =
            applicationInfo.metaData?.getInt("emarsys_mobile_engage_contact_field_id")
        // A literal "NULL" becomes null, so the merchant id is left out of the config; a missing
        // key also stays null.
        val merchantId = applicationInfo.metaData?.getString("emarsys_mobile_engage_merchant_id")
            .let { if (it.equals("NULL")) null else it }

        Log.i(TAG, "onCreate - logLevel: $logLevel")

        // This early return comes before setup, handler registration and startKoin, so none of
        // them run without an application code.
        if (applicationCode == null) {
            Log.e(TAG, "onCreate - No Application Code provided!")
            return
        }

        super.onCreate()

        val config = EmarsysConfig.Builder()
            .application(this)
            .applicationCode(applicationCode)

        // Set only when a real id is present, since "NULL" and a missing key were both mapped to
        // null above.
        if (merchantId != null) {
            config.merchantId(merchantId)
        }

        Emarsys.setup(config.build())

        // Dump the SDK configuration when verbose logging is requested
        if (logLevel.equals("trace", ignoreCase = false) || logLevel.equals("debug", ignoreCase = false)) {
            // This only runs for exactly lowercase "trace" or "debug", because ignoreCase is
            // false; for example "DEBUG" skips the whole dump.
            Log.i(
                TAG,
                "onCreate - =============================================="
            )
            Log.i(TAG, "onCreate - applicationCode: $applicationCode")
            Log.i(TAG, "onCreate - contactFieldId: $contactFieldId")
            Log.i(TAG, "onCreate - merchantId: $merchantId")
            Log.i(TAG, "onCreate - notificationSettings:")
            Log.i(
                TAG,
                "onCreate -   areNotificationsEnabled: ${Emarsys.config.notificationSettings.areNotificationsEnabled}"
            )
            Log.i(
                TAG,
                "onCreate -   importance: ${Emarsys.config.notificationSettings.importance}"
            )
            Log.i(TAG, "onCreate -   channelSettings:")
            // Logs one braced block per channel; an empty list leaves just the header line.
            Emarsys.config.notificationSettings.channelSettings.forEach {
                Log.i(TAG, "onCreate -     {")
                Log.i(TAG, "onCreate -       channelId: ${it.channelId}")
                Log.i(TAG, "onCreate -       importance: ${it.importance}")
                Log.i(TAG, "onCreate -       isCanBypassDnd: ${it.isCanBypassDnd}")
                Log.i(TAG, "onCreate -       isCanShowBadge: ${it.isCanShowBadge}")
                Log.i(TAG, "onCreate -       isShouldShowLights: ${it.isShouldShowLights}")
                Log.i(TAG, "onCreate -       isShouldVibrate: ${it.isShouldVibrate}")
                Log.i(TAG, "onCreate -     }")
            }
            Log.i(TAG, "onCreate - pushToken: ${Emarsys.push.pushToken}")
            Log.i(TAG, "onCreate - sdkVersion: ${Emarsys.config.sdkVersion}")
            Log.i(
                TAG,
                "onCreate - =============================================="
            )
        }
        setupEventHandlers()

        // single() builds one EventBus shared by every inject() caller, so emits here and any
        // collector use the same flow.
        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@CordovaPluginEmarsysMobileEngageApplication)

            modules(
                module {
                    single { EventBus() }
                },
                module {
                    single { CordovaPluginEmarsysMobileEngage.Companion }
                }
            )
        }
    }

    /**
     * This one object serves as the event handler for five sources and as the notification
     * information listener for two.
     */
    private fun setupEventHandlers() {
        Log.i(TAG, "setupEventHandlers")

        Emarsys.inApp.setEventHandler(this)
        Emarsys.push.setNotificationEventHandler(this)
        Emarsys.push.setSilentMessageEventHandler(this)
        Emarsys.push.setNotificationInformationListener(this)
        Emarsys.push.setSilentNotificationInformationListener(this)

        Emarsys.geofence.setEventHandler(this)
        Emarsys.onEventAction.setOnEventActionEventHandler(this)
        Log.i(TAG, "setupEventHandlers - finished")
    }

    /**
     * Only "DeepLink" is forwarded; every other name, such as push or geofence events, is just
     * logged as unsupported. The nullable payload is passed on unchanged.
     */
    override fun handleEvent(context: Context, eventName: String, payload: JSONObject?) {
        Log.i(TAG,"---------------------------------------------")
        Log.i(TAG,"type: $eventName")
        Log.i(TAG,"payload: $payload")
        Log.i(TAG,"---------------------------------------------")

        when (eventName) {
            "DeepLink" -> scope.launch {
                // launch returns at once; the emit may suspend on IO when the replay buffer is
                // full and collectors are slow.
                eventBus.invokeEvent(
                    PushNotification(
                        type = PayloadType.DeepLink,
                        payload = payload
                    )
                )
            }
            else -> Log.w(TAG,"event type $eventName not supported!")
        }
    }

    /**
     * Only logs the campaign id; nothing is forwarded to the EventBus.
     */
    override fun onNotificationInformationReceived(notificationInformation: NotificationInformation) {
        Log.i(TAG,"onNotificationInformationReceived: campaignId: " + notificationInformation.campaignId)
    }
}
