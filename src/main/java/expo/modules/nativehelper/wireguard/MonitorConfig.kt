package expo.modules.nativehelper.wireguard

import org.json.JSONArray
import org.json.JSONObject

/**
 * Session timers and traffic thresholds that the service checks about once a second.
 */
data class MonitorConfig(
  val timers: List<Timer> = emptyList(),
  val trafficMonitors: List<TrafficMonitor> = emptyList()
) {
  data class Timer(val id: String, val triggerAfterSeconds: Long, val repeat: Boolean)

  data class TrafficMonitor(val id: String, val triggerAtBytes: Long, val direction: Direction)

  enum class Direction { TX, RX, BOTH }

  fun toJson(): JSONObject = JSONObject()
    .put("timers", JSONArray(timers.map {
      JSONObject().put("id", it.id).put("triggerAfterSeconds", it.triggerAfterSeconds).put("repeat", it.repeat)
    }))
    .put("trafficMonitors", JSONArray(trafficMonitors.map {
      JSONObject().put("id", it.id).put("triggerAtBytes", it.triggerAtBytes).put("direction", it.direction.name)
    }))

  /**
   * Returns the events due now. [fired] holds, per monitor, how often it has fired in this
   * connection: a timer fires when the session reaches its threshold and, with repeat, again at
   * each multiple; a traffic monitor fires once when its bytes reach the threshold.
   */
  fun check(sessionSeconds: Long, txBytes: Long, rxBytes: Long, fired: MutableMap<String, Long>): List<MonitorEvent> {
    val events = mutableListOf<MonitorEvent>()
    for (timer in timers) {
      if (timer.triggerAfterSeconds <= 0) continue
      val reached = sessionSeconds / timer.triggerAfterSeconds
      val count = if (timer.repeat) reached else minOf(reached, 1L)
      if (count > (fired["timer:${timer.id}"] ?: 0L)) {
        fired["timer:${timer.id}"] = count
        events += MonitorEvent.TimerTriggered(timer.id, sessionSeconds, timer.triggerAfterSeconds)
      }
    }
    for (monitor in trafficMonitors) {
      val bytes = when (monitor.direction) {
        Direction.TX -> txBytes
        Direction.RX -> rxBytes
        Direction.BOTH -> txBytes + rxBytes
      }
      if (bytes >= monitor.triggerAtBytes && fired.put("traffic:${monitor.id}", 1L) == null) {
        events += MonitorEvent.TrafficTriggered(monitor.id, bytes, monitor.triggerAtBytes)
      }
    }
    return events
  }

  companion object {
    /** A missing list is empty; a malformed entry throws. */
    fun fromJson(json: JSONObject): MonitorConfig {
      fun objects(key: String) = json.optJSONArray(key)?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()
      return MonitorConfig(
        timers = objects("timers").map {
          Timer(it.getString("id"), it.getLong("triggerAfterSeconds"), it.optBoolean("repeat"))
        },
        trafficMonitors = objects("trafficMonitors").map {
          TrafficMonitor(it.getString("id"), it.getLong("triggerAtBytes"), Direction.valueOf(it.optString("direction", "BOTH").uppercase()))
        }
      )
    }
  }
}
