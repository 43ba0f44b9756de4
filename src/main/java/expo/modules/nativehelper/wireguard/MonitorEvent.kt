package expo.modules.nativehelper.wireguard

/**
 * A crossed monitor threshold, sent to JavaScript as a MonitorEvent.
 */
sealed class MonitorEvent {
  data class TimerTriggered(val id: String, val sessionSeconds: Long, val triggerAfterSeconds: Long) : MonitorEvent()

  data class TrafficTriggered(val id: String, val currentBytes: Long, val threshold: Long) : MonitorEvent()
}
