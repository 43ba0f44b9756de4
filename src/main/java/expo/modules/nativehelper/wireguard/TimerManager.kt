/*
 * Runs a coroutine loop that drives the native tunnel's timers and sends keepalives for one
 * tunnel. Each pass sleeps until the next keepalive is due, with a floor of one second. It then
 * rechecks the shared status under statusLock and calls validateResources before asking the native
 * side for timer work. An expired session triggers onError and then onStop, which ends the loop;
 * any bytes returned are sent over the socket to the current peer endpoint. Every read and write
 * of the status goes through statusLock, and each start call launches its own loop and returns at
 * once.
 */
package expo.modules.nativehelper.wireguard

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Manages periodic WireGuard timer updates for keepalives and session expiry detection.
 */
class TimerManager(
  private val scope: CoroutineScope,
  private val config: WireGuardConfig,
  private val statusProvider: () -> WireGuardStatus,
  private val statusLock: Any,
  private val onError: (WireGuardError) -> Unit,
  private val onStop: () -> Unit
) {
  companion object {
    private const val TAG = "TimerManager"
  }

  fun start(
    socket: DatagramSocket,
    tunnelId: Long,
    peerEndpointProvider: () -> InetSocketAddress?,
    validateResources: () -> String?
  ) {
    scope.launch {
      // persistentKeepalive is in seconds, so 25 becomes 25000 ms; zero or a negative value turns
      // off keepalive-based scheduling.
      val keepaliveMs = if (config.persistentKeepalive > 0) config.persistentKeepalive * 1000L else 0L

      while (true) {
        // Checking before each pass lets a stop requested elsewhere end the loop without waiting
        // through another delay.
        val currentState = synchronized(statusLock) { statusProvider().state }
        if (!currentState.isActive) {
          Log.d(TAG, "Stopping timer updates, state: $currentState")
          break
        }

        try {
          val now = System.currentTimeMillis()
          // With a 25 s keepalive and the last packet at t=100000, the next update is at 125000,
          // so at now=110000 the loop sleeps 15000 ms; with no packet yet or keepalive off it
          // targets now+1000.
          val nextUpdate = synchronized(statusLock) {
            val status = statusProvider()
            if (status.lastPacketTime > 0 && keepaliveMs > 0) {
              status.lastPacketTime + keepaliveMs
            } else {
              now + 1000
            }
          }

          // The one-second floor means an overdue target, which gives a negative difference, still
          // waits one second, so the loop never spins.
          delay(maxOf(nextUpdate - now, 1000))

          // The state is checked again because it can change during the sleep.
          val stateAfterSleep = synchronized(statusLock) { statusProvider().state }
          if (!stateAfterSleep.isActive) {
            Log.d(TAG, "State changed during delay, stopping timer updates")
            break
          }

          val resourceError = validateResources()
          if (resourceError != null) {
            Log.d(TAG, "Resources invalid during timer update: $resourceError, stopping")
            break
          }

          // Timers are advanced before the expiry check, and the returned bytes are sent only
          // afterwards, so an expired session sends nothing.
          val keepaliveData = WireGuardJni.nativeUpdateTimers(tunnelId)

          // Proactively detect expired sessions.
          try {
            if (WireGuardJni.nativeIsExpired(tunnelId)) {
              Log.w(TAG, "WireGuard session expired (no keepalive response) - proactive detection")
              onError(WireGuardError.ConnectionExpired())
              onStop()
              break
            }
          } catch (e: Exception) {
            // A failed expiry check is only logged, and the keepalive send below still goes ahead.
            Log.w(TAG, "Failed to check expiry status", e)
          }

          if (keepaliveData != null && keepaliveData.isNotEmpty()) {
            val endpoint = peerEndpointProvider()
            // With no known endpoint the bytes are dropped and the status timestamps stay
            // unchanged.
            if (endpoint != null) {
              if (socket.isClosed) {
                Log.d(TAG, "Socket closed during timer update, stopping")
                break
              }
              val packet = DatagramPacket(keepaliveData, keepaliveData.size, endpoint)
              socket.send(packet)
              val sentTime = System.currentTimeMillis()
              // The send time is recorded only after send returns; lastPacketTime then sets the
              // next sleep target, spacing keepalives keepaliveMs apart.
              synchronized(statusLock) {
                val status = statusProvider()
                status.lastPacketTime = sentTime
                status.lastPingSent = sentTime
              }
            }
          }
        } catch (e: Exception) {
          // Only a cancelled scope or a "not found" message ends the loop. Any other error is
          // logged and the loop keeps running.
          if (e is CancellationException) throw e
          // Matching is by substring of the exception message, so any exception whose message
          // contains "not found" stops the loop.
          if (e.message?.contains("not found") == true) {
            Log.e(TAG, "Tunnel not found during timer update, stopping timer loop")
            break
          }
          Log.e(TAG, "Timer update error", e)
        }
      }
    }
  }
}
