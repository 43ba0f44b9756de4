/*
 * Exposes WireGuard VPN control to JavaScript as an Expo module, binding to WireGuardService at
 * creation and forwarding its state, stats and monitor callbacks as JS events. A connect first
 * checks VPN consent; if the system dialog is needed, the config and promise are parked until
 * OnActivityResult resumes the flow. connectToVpn turns the JS map into a WireGuardConfig, stores
 * the promise as pendingConnectionPromise and sends a start intent. That promise is settled later
 * by the state listener, a 30-second timeout, a newer connect, or module destruction. serviceLock
 * guards the service reference and binding flags, connectionLock guards the pending promise, and
 * OnDestroy tears both down after cancelling the coroutine scope.
 */
package expo.modules.nativehelper

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.nativehelper.wireguard.ConnectionState
import expo.modules.nativehelper.wireguard.MonitorConfig
import expo.modules.nativehelper.wireguard.MonitorEvent
import expo.modules.nativehelper.wireguard.WireGuardConfig
import expo.modules.nativehelper.wireguard.WireGuardService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class WireGuardModule : Module() {
    companion object {
        /**
         * Request code that OnActivityResult matches to recognise the VPN consent result; results
         * with any other code are ignored.
         */
        const val VPN_PERMISSION_REQUEST = 1001
    }

    /**
     * Held only while the consent dialog is open; OnActivityResult reads and clears both before
     * deciding whether to connect.
     */
    private var connectPromise: Promise? = null
    private var pendingConfig: Map<String, Any?>? = null
    /**
     * Settled by whichever comes first: the state listener, the 30-second timer, a newer connect,
     * an exception in connectToVpn, or OnDestroy; each path nulls it under connectionLock.
     */
    private var pendingConnectionPromise: Promise? = null // Promise waiting for actual connection
    /**
     * Assigned and cleared under serviceLock; it is null before the first bind, after a lost
     * connection and after destroy.
     */
    private var wireguardService: WireGuardService? = null
    /**
     * Volatile so coroutines in waitForServiceBinding see changes made by the binder callbacks
     * without taking serviceLock.
     */
    @Volatile
    private var serviceBound = false
    @Volatile
    private var serviceBindAttempted = false // Track if bindService succeeded
    /**
     * Set once in OnDestroy and never reset; getStatus and waitForServiceBinding read it to stop
     * early.
     */
    @Volatile
    private var isDestroying = false // Track if module is being destroyed
    /**
     * A SupervisorJob keeps one failing child, such as a status lookup, from cancelling the
     * others, for example a pending 30-second timer.
     */
    private val moduleScope = CoroutineScope(SupervisorJob() + Dispatchers.Main) // Module-level scope on the main dispatcher
    /**
     * A var because onServiceDisconnected swaps in a fresh instance, so later waiters block until
     * the next bind instead of seeing the old completed one.
     */
    private var serviceReadyDeferred = CompletableDeferred<Unit>()
    private val serviceLock = Any()
    private val connectionLock = Any() // For synchronizing pendingConnectionPromise access

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            synchronized(serviceLock) {
                val binder = service as? WireGuardService.LocalBinder
                wireguardService = binder?.getService()
                // Every state is emitted to JS first; the pending connect promise is settled
                // afterwards if one is waiting.
                wireguardService?.setStateListener { state ->
                    sendEvent("WireGuardStateChanged", state.toMap())

                    // Resolve or reject connection promise based on state
                    synchronized(connectionLock) {
                        // Only acts while a connect is outstanding; once the promise is settled,
                        // later states only become events.
                        pendingConnectionPromise?.let { promise ->
                            when (state.state) {
                                ConnectionState.CONNECTED -> {
                                    Log.d("WireGuardModule", "Connection established, resolving promise")
                                    promise.resolve(null)
                                    pendingConnectionPromise = null
                                }
                                // A DISCONNECTED state while a connect is pending counts as a
                                // failure, so a disconnect before the tunnel comes up rejects the
                                // connect; a missing error text falls back to "Connection failed".
                                ConnectionState.ERROR, ConnectionState.DISCONNECTED -> {
                                    val errorMsg = state.error ?: "Connection failed"
                                    Log.e("WireGuardModule", "Connection failed: $errorMsg")
                                    promise.reject("CONNECTION_FAILED", errorMsg, null)
                                    pendingConnectionPromise = null
                                }
                                else -> {
                                    // Still connecting, don't resolve yet
                                    Log.d("WireGuardModule", "Connection state: ${state.state}")
                                }
                            }
                        }
                    }
                }
                wireguardService?.setStatsListener { stats ->
                    sendEvent("WireGuardStats", stats.toMap())
                }
                // Both monitor event kinds are flattened into one {type, id, value, threshold}
                // shape; a timer with sessionSeconds 600 and triggerAfterSeconds 600 becomes type
                // "timer", value 600, threshold 600.
                wireguardService?.setMonitorListener { event ->
                    val eventData = when (event) {
                        is MonitorEvent.TimerTriggered -> mapOf(
                            "type" to "timer",
                            "id" to event.id,
                            "value" to event.sessionSeconds,
                            "threshold" to event.triggerAfterSeconds
                        )
                        is MonitorEvent.TrafficTriggered -> mapOf(
                            "type" to "traffic",
                            "id" to event.id,
                            "value" to event.currentBytes,
                            "threshold" to event.threshold
                        )
                    }
                    sendEvent("MonitorEvent", eventData)
                }
                // serviceBound is set before the deferred completes, so a waiter that resumes, or
                // one that checks the flag after a timeout, sees the bound state.
                serviceBound = true
                serviceReadyDeferred.complete(Unit)
            }
        }

        // Android calls this when the connection to the service is lost, not after unbindService,
        // so OnDestroy clears the same fields itself.
        override fun onServiceDisconnected(name: ComponentName?) {
            synchronized(serviceLock) {
                wireguardService = null
                serviceBound = false
                // A new, incomplete deferred makes getStatus wait for the next onServiceConnected
                // instead of returning at once.
                serviceReadyDeferred = CompletableDeferred()
            }
        }
    }

    override fun definition() = ModuleDefinition {
        Name("WireGuardModule")

        Events("WireGuardStateChanged", "WireGuardStats", "MonitorEvent")

        OnCreate {
            val context = appContext.reactContext
            if (context == null) {
                Log.w("WireGuardModule", "React context is null, cannot bind to VPN service")
                serviceBindAttempted = false
            } else {
                val intent = Intent(context, WireGuardService::class.java)
                // BIND_AUTO_CREATE starts the service if it is not running; the returned flag
                // decides whether OnDestroy calls unbindService.
                serviceBindAttempted = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                if (!serviceBindAttempted) {
                    Log.w("WireGuardModule", "Failed to bind to VPN service")
                }
            }
        }

        OnDestroy {
            Log.d("WireGuardModule", "OnDestroy called - cleaning up resources")
            // Set before anything else so that getStatus and any in-flight binding wait stop at
            // their next check.
            isDestroying = true

            // Cancel coroutine scope first to stop all pending operations
            moduleScope.cancel()

            // Wait for all coroutines to complete cancellation
            try {
                // Blocks the calling thread until every child of the cancelled scope has finished
                // cancelling, so no timer or status coroutine touches the promise after this
                // point.
                runBlocking {
                    moduleScope.coroutineContext[Job]?.join()
                }
                Log.d("WireGuardModule", "All coroutines completed gracefully")
            } catch (e: Exception) {
                Log.w("WireGuardModule", "Error waiting for coroutines to complete", e)
            }

            // Safely reject and clear pending promise
            synchronized(connectionLock) {
                // Runs after the scope is cancelled, so the 30-second timer can no longer settle
                // this promise at the same time.
                pendingConnectionPromise?.reject("MODULE_DESTROYED", "Module is being destroyed", null)
                pendingConnectionPromise = null
            }

            // Unbind service and clear listeners
            synchronized(serviceLock) {
                // Clear listeners to prevent memory leaks
                wireguardService?.setStateListener(null)
                wireguardService?.setStatsListener(null)
                wireguardService?.setMonitorListener(null)

                wireguardService = null
                serviceBound = false

                // Only unbind if we actually bound successfully
                if (serviceBindAttempted) {
                    try {
                        // unbindService does not trigger onServiceDisconnected, which is why the
                        // fields above are cleared by hand; any exception from it is only logged.
                        appContext.reactContext?.unbindService(serviceConnection)
                        Log.d("WireGuardModule", "Service unbound successfully")
                    } catch (e: Exception) {
                        Log.w("WireGuardModule", "Error unbinding service", e)
                    } finally {
                        // Reset in finally so a second OnDestroy does not try to unbind again.
                        serviceBindAttempted = false
                    }
                }
            }

            Log.d("WireGuardModule", "OnDestroy cleanup completed")
        }

        // The pending values are read and cleared before branching, so a repeated result for the
        // same request cannot reuse them.
        OnActivityResult { _, (requestCode, resultCode) ->
            if (requestCode == VPN_PERMISSION_REQUEST) {
                val promise = connectPromise
                val config = pendingConfig
                connectPromise = null
                pendingConfig = null

                // Connects only when the user granted consent and both values were stored;
                // otherwise the stored promise, if any, is rejected.
                if (resultCode == Activity.RESULT_OK && promise != null && config != null) {
                    connectToVpn(config, promise)
                } else {
                    promise?.reject("PERMISSION_DENIED", "VPN permission denied by user", null)
                }
            }
        }

        AsyncFunction("connect") { config: Map<String, Any?>, promise: Promise ->
            val activity = appContext.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "Activity doesn't exist", null)
                return@AsyncFunction
            }

            // VpnService.prepare returns null when the app already holds VPN consent, and
            // otherwise returns the intent for the system consent dialog.
            val intent = VpnService.prepare(appContext.reactContext)
            if (intent != null) {
                // Kept for OnActivityResult. A second connect issued while the consent dialog is
                // open replaces these values, and the first caller's promise is rejected.
                connectPromise?.reject("CANCELLED", "New connection attempt started", null)
                pendingConfig = config
                connectPromise = promise
                activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST)
            } else {
                // Consent already held, so the dialog is skipped and the connection starts
                // directly.
                connectToVpn(config, promise)
            }
        }

        // Resolves as soon as the intent is sent, before the tunnel is down; the outcome arrives
        // as a WireGuardStateChanged event, and a pending connect is rejected by the DISCONNECTED
        // state.
        AsyncFunction("disconnect") { promise: Promise ->
            val intent = Intent(appContext.reactContext, WireGuardService::class.java)
            intent.action = WireGuardService.ACTION_DISCONNECT
            appContext.reactContext?.startService(intent)
            promise.resolve(null)
        }

        AsyncFunction("getStatus") { promise: Promise ->
            // Check if module is being destroyed
            if (isDestroying) {
                promise.reject("MODULE_DESTROYED", "Module is being destroyed, cannot get status", null)
                return@AsyncFunction
            }

            // Use structured concurrency with module lifecycle
            moduleScope.launch {
                // Check again before waiting (module could be destroyed during launch)
                if (isDestroying) {
                    promise.reject("MODULE_DESTROYED", "Module is being destroyed, cannot get status", null)
                    return@launch
                }

                // Waits at most about 7.5 seconds in total (500 + 1000 + 2000 + 4000 ms) for the
                // binding.
                val bound = waitForServiceBinding()
                if (!bound) {
                    // An unbound service resolves with an empty map rather than rejecting, so
                    // callers treat it as "no status".
                    promise.resolve(emptyMap<String, Any>())
                    return@launch
                }

                try {
                    val service = wireguardService
                    if (service == null) {
                        promise.resolve(emptyMap<String, Any>())
                    } else {
                        promise.resolve(service.getStatus())
                    }
                } catch (e: Exception) {
                    promise.reject("STATUS_ERROR", "Failed to get status: ${e.message}", e)
                }
            }
        }

        AsyncFunction("generateKeypair") { promise: Promise ->
            promise.resolve(KeyGenerator.generateKeypair())
        }

        AsyncFunction("updateNotification") { title: String, description: String, promise: Promise ->
            try {
                // With no bound service the call is skipped and the promise still resolves.
                wireguardService?.updateNotification(title, description)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("NOTIFICATION_ERROR", "Failed to update notification: ${e.message}", e)
            }
        }

        AsyncFunction("updateMonitorConfig") { configJson: String, promise: Promise ->
            try {
                // Malformed JSON or a config that MonitorConfig.fromJson refuses is reported as
                // CONFIG_ERROR.
                val json = JSONObject(configJson)
                val monitorConfig = MonitorConfig.fromJson(json)
                // When no service is bound, the parsed config is dropped and the promise still
                // resolves.
                wireguardService?.updateMonitorConfig(monitorConfig)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("CONFIG_ERROR", "Failed to update monitor config: ${e.message}", e)
            }
        }
    }

    /**
     * Returns true once bound and false on destruction or after every attempt times out; it never
     * throws on timeout because withTimeoutOrNull yields null instead.
     */
    private suspend fun waitForServiceBinding(): Boolean {
        // Check if module is being destroyed first
        if (isDestroying) {
            Log.d("WireGuardModule", "Module is being destroyed, aborting service binding wait")
            return false
        }

        if (serviceBound) return true

        // Exponential backoff retry strategy for service binding
        val maxAttempts = 4
        var timeoutMs = 500L

        for (attempt in 1..maxAttempts) {
            // Check destruction flag before each attempt
            if (isDestroying) {
                Log.d("WireGuardModule", "Module destroying, stopping service binding attempts")
                return false
            }

            Log.d("WireGuardModule", "Waiting for service binding (attempt $attempt/$maxAttempts, timeout ${timeoutMs}ms)")

            // On success this yields Unit, so null means only that this attempt's timeout elapsed.
            val result = withTimeoutOrNull(timeoutMs) {
                serviceReadyDeferred.await()
            }

            if (result != null) {
                Log.d("WireGuardModule", "Service bound successfully after $attempt attempt(s)")
                return true
            }

            // Check if service bound during timeout
            if (serviceBound) {
                return true
            }

            // The guard keeps the timeout from doubling after the last attempt, where it would
            // never be used.
            if (attempt < maxAttempts) {
                timeoutMs *= 2 // Exponential backoff (500ms -> 1000ms -> 2000ms -> 4000ms)
            }
        }

        Log.w("WireGuardModule", "Service binding timeout after $maxAttempts attempts")
        return false
    }

    private fun extractStringList(value: Any?): List<String> {
        return when (value) {
            is List<*> -> value.filterIsInstance<String>()
            is Map<*, *> -> value.values.filterIsInstance<String>()
            else -> emptyList()
        }
    }

    /**
     * Rebuilds the JS monitor map as the JSON that MonitorConfig.fromJson reads; absent sections
     * are omitted, non-map entries are skipped, and any exception yields null, so a bad monitor
     * config never fails the connect.
     */
    private fun parseMonitorConfig(value: Any?): MonitorConfig? {
        val map = value as? Map<*, *> ?: return null
        return try {
            val json = JSONObject()

            // Parse timers
            map["timers"]?.let { timersValue ->
                val timersArray = JSONArray()
                ((timersValue as? List<*>) ?: emptyList<Any?>()).filterIsInstance<Map<*, *>>().forEach { timerMap ->
                    val timer = JSONObject()
                    timer.put("id", timerMap["id"] as? String ?: "")
                    // JS numbers may arrive as Double, and toLong truncates them, so 90.7 becomes
                    // 90; a missing or non-numeric value becomes 0.
                    timer.put("triggerAfterSeconds", (timerMap["triggerAfterSeconds"] as? Number)?.toLong() ?: 0L)
                    timer.put("repeat", timerMap["repeat"] as? Boolean ?: false)
                    timersArray.put(timer)
                }
                json.put("timers", timersArray)
            }

            // Parse traffic monitors
            map["trafficMonitors"]?.let { trafficValue ->
                val trafficArray = JSONArray()
                ((trafficValue as? List<*>) ?: emptyList<Any?>()).filterIsInstance<Map<*, *>>().forEach { trafficMap ->
                    val monitor = JSONObject()
                    monitor.put("id", trafficMap["id"] as? String ?: "")
                    monitor.put("triggerAtBytes", (trafficMap["triggerAtBytes"] as? Number)?.toLong() ?: 0L)
                    // Direction defaults to "BOTH" when absent or not a string.
                    monitor.put("direction", trafficMap["direction"] as? String ?: "BOTH")
                    trafficArray.put(monitor)
                }
                json.put("trafficMonitors", trafficArray)
            }

            MonitorConfig.fromJson(json)
        } catch (e: Exception) {
            Log.w("WireGuardModule", "Failed to parse monitor config", e)
            null
        }
    }

    /**
     * Validates and converts the JS config, hands it to the service by intent, and leaves the
     * promise pending until the service reports a final state or the timer fires.
     */
    private fun connectToVpn(config: Map<String, Any?>, promise: Promise) {
        try {
            @Suppress("UNCHECKED_CAST")
            val interfaceConfig = config["interface"] as? Map<String, Any?>
            @Suppress("UNCHECKED_CAST")
            val peerConfig = config["peer"] as? Map<String, Any?>

            // Only the two sections are required; every field inside them falls back to a default
            // below.
            if (interfaceConfig == null || peerConfig == null) {
                promise.reject("INVALID_CONFIG", "Missing interface or peer configuration", null)
                return
            }

            val addresses = extractStringList(interfaceConfig["addresses"])
            val dns = extractStringList(interfaceConfig["dns"])
            val allowedIps = extractStringList(peerConfig["allowedIps"])

            Log.d("WireGuardModule", "Connecting with addresses: $addresses")

            // Log the interface config without key material
            val safeInterfaceConfig = interfaceConfig.filterKeys { it != "privateKey" && it != "presharedKey" }
            Log.d("WireGuardModule", "Interface config: $safeInterfaceConfig")

            // Monitors are optional; a missing or unparseable section gives null and the connect
            // continues.
            val monitorConfig = parseMonitorConfig(config["monitors"])

            // Inside these arguments, config still names the incoming map, because a local is not
            // in scope within its own initializer; from here on it names the WireGuardConfig that
            // toJson serialises. Missing keys become empty strings, the MTU defaults to 1420 and
            // the keepalive to 25.
            val config = WireGuardConfig(
                privateKey = interfaceConfig["privateKey"] as? String ?: "",
                address = addresses,
                mtu = (interfaceConfig["mtu"] as? Number)?.toInt() ?: 1420,
                dns = dns,
                publicKey = peerConfig["publicKey"] as? String ?: "",
                presharedKey = peerConfig["presharedKey"] as? String ?: "",
                endpoint = peerConfig["endpoint"] as? String ?: "",
                persistentKeepalive = (peerConfig["persistentKeepalive"] as? Number)?.toInt() ?: 25,
                allowedIps = allowedIps,
                notificationTitle = config["notificationTitle"] as? String ?: "WireGuard VPN",
                notificationDescription = config["notificationDescription"] as? String ?: "Connected",
                monitorConfig = monitorConfig
            )

            // Safely set pending connection promise
            synchronized(connectionLock) {
                // Reject any existing pending promise before replacing it
                pendingConnectionPromise?.reject("CANCELLED", "New connection attempt started", null)
                // Only one connect can be pending at a time; a second call rejects the first with
                // CANCELLED.
                pendingConnectionPromise = promise
            }

            // Start service (this returns immediately, actual connection happens async)
            val intent = Intent(appContext.reactContext, WireGuardService::class.java).apply {
                action = WireGuardService.ACTION_CONNECT
                // The whole config travels to the service as a single JSON string extra.
                putExtra("config", config.toJson())
            }
            // With a null React context no intent is sent, and the promise stays pending until the
            // timer rejects it.
            appContext.reactContext?.startService(intent)

            // Set timeout (30 seconds) to prevent hanging promises
            moduleScope.launch {
                // The identity check keeps a settled or replaced promise from being rejected
                // again; if connect A is followed by connect B within 30 seconds, A's timer finds
                // B stored and does nothing.
                delay(30000L)
                synchronized(connectionLock) {
                    if (pendingConnectionPromise == promise) {
                        Log.e("WireGuardModule", "Connection timeout after 30 seconds")
                        promise.reject("CONNECTION_TIMEOUT", "Connection timed out after 30 seconds", null)
                        pendingConnectionPromise = null
                    }
                }
            }
        } catch (e: Exception) {
            // Safely clear pending promise on error
            synchronized(connectionLock) {
                // The exception may come after the promise was stored, for example from
                // startService, so it is cleared here to keep a later state change or the timer
                // from settling it a second time.
                pendingConnectionPromise = null
            }
            promise.reject("CONNECT_ERROR", "Failed to start VPN: ${e.message}", e)
        }
    }
}
