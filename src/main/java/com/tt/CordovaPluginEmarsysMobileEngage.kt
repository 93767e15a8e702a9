/*
 * Connects Cordova JavaScript calls to the Emarsys SDK on Android. execute switches on the action
 * string to run tracking, contact, push-permission, status, channel and listener work, and it
 * answers through Cordova callbacks. pluginInitialize has to run first. It reads the contact field
 * id from the application meta-data and registers the permission launcher, whose result later
 * answers the pending registerForPushNotifications call. Most actions reply through a shared
 * context field holding the newest callback. startListening instead keeps its own callback open
 * and forwards each event collected from the injected EventBus on a background coroutine scope,
 * which onDestroy cancels.
 */
package com.tt

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.emarsys.Emarsys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Implementing KoinComponent is what lets the eventBus property below be resolved with inject()
 * from the Koin container.
 */
class CordovaPluginEmarsysMobileEngage : CordovaPlugin(), KoinComponent {

    /**
     * Resolved lazily by Koin on first access, which happens inside the coroutine launched by
     * startListening.
     */
    private val eventBus: EventBus by inject()
    /**
     * The IO dispatcher runs collection off the main thread, and the SupervisorJob keeps one
     * failed child from cancelling the whole scope, so a later startListening can still launch a
     * collector until onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Read once in pluginInitialize and never changed afterwards; null means the meta-data key was
     * absent.
     */
    private var contactFieldId: Int? = null
    /**
     * Kept so that a repeated startListening can cancel the collector it replaces.
     */
    private var listeningJob: Job? = null
    /**
     * Assigned by startListening before it launches the collector, so invokeMessage finds it set
     * when it is called from that collector.
     */
    private lateinit var listeningContext: CallbackContext
    /**
     * Assigned by registerForPushNotifications before the permission check, because the launcher
     * result in pluginInitialize answers through it after an asynchronous delay.
     */
    private lateinit var registeringContext: CallbackContext

    companion object {
        private const val TAG = "EmarsysMobileEngage"
    }

