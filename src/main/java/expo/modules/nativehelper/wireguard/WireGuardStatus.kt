/*
 * Holds the mutable status of one connection: the state with its timestamp and error, byte
 * counters, derived rates and handshake timing. setState guards changes with
 * ConnectionState.isValidTransition, and the update methods recompute derived fields from the raw
 * ones. toMap flattens the status into string-keyed values for the JS side. The class has no
 * locking of its own, so callers such as TimerManager hold a shared lock around access.
 */
package expo.modules.nativehelper.wireguard

import android.util.Log

class WireGuardStatus(
  var state: ConnectionState = ConnectionState.IDLE,
  var stateTimestamp: Long = System.currentTimeMillis(),
  var error: String? = null,
  var connectionStartTime: Long = 0,
  var handshakeCompletedTime: Long = 0,

  var txBytes: Long = 0,
  var rxBytes: Long = 0,
  var txBandwidth: Long = 0,
  var rxBandwidth: Long = 0,

  var estimatedRtt: Long = 0,
  var packetLossRate: Float = 0f,

  var lastHandshake: Long? = null,
  var connectionDuration: Long = 0,
  var handshakeCount: Int = 0,

  var packetLossRatio: Float = 0f,
  var timeSinceHandshakeMs: Long = -1,
  var encryptionErrors: Long = 0,
  var decryptionErrors: Long = 0,

  var lastBandwidthCalc: Long = 0,
  var lastTxBytesSnapshot: Long = 0,
  var lastRxBytesSnapshot: Long = 0,
  var lastPingSent: Long = 0,
  var lastPacketTime: Long = 0
) {
  companion object {
    private const val TAG = "WireGuardStatus"
  }

  /**
   * A rejected transition changes nothing and returns false. An accepted one, even to the same
   * state, refreshes stateTimestamp and overwrites error, so calling without a message clears an
   * earlier error.
   */
  fun setState(newState: ConnectionState, errorMessage: String? = null): Boolean {
    if (!ConnectionState.isValidTransition(state, newState)) {
      Log.w(TAG, "Invalid state transition: $state -> $newState")
      return false
    }

    val oldState = state
    state = newState
    stateTimestamp = System.currentTimeMillis()
    error = errorMessage
    if (oldState != newState) {
      Log.i(TAG, "State transition: $oldState -> $newState${errorMessage?.let { " (error: $it)" } ?: ""}")
    }
    return true
  }

  fun updateConnectionDuration() {
    // The duration is in whole seconds, so a start 12500 ms ago gives 12; it is zero when no start
    // time is set or the state is inactive.
    connectionDuration = if (connectionStartTime > 0 && state.isActive) {
      (System.currentTimeMillis() - connectionStartTime) / 1000
    } else 0
  }

  fun updatePacketLossRate() {
    packetLossRate = packetLossRatio
  }

  fun updateBandwidth() {
    val now = System.currentTimeMillis()
    // Rates are recomputed at most every 5 s, and calls in between keep the old values. For
    // example, 60000 more bytes over 6 s gives 10000 bytes/s.
    if (now - lastBandwidthCalc >= 5000) {
      val timeDelta = (now - lastBandwidthCalc) / 1000.0
      if (timeDelta > 0) {
        val txDelta = txBytes - lastTxBytesSnapshot
        val rxDelta = rxBytes - lastRxBytesSnapshot

        txBandwidth = (txDelta / timeDelta).toLong()
        rxBandwidth = (rxDelta / timeDelta).toLong()

        // Snapshots advance only when a rate is computed, so the next delta covers the full
        // interval since then.
        lastTxBytesSnapshot = txBytes
        lastRxBytesSnapshot = rxBytes
        lastBandwidthCalc = now
      }
    }
  }

  fun updateDerivedValues() {
    updateConnectionDuration()
    updatePacketLossRate()
  }

  fun toMap(): Map<String, Any?> {
    // Ages are truncated to the largest whole unit, so 90000 ms shows "1m ago"; zero or the
    // initial -1 shows "Never".
    val handshakeAge = if (timeSinceHandshakeMs > 0) {
      when {
        timeSinceHandshakeMs < 60000 -> "${timeSinceHandshakeMs / 1000}s ago"
        timeSinceHandshakeMs < 3600000 -> "${timeSinceHandshakeMs / 60000}m ago"
        else -> "${timeSinceHandshakeMs / 3600000}h ago"
      }
    } else {
      "Never"
    }

    // Here packetLossRate is passed through as a ratio, while packetLoss is a truncated
    // percentage, so 0.123 becomes 12.
    return mapOf(
      "state" to state.toJsString(),
      "error" to error,
      "txBytes" to txBytes,
      "rxBytes" to rxBytes,
      "txBandwidth" to txBandwidth,
      "rxBandwidth" to rxBandwidth,
      "estimatedRtt" to estimatedRtt,
      "packetLossRate" to packetLossRate,
      "lastHandshake" to lastHandshake,
      "connectionDuration" to connectionDuration,
      "handshakeCount" to handshakeCount,
      "packetLoss" to (packetLossRatio * 100).toInt(),
      "handshakeAge" to handshakeAge
    )
  }
}
