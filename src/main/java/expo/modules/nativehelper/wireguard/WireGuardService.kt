/*
 * Runs the VPN as an Android VpnService. A CONNECT Intent carries the JSON config, and connect
 * builds the TUN, opens and protects a UDP socket, creates a native tunnel and sends the handshake
 * initiation to the endpoint. PacketForwarder and TimerManager then run on a per-tunnel scope and
 * share the status under statusLock, while a loop reports stats and monitor events each second
 * until the state is no longer active. DISCONNECT Intents, requestStop from the loops and
 * onDestroy all stop the tunnel under controlLock, the lock connect also holds, so a connect and a
 * stop never run at the same time.
 */
package expo.modules.nativehelper.wireguard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The VPN service: builds the TUN interface, runs the tunnel over a protected UDP socket through
 * vpnzet_jni, and tells its listeners of every state change, the stats and crossed monitors.
 */
class WireGuardService : VpnService() {
  companion object {
    private const val TAG = "WireGuardService"
    const val ACTION_CONNECT = "com.calrodor.vpnzet.wireguard.CONNECT"
    const val ACTION_DISCONNECT = "com.calrodor.vpnzet.wireguard.DISCONNECT"
    const val NOTIFICATION_ID = 1
    private const val CHANNEL_ID = "wireguard_vpn"
  }

  inner class LocalBinder : Binder() {
    fun getService(): WireGuardService = this@WireGuardService
  }

  private val binder = LocalBinder()
  private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  // statusLock guards the status and is shared with PacketForwarder and TimerManager; controlLock
  // keeps connects and stops from running at the same time.
  private val statusLock = Any()
  private val controlLock = Any()
  private var status = WireGuardStatus()
  private var stateListener: ((WireGuardStatus) -> Unit)? = null
  private var statsListener: ((WireGuardStatus) -> Unit)? = null
  private var monitorListener: ((MonitorEvent) -> Unit)? = null
  private var monitorConfig: MonitorConfig? = null
  private val firedMonitors = mutableMapOf<String, Long>()
  private var notificationTitle = ""
  private var notificationDescription = ""

  private var tunnelScope: CoroutineScope? = null
  private var vpnInterface: ParcelFileDescriptor? = null
  private var socket: DatagramSocket? = null
  private var tunnelId = 0L

  fun setStateListener(listener: ((WireGuardStatus) -> Unit)?) {
    stateListener = listener
  }

  fun setStatsListener(listener: ((WireGuardStatus) -> Unit)?) {
    statsListener = listener
  }

  fun setMonitorListener(listener: ((MonitorEvent) -> Unit)?) {
    monitorListener = listener
  }

  fun getStatus(): Map<String, Any?> = synchronized(statusLock) { status.toMap() }