    override fun pluginInitialize() {
        super.pluginInitialize()
        val context = cordova.activity.applicationContext
        // GET_META_DATA is required here, because without that flag the metaData bundle of the
        // returned ApplicationInfo is left null.
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // A missing meta-data entry, or no meta-data at all, leaves the id null, so setContact
        // reports an error.
        contactFieldId = appInfo.metaData?.takeIf { it.containsKey("emarsys_mobile_engage_contact_field_id") }
            ?.getInt("emarsys_mobile_engage_contact_field_id")
        // AndroidX requires registerForActivityResult to be called before the activity reaches
        // STARTED, so the launcher is created during plugin initialization rather than when the
        // permission is first needed.
        requestPermissionLauncher = cordova.activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            Log.d(TAG, "requestPermissionLauncher permission granted: $isGranted")
            // The launcher gives one result per request: a grant resolves the stored registering
            // callback and a denial rejects it with a fixed message.
            if (isGranted) {
                registeringContext.success()
            } else {
                registeringContext.error("permission not granted")
            }
        }
    }

    /**
     * Overwritten on every execute call, so the success calls and handleError always reply to the
     * newest invocation, including when calls overlap.
     */
    lateinit var context: CallbackContext
    override fun execute(
        action: String,
        data: JSONArray,
        callbackContext: CallbackContext,
    ): Boolean {
        context = callbackContext
        try {
            Log.d(TAG, "function: $action")
            when (action) {
                // - - - - - - - - - - CUSTOM EVENT - - - - - - - - - -
                "trackCustomEvent" -> {
                    Log.d(TAG, data.toString())
                    try {
                        val eventName = data.getString(0)
                        val eventAttributesString = data.getString(1)
                        Log.i(TAG, "trackCustomEvent#eventName: $eventName")
                        Log.i(TAG, "trackCustomEvent#eventAttributesString: $eventAttributesString")
                        // An empty string or the literal text "null" both mean the event carries
                        // no attributes, and the SDK is then called with a null map.
                        if (eventAttributesString.isNullOrEmpty() || eventAttributesString == "null") {
                            Emarsys.trackCustomEvent(eventName, null)
                        } else {
                            Log.d(TAG, "trackCustomEvent#processing attributes")
                            // Only a flat JSON object of string values decodes, so {"sku":"A1"}
                            // gives mapOf("sku" to "A1"), while {"qty":2} throws during decoding
                            // and is reported through handleException.
                            val eventAttributes = Json.decodeFromString<Map<String, String>>(eventAttributesString)
                            Emarsys.trackCustomEvent(eventName, eventAttributes)
                        }
                        context.success("Custom Event successfully executed")
                    } catch (exception: Exception) {
                        Log.e(TAG, action, exception)
                        handleException(exception)
                    }
                    return true
                }

                // - - - - - - - - - - CONTACT FUNCTION - - - - - - - - - -
                "setContact" -> {
                    Log.d(TAG, data.toString())
                    try {
                        if (contactFieldId == null) {
                            Log.e(TAG, "#$action - $action contactFieldId not set on Initialize!")
                            handleError("$action contactFieldId not set on Initialize!")
                        } else {
                            val value = data.getString(0)
                            Log.d(TAG, "#$action - setting value $value to $contactFieldId")
                            // The explicit cast is needed because contactFieldId is a mutable
                            // property, which blocks a smart cast, and this branch is reached only
                            // when it is non-null.
                            Emarsys.setContact(contactFieldId as Int, value)
                        }
                        context.success("contact successfully set.")
                    } catch (exception: Exception) {
                        Log.e(TAG, action, exception)
                        handleException(exception)
                    }
                    return true
                }

                "clearContact" -> {
                    Log.d(TAG, data.toString())
                    try {
                        Emarsys.clearContact()
                        context.success("contact successfully cleared.")
                    } catch (exception: Exception) {
                        Log.e(TAG, action, exception)
                        handleException(exception)
                    }
                    return true
                }

                // - - - - - - - - - - PUSH - - - - - - - - - -
                "getHardwareId" -> {
                    Log.d(TAG, data.toString())
                    try {
                        // The hardware id is read from the SDK config on each call and returned as
                        // the plain success string.
                        val hwid = Emarsys.config.hardwareId
                        Log.i(TAG, "getHardwareId: $hwid");
                        context.success(hwid)
                    } catch (exception: Exception) {
                        Log.e(TAG, action, exception)
                        handleException(exception)
                    }
                    return true
                }

                "registerForPushNotifications" -> {
                    Log.d(TAG, data.toString())
                    Log.i(TAG, "sdk: " + Build.VERSION.SDK_INT);
                    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so
                    // older devices get an immediate success with no request made.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registeringContext = callbackContext
                        try {
                            if (ContextCompat.checkSelfPermission(
                                    cordova.activity.applicationContext, Manifest.permission.POST_NOTIFICATIONS
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                registeringContext.success("permission already granted")
                            } else {
                                Log.i(TAG, "permissions not yet granted");
                                // The request is asynchronous, so the reply for this call comes
                                // later from the launcher callback registered in pluginInitialize,
                                // not from this branch.
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        } catch (exception: Exception) {
                            Log.e(TAG, action, exception)
                            val result = PluginResult(PluginResult.Status.ERROR, exception.toString())
                            // Keeping the callback open leaves the registering callback able to
                            // receive a further result after this error.
                            result.setKeepCallback(true)
                            registeringContext.sendPluginResult(result)
                        }
                    } else {
                        context.success("permission determent by the system...")
                    }
                    return true
                }

                // - - - - - - - - - - NOTIFICATION STATUS - - - - - - - - - -
                "notificationStatus" -> {
                    Log.d(TAG, data.toString())
                    try {
                        // get pushToken
                        val pushTokenReceived = Emarsys.push.pushToken != null
                        Log.d(TAG, "Token set: $pushTokenReceived");
                        val result = JSONObject()
                        result.put("pushTokenReceived", pushTokenReceived);
                        // get android stuff
                        val android = JSONObject()
                        val notificationsAreEnabled = Emarsys.config.notificationSettings.areNotificationsEnabled
                        android.put("notificationsAreEnabled", notificationsAreEnabled)
                        result.put("android", android)
                        // send result
                        context.success(result.toString())
                    } catch (exception: Exception) {
                        Log.e(TAG, action, exception)
                        handleException(exception)
                    }
                    return true
                }

                // - - - - - - - - - - NOTIFICATION LISTENER - - - - - - - - - -
                "startListening" -> {
                    Log.i(TAG, "starting to listen for notifications...")
                    try {
                        // Each call replaces the target callback and the earlier collector, so
                        // every event is forwarded once.
                        listeningContext = callbackContext
                        listeningJob?.cancel()
                        listeningJob = scope.launch {
                            // filterNotNull drops null emissions. collectLatest would cancel the
                            // handling of an older event when a newer one arrives, but this body
                            // never suspends, so in practice each event is handled in full.
                            eventBus.events.filterNotNull().collectLatest {
                                Log.i(TAG, "type: ${it.type}")
                                Log.i(TAG, "payload: ${it.payload}")
                                try {
                                    // send the notification
                                    val result = JSONObject()
                                    result.put("type", it.type)
                                    result.put("payload", it.payload)
                                    // Each event is sent as a string like
                                    // {"type":...,"payload":...} on the listening callback, which
                                    // invokeMessage keeps open.
                                    invokeMessage(result.toString())
                                } catch (exception: Exception) {
                                    // A failure while building one message is only logged, so the
                                    // collector keeps running for later events.
                                    Log.e(TAG, action, exception)
                                }
                            }
                        }
                    } catch (exception: Exception) {
                        Log.e(TAG, action, exception)
                        val result = PluginResult(PluginResult.Status.ERROR, exception.toString())
                        result.setKeepCallback(true)
                        // The error goes to the listening callback, which was already assigned
                        // before launch could throw, and that callback stays open.
                        listeningContext.sendPluginResult(result)
                    }
                    return true
                }

                // - - - - - - - - - - CHANNELS - - - - - - - - - -
                "addNotificationChannels" -> {
                    try {
                        // NotificationChannel exists only from API 26 (O); on older devices no
                        // channel is created, yet the call still reaches the success reply below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // data[0] must be an array of objects with id, name, description and
                            // importance. A missing key throws at that entry, which stops the loop
                            // while the channels created before it remain.
                            val channels = data.getJSONArray(0)
                            for (i in 0 until channels.length()) {
                                val channel = channels.getJSONObject(i)
                                val id = channel.getString("id")
                                val name = channel.getString("name")
                                val description = channel.getString("description")
                                // Passed straight through as the platform importance value, with
                                // no range check here.
                                val importance = channel.getInt("importance")
                                createNotificationChannel(id, name, description, importance)
                            }
                        } else {
                            Log.e(TAG, "not able to add Channel, wrong API Level!");
                        }
                        context.success("$action channels successfully added.")
                    } catch (exception: Exception) {
                        Log.e(TAG, action, exception)
                        handleException(exception)
                    }
                    return true
                }

                // Initialize
                "initialize" -> {
                    // This action only logs the SDK's notification settings, push token and
                    // version, then reports success; it does not configure anything.
                    Log.i(TAG, "initialize - notificationSettings:")
                    Log.i(TAG, "initialize -   areNotificationsEnabled: ${Emarsys.config.notificationSettings.areNotificationsEnabled}")
                    Log.i(TAG, "initialize -   importance: ${Emarsys.config.notificationSettings.importance}")
                    Log.i(TAG, "initialize -   channelSettings:")
                    for (channelSettings in Emarsys.config.notificationSettings.channelSettings){
                        Log.i(TAG, "initialize -     {")
                        Log.i(TAG, "initialize -       channelId: ${channelSettings.channelId}")
                        Log.i(TAG, "initialize -       importance: ${channelSettings.importance}")
                        Log.i(TAG, "initialize -       isCanBypassDnd: ${channelSettings.isCanBypassDnd}")
                        Log.i(TAG, "initialize -       isCanShowBadge: ${channelSettings.isCanShowBadge}")
                        Log.i(TAG, "initialize -       isShouldShowLights: ${channelSettings.isShouldShowLights}")
                        Log.i(TAG, "initialize -       isShouldVibrate: ${channelSettings.isShouldVibrate}")
                        Log.i(TAG, "initialize -     }")
                    }
                    Log.i(TAG, "initialize - pushToken: ${Emarsys.push.pushToken}")
                    Log.i(TAG, "initialize - sdkVersion: ${Emarsys.config.sdkVersion}")
                    Log.i(TAG, "initialize - ==============================================")
                    context.success("initialized")
                    return true
                }

                else -> {
                    handleError("Invalid action")
                    // handleError has already rejected the callback; returning false also tells
                    // Cordova that the action is not recognised.
                    return false
                }
            }

        } catch (exception: Exception) {
            Log.e(TAG, "Error in plugin!", exception)
            // This outer catch handles failures that occur outside the per-action try blocks, and
            // returning false here also marks the call as failed to Cordova.
            handleException(exception)
            return false
        }
    }

    /**
     * Assigned in pluginInitialize; any launch before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops the listener coroutine, and any later launch on this scope
        // starts out already cancelled.
        scope.cancel()
    }

    fun invokeMessage(message: String) {
        val result = PluginResult(PluginResult.Status.OK, message)
        // Keeping the callback open lets a single JavaScript callback receive every forwarded
        // event rather than only the first.
        result.setKeepCallback(true)
        listeningContext.sendPluginResult(result)
    }

    private fun createNotificationChannel(id: String, name: String, description: String, importance: Int) {
        Log.d(
            TAG, "adding Notification Channel with - id: $id, name: $name, description: $description, importance: $importance"
        )
        val notificationManager =
            cordova.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The system treats a repeated id as the same channel, so calling this again updates its
        // name and description rather than adding a duplicate.
        val channel = NotificationChannel(id, name, importance)
        channel.description = description
        notificationManager.createNotificationChannel(channel)
    }

    private fun handleError(errorMsg: String) {
        // Exceptions raised while sending the error are only logged, so reporting an error never
        // throws back into execute's catch blocks.
        try {
            Log.e(TAG, errorMsg)
            context.error(errorMsg)
        } catch (exc: Exception) {
            Log.e(TAG, exc.toString())
        }
    }

    private fun handleException(exception: Exception) {
        // toString puts the exception class name before its message, so the caller gets text like
        // "java.lang.IllegalStateException: reason".
        handleError(exception.toString())
    }
}
