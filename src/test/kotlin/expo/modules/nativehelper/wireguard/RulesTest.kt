/*
 * Unit-checks the tunnel's Kotlin rules: which ConnectionState moves are allowed, that a
 * TimerManager loop stops once its scope's Job is cancelled, how WireGuardStatus turns byte counts
 * and timings into bandwidth and display values, and when MonitorConfig.check raises timer and
 * traffic events. Each test builds its own objects. Only the monitor test carries state between
 * calls, by passing one fired map through successive checks.
 */
package expo.modules.nativehelper.wireguard

import expo.modules.nativehelper.wireguard.ConnectionState.CONNECTED
import expo.modules.nativehelper.wireguard.ConnectionState.CONNECTING
import expo.modules.nativehelper.wireguard.ConnectionState.DISCONNECTED
import expo.modules.nativehelper.wireguard.ConnectionState.DISCONNECTING
import expo.modules.nativehelper.wireguard.ConnectionState.ERROR
import expo.modules.nativehelper.wireguard.ConnectionState.HANDSHAKING
import expo.modules.nativehelper.wireguard.ConnectionState.IDLE
import expo.modules.nativehelper.wireguard.MonitorConfig.Direction
import java.net.DatagramSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
  @Test
  fun stateTransitionsAreAcceptedOrRefused() {
    // CONNECTED to CONNECTED is listed as valid, so a repeated state is accepted.
    listOf(
      IDLE to CONNECTING, CONNECTING to HANDSHAKING, HANDSHAKING to CONNECTED, CONNECTED to HANDSHAKING,
      CONNECTED to DISCONNECTING, HANDSHAKING to ERROR, DISCONNECTING to DISCONNECTED, ERROR to DISCONNECTED,
      ERROR to CONNECTING, DISCONNECTED to CONNECTING, CONNECTED to CONNECTED
    ).forEach { (from, to) -> assertTrue("$from -> $to", ConnectionState.isValidTransition(from, to)) }
    // Skipping HANDSHAKING (CONNECTING or IDLE straight to CONNECTED) is refused.
    listOf(
      IDLE to CONNECTED, CONNECTING to CONNECTED, DISCONNECTED to HANDSHAKING, DISCONNECTING to CONNECTING,
      IDLE to DISCONNECTING, DISCONNECTED to ERROR
    ).forEach { (from, to) -> assertFalse("$from -> $to", ConnectionState.isValidTransition(from, to)) }
    // A fresh status starts in IDLE, so setState(CONNECTED) is an invalid move. It must return
    // false and leave the state unchanged.
    val status = WireGuardStatus()
    assertFalse(status.setState(CONNECTED))
    assertEquals(IDLE, status.state)
  }

  @Test
  fun timerLoopEndsWithItsScope() = runBlocking {
    val job = Job()
    val config = WireGuardConfig("", emptyList(), 1420, emptyList(), "", "", "", 25, emptyList(), "", "")
    TimerManager(CoroutineScope(Dispatchers.Default + job), config, { WireGuardStatus(state = CONNECTED) }, Any(), {}, {})
      .start(DatagramSocket(), 0, { null }, { null })
    delay(100)
    // Cancelling the parent Job lets join finish only once every child coroutine has ended. If the
    // loop ignores cancellation, withTimeout fails the test after 2 s.
    job.cancel()
    withTimeout(2000) { job.join() }
  }

  @Test
  fun statusComputesBandwidthAndMap() {
    // 119,999 ms, just under two minutes, shows as "1m ago", so the age is cut to whole minutes. A
    // loss ratio of 0.256 shows as 25, so the percentage is truncated rather than rounded to 26.
    val status = WireGuardStatus(state = CONNECTED, txBytes = 1_000_000, timeSinceHandshakeMs = 119_999, packetLossRatio = 0.256f)
    // Worked number: 1,000,000 tx bytes over 5,000 ms give 200,000 bytes per second. The range
    // allows for the milliseconds that pass before updateBandwidth reads the clock, and these can
    // only lower the rate.
    status.lastBandwidthCalc = System.currentTimeMillis() - 5000
    status.updateBandwidth()
    assertTrue(status.txBandwidth in 190_000L..200_000L)
    // No rx bytes are given, so the rx rate stays 0.
    assertEquals(0L, status.rxBandwidth)
    val map = status.toMap()
    assertEquals("connected", map["state"])
    assertEquals("1m ago", map["handshakeAge"])
    assertEquals(25, map["packetLoss"])
  }

  @Test
  fun monitorsFireAtTheirThresholds() {
    val config = MonitorConfig(
      listOf(MonitorConfig.Timer("every2", 2, repeat = true), MonitorConfig.Timer("once", 1, repeat = false)),
      listOf(MonitorConfig.TrafficMonitor("rx", 100, Direction.RX), MonitorConfig.TrafficMonitor("both", 150, Direction.BOTH))
    )
    // fired is shared by every check call below. It is the state that keeps the traffic monitors
    // from firing again at 500 bytes.
    val fired = mutableMapOf<String, Long>()
    // At second 0 nothing fires, so a repeating timer does not count 0 as a multiple of its
    // interval.
    assertEquals(emptyList<MonitorEvent>(), config.check(0, 0, 0, fired))
    // At second 1 the one-shot timer fires, and "both" sums 60 and 90 to reach exactly 150. "rx"
    // sees only the third argument, 90, which is short of its 100.
    assertEquals(
      listOf(MonitorEvent.TimerTriggered("once", 1, 1), MonitorEvent.TrafficTriggered("both", 150, 150)),
      config.check(1, 60, 90, fired)
    )
    // At second 2 the repeating timer fires and rx reaches 100. "both" does not fire again,
    // although 160 is past its threshold.
    assertEquals(
      listOf(MonitorEvent.TimerTriggered("every2", 2, 2), MonitorEvent.TrafficTriggered("rx", 100, 100)),
      config.check(2, 60, 100, fired)
    )
    // At second 3 nothing fires: the one-shot timer is spent, 3 is not a multiple of 2, and both
    // traffic monitors have already fired.
    assertEquals(emptyList<MonitorEvent>(), config.check(3, 500, 500, fired))
    // At second 4 the repeating timer fires again, carrying the elapsed 4 and its interval 2.
    assertEquals(listOf(MonitorEvent.TimerTriggered("every2", 4, 2)), config.check(4, 500, 500, fired))
  }
}