  fun updateNotification(title: String, description: String) {
    notificationTitle = title
    notificationDescription = description
    getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification())
  }

  /** Replaces the timers and traffic monitors; those that already fired stay fired. */
  fun updateMonitorConfig(config: MonitorConfig) {
    synchronized(statusLock) { monitorConfig = config }
  }

  /**
   * An Intent with VpnService.SERVICE_INTERFACE gets the platform's binder. Any other bind, such
   * as the module's, gets LocalBinder so the caller can reach the service directly.
   */
  override fun onBind(intent: Intent?): IBinder? =
    if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      // A CONNECT without a config extra is ignored. Parsing and connecting run on the IO scope
      // under controlLock, so onStartCommand returns at once and a second CONNECT waits until the
      // first has finished.
      ACTION_CONNECT -> intent.getStringExtra("config")?.let { json ->
        serviceScope.launch { synchronized(controlLock) { connect(WireGuardConfig.fromJson(json)) } }
      }
      ACTION_DISCONNECT -> requestStop()
    }
    // START_NOT_STICKY: the system does not recreate the service with a null Intent after killing
    // it.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Stops under controlLock before cancelling serviceScope, so it first waits for any connect
    // that is still running.
    synchronized(controlLock) { stopTunnel() }
    serviceScope.cancel()
    super.onDestroy()
  }

  private fun connect(config: WireGuardConfig) {
    // A live tunnel is torn down first. Listeners see disconnecting followed directly by
    // connecting, with no disconnected in between, as the end-to-end test expects.
    if (synchronized(statusLock) { status.state.isActive } && setState(ConnectionState.DISCONNECTING)) release()
    synchronized(statusLock) {
      // A fresh status object per connection resets the counters and records the start time.
      // Clearing firedMonitors lets every monitor fire again in the new connection.
      status = WireGuardStatus(connectionStartTime = System.currentTimeMillis())
      monitorConfig = config.monitorConfig
      firedMonitors.clear()
    }
    setState(ConnectionState.CONNECTING)
    notificationTitle = config.notificationTitle
    notificationDescription = config.notificationDescription
    startForeground(NOTIFICATION_ID, buildNotification())
    try {
      val builder = Builder().setSession(config.notificationTitle).setMtu(config.mtu)
      config.address.forEach { builder.addAddress(it.substringBefore('/'), prefixLength(it)) }
      config.dns.forEach { builder.addDnsServer(it) }
      config.allowedIps.forEach { builder.addRoute(it.substringBefore('/'), prefixLength(it)) }
      // establish returns null when the app lacks VPN consent, and the catch below turns that into
      // ERROR.
      val tun = builder.establish() ?: throw IllegalStateException("VPN permission not granted")
      vpnInterface = tun
      val udp = DatagramSocket()
      socket = udp
      // protect keeps this socket's traffic out of the tunnel, so encrypted datagrams to the peer
      // do not loop back into the TUN.
      if (!protect(udp)) throw IllegalStateException("Failed to protect the UDP socket")
      // Splitting at the last colon lets IPv6 literals work: [fd00::1]:51820 gives host fd00::1
      // and port 51820. A non-numeric port throws into the catch.
      val peer = InetSocketAddress(
        config.endpoint.substringBeforeLast(':').removeSurrounding("[", "]"),
        config.endpoint.substringAfterLast(':').toInt()
      )
      tunnelId = WireGuardJni.nativeCreateTunnel(
        config.privateKey, config.publicKey, config.presharedKey.ifEmpty { null }, config.endpoint, config.persistentKeepalive
      )
      setState(ConnectionState.HANDSHAKING)
      val initiation = WireGuardJni.nativeInitiateHandshake(tunnelId) ?: throw IllegalStateException("No handshake initiation")
      udp.send(DatagramPacket(initiation, initiation.size, peer))

      // The tunnel scope is a child of serviceScope with its own SupervisorJob. release can cancel
      // this tunnel's loops alone, and serviceScope.cancel in onDestroy still reaches them.
      val scope = CoroutineScope(serviceScope.coroutineContext + SupervisorJob(serviceScope.coroutineContext[Job]))
      tunnelScope = scope
      // The loops keep this tunnel's status, so after a reconnect they see their own stop
      val tunnelStatus = status
      // TimerManager reads the forwarder's peerEndpoint through a lambda, so it uses whatever
      // endpoint the forwarder holds at each use.
      val forwarder = PacketForwarder(scope, config, { tunnelStatus }, statusLock, ::notifyState, ::requestStop)
      forwarder.peerEndpoint = peer
      forwarder.start(tun, udp, tunnelId, ::validateResources)
      // Failures that TimerManager reports become ERROR with their message. Its stop requests go
      // through requestStop, like the forwarder's.
      TimerManager(scope, config, { tunnelStatus }, statusLock, { setState(ConnectionState.ERROR, it.message) }, ::requestStop)
        .start(udp, tunnelId, { forwarder.peerEndpoint }, ::validateResources)
      // The stats loop waits a second before each report and ends once reportStats returns false.
      scope.launch {
        do delay(1000) while (reportStats())
      }
    } catch (e: Exception) {
      Log.e(TAG, "Failed to connect", e)
      // Any failure after CONNECTING, missing consent included, leaves the state at ERROR rather
      // than DISCONNECTED and releases whatever was already opened.
      setState(ConnectionState.ERROR, e.message ?: e.toString())
      release()
    }
  }

  private fun prefixLength(cidr: String): Int =
    cidr.substringAfter('/', "").toIntOrNull() ?: if (':' in cidr) 128 else 32

  /**
   * Runs on serviceScope rather than in the caller's coroutine, because stopTunnel cancels the
   * tunnel scope that the loops calling this run in.
   */
  private fun requestStop() {
    serviceScope.launch { synchronized(controlLock) { stopTunnel() } }
  }

  private fun stopTunnel() {
    if (!setState(ConnectionState.DISCONNECTING)) return
    release()
    setState(ConnectionState.DISCONNECTED)
  }

  /**
   * The loops are cancelled and the socket closed before the native tunnel is destroyed. tunnelId
   * is zeroed under statusLock, the lock reportStats holds while reading it.
   */
  private fun release() {
    tunnelScope?.cancel()
    tunnelScope = null
    socket?.close()
    socket = null
    synchronized(statusLock) {
      if (tunnelId != 0L) WireGuardJni.nativeDestroyTunnel(tunnelId)
      tunnelId = 0L
    }
    vpnInterface?.close()
    vpnInterface = null
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  /**
   * Returns the first reason the tunnel cannot run, or null while the TUN, socket and native
   * tunnel are all present. The loops receive this check through start.
   */
  private fun validateResources(): String? = when {
    vpnInterface == null -> "TUN interface closed"
    // A missing socket makes isClosed null, and null != false is true, so a missing socket is
    // reported the same as a closed one.
    socket?.isClosed != false -> "UDP socket closed"
    tunnelId == 0L -> "Tunnel destroyed"
    else -> null
  }

  /**
   * Listeners hear only the transitions that status accepts, and they are called while statusLock
   * is held.
   */
  private fun setState(state: ConnectionState, error: String? = null): Boolean = synchronized(statusLock) {
    status.setState(state, error).also { if (it) stateListener?.invoke(status) }
  }

  private fun notifyState() {
    synchronized(statusLock) { stateListener?.invoke(status) }
  }

  /** Sends the stats and any crossed monitors; false once the tunnel is no longer active. */
  private fun reportStats(): Boolean {
    // Stats are read and monitors checked under statusLock. Monitor listeners are called only
    // after the lock is released.
    val events = synchronized(statusLock) {
      if (!status.state.isActive) return false
      val stats = WireGuardJni.nativeGetStats(tunnelId)
      // Each value is cast through Number, so any boxed numeric type works; a missing key throws.
      status.txBytes = (stats["txBytes"] as Number).toLong()
      status.rxBytes = (stats["rxBytes"] as Number).toLong()
      status.timeSinceHandshakeMs = (stats["timeSinceHandshakeMs"] as Number).toLong()
      status.packetLossRatio = (stats["packetLossRatio"] as Number).toFloat()
      status.updateBandwidth()
      status.updateDerivedValues()
      statsListener?.invoke(status)
      // With no monitorConfig, no events are produced.
      monitorConfig?.check(status.connectionDuration, status.txBytes, status.rxBytes, firedMonitors).orEmpty()
    }
    events.forEach { monitorListener?.invoke(it) }
    return true
  }

  private fun buildNotification(): Notification {
    // The channel is created on every build; calling createNotificationChannel again for an
    // existing id does not add a second channel.
    getSystemService(NotificationManager::class.java)
      ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW))
    return Notification.Builder(this, CHANNEL_ID)
      .setContentTitle(notificationTitle)
      .setContentText(notificationDescription)
      .setSmallIcon(android.R.drawable.ic_lock_lock)
      .setOngoing(true)
      .build()
  }
}
