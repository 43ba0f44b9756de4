/*
 * Checks the module's JavaScript-facing behaviour without running a tunnel: config validation,
 * denied and granted VPN consent, the JSON carried by the CONNECT Intent, malformed monitor JSON,
 * and getStatus with no bound service. No test delivers the started Intent to the service, so the
 * short key strings never reach the native code.
 */
package expo.modules.nativehelper

import expo.modules.nativehelper.wireguard.MonitorConfig
import expo.modules.nativehelper.wireguard.WireGuardConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class WireGuardModuleTest {
  private val config = mapOf(
    "interface" to mapOf("privateKey" to "a", "addresses" to listOf("10.9.0.2/32")),
    "peer" to mapOf("publicKey" to "b", "endpoint" to "127.0.0.1:51820", "allowedIps" to listOf("10.9.0.0/24")),
    "monitors" to mapOf("trafficMonitors" to listOf(mapOf("id" to "quota", "triggerAtBytes" to 100, "direction" to "RX")))
  )

  @Test
  fun connectWithoutPeerRejectsInvalidConfig() {
    ShadowVpnService.setPrepareResult(null)
    // Removing the whole peer section must reject the connect with INVALID_CONFIG.
    val promise = ExpoHost().call("connect", config - "peer").await()
    assertEquals("INVALID_CONFIG", promise.rejection)
  }

  @Test
  fun deniedConsentRejectsPermissionDenied() {
    val host = ExpoHost()
    val promise = host.call("connect", config)
    host.answerConsent(granted = false)
    assertEquals("PERMISSION_DENIED", promise.await().rejection)
  }

  @Test
  fun grantedConsentStartsTheServiceWithTheConfig() {
    val host = ExpoHost()
    host.call("connect", config)
    host.answerConsent(granted = true)
    val intent = shadowOf(host.app).allStartedServices.last()
    assertEquals("com.calrodor.vpnzet.wireguard.CONNECT", intent.action)
    // The Intent's config parses back with the module's defaults filled in: mtu 1420 and keepalive
    // 25 are not in the input map.
    val sent = WireGuardConfig.fromJson(intent.getStringExtra("config")!!)
    assertEquals(listOf("10.9.0.2/32"), sent.address)
    assertEquals(1420, sent.mtu)
    assertEquals(25, sent.persistentKeepalive)
    assertEquals(listOf(MonitorConfig.TrafficMonitor("quota", 100, MonitorConfig.Direction.RX)), sent.monitorConfig?.trafficMonitors)
  }

  @Test
  fun badMonitorJsonRejectsConfigError() {
    // The truncated JSON cannot be parsed, and the module rejects it as CONFIG_ERROR.
    assertEquals("CONFIG_ERROR", ExpoHost().call("updateMonitorConfig", "{timers: [").await().rejection)
  }

  @Test
  fun getStatusWithoutServiceResolvesEmptyMap() {
    val host = ExpoHost(bindService = false)
    val promise = host.call("getStatus")
    // The promise settles only after the main looper has been advanced by eight seconds.
    ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS)
    assertEquals(emptyMap<String, Any>(), promise.await().value)
  }
}
