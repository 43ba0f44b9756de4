/*
 * Drives the module against a real server the way a JavaScript caller would. It generates a
 * keypair, connects with consent granted, writes three ICMP echo requests to the TUN and reads the
 * replies back. It then updates the monitors, reads the status, updates the notification and
 * disconnects. Each step is printed rather than asserted, and printEvents drains the host's event
 * queue between steps.
 */
package expo.modules.nativehelper

import android.app.Notification
import android.app.NotificationManager
import expo.modules.nativehelper.wireguard.WireGuardService
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The project's start: plays the Expo app's part against a real WireGuard server, calling the
 * module as JavaScript does and printing each promise's result and each event. example/run.sh
 * runs it with -Dexample.config naming the connect config; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class WireGuardExample {
  /**
   * Creating the host as a field runs the module's create step when the test instance is built.
   */
  private val host = ExpoHost()

  private fun call(name: String, vararg args: Any?): Any? {
    val promise = host.call(name, *args)
    // Idling first lets queued main-looper work run before waiting up to 35 seconds for the
    // promise.
    host.idle()
    promise.await(35)
    println("$name -> ${promise.rejection?.let { "rejected $it" } ?: promise.value}")
    return promise.value
  }

  /** Prints the events as they come, until one matches or the time is up. */
  private fun printEvents(seconds: Long = 10, until: (String, Map<String, Any?>) -> Boolean = { _, _ -> false }) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (true) {
      // The timeout shrinks toward the deadline; poll returns null once time is up, and that ends
      // the loop.
      val (name, body) = host.events.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS) ?: return
      println("  event $name $body")
      if (until(name, body)) return
    }
  }

  @Test
  fun run() {
    val keys = host.call("generateKeypair").await().value as Map<*, *>
    println("generateKeypair -> publicKey ${keys["publicKey"]} (and its private key)")

    @Suppress("UNCHECKED_CAST")
    val config = ExpoHost.fromJs(JSONObject(File(System.getProperty("example.config")!!).readText())) as Map<String, Any?>
    val connect = host.call("connect", config)
    println("connect: VPN consent asked, granted as the user would")
    // Consent is answered before deliverStartedServices, because the CONNECT Intent is only
    // started once consent is granted.
    host.answerConsent(granted = true)
    host.deliverStartedServices()
    println("connect -> ${connect.await(35).rejection?.let { "rejected $it" } ?: "resolved"}")
    printEvents(seconds = 1)

    val self = ((config["interface"] as Map<*, *>)["addresses"] as List<*>).first().toString().substringBefore('/')
    val server = firstHost(((config["peer"] as Map<*, *>)["allowedIps"] as List<*>).first().toString())
    for (seq in 1..3) {
      val sent = System.nanoTime()
      host.writeTun(echoRequest(InetAddress.getByName(self).address, InetAddress.getByName(server).address, seq))
      val reply = host.readTun()
      // Bytes 12 to 15 of the IPv4 header hold the source address. Byte 20, the first after a
      // 20-byte header, is the ICMP type, 0 for an echo reply.
      val from = InetAddress.getByAddress(reply.copyOfRange(12, 16)).hostAddress
      println("ping $server seq=$seq: ${if (reply[20].toInt() == 0) "echo reply" else "ICMP type ${reply[20]}"} from $from " +
        "in ${(System.nanoTime() - sent) / 1_000_000} ms")
    }

    // A non-repeating one-second timer and a 100-byte threshold over both directions. printEvents
    // stops at the second MonitorEvent, or after ten seconds.
    call("updateMonitorConfig", """{"timers": [{"id": "one-second", "triggerAfterSeconds": 1}],
      "trafficMonitors": [{"id": "pings", "triggerAtBytes": 100, "direction": "BOTH"}]}""")
    var monitorEvents = 0
    printEvents { name, _ -> name == "MonitorEvent" && ++monitorEvents == 2 }
    call("getStatus")

    call("updateNotification", "VPN example", "Pinged $server three times")
    val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java))
      .getNotification(WireGuardService.NOTIFICATION_ID)
    println("notification: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)} / " +
      "${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")

    call("disconnect")
    host.deliverStartedServices()
    printEvents { name, body -> name == "WireGuardStateChanged" && body["state"] == "disconnected" }
    host.destroy()
    println("OnDestroy done")
  }

  /** The server's tunnel address: the first host of the peer's first allowed network. */
  private fun firstHost(cidr: String): String {
    val address = InetAddress.getByName(cidr.substringBefore('/')).address
    if (cidr.substringAfter('/', "32") != "32") address[3]++
    return InetAddress.getByAddress(address).hostAddress!!
  }

  /** An IPv4 ICMP echo request with its checksums. */
  private fun echoRequest(from: ByteArray, to: ByteArray, seq: Int): ByteArray {
    // 44 bytes: a 20-byte IPv4 header with total length 44, identification seq, TTL 64 and
    // protocol 1, then an 8-byte ICMP header with type 8 and sequence seq, then 16 payload bytes.
    val packet = ByteBuffer.allocate(44)
      .put(byteArrayOf(0x45, 0, 0, 44, 0, seq.toByte(), 0, 0, 64, 1, 0, 0)).put(from).put(to)
      .put(byteArrayOf(8, 0, 0, 0, 0x56, 0x5a, 0, seq.toByte())).put("vpnzet example!!".toByteArray())
      .array()
    fun checksum(offset: Int, length: Int) {
      var sum = 0
      // The checksum is the ones'-complement sum of big-endian 16-bit words, with carries folded
      // back into the low 16 bits.
      for (i in offset until offset + length step 2) sum += (packet[i].toInt() and 0xff shl 8) or (packet[i + 1].toInt() and 0xff)
      while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
      // The checksum field sits at offset 10 of the IPv4 header and offset 2 of the ICMP header.
      // Both fields start at zero, so they add nothing to the sum.
      packet[offset + if (offset == 0) 10 else 2] = (sum.inv() shr 8).toByte()
      packet[offset + if (offset == 0) 11 else 3] = sum.inv().toByte()
    }
    // The IPv4 checksum covers only its 20-byte header. The ICMP checksum covers the 8-byte ICMP
    // header plus the 16-byte payload.
    checksum(0, 20)
    checksum(20, 24)
    return packet
  }
}
