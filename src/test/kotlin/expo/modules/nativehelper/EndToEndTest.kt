/*
 * Runs the whole path under Robolectric. The module generates a keypair and connects twice through
 * the real WireGuardService, and an in-process peer built on the same JNI tunnel answers over
 * loopback UDP. A packet written to the TUN must reach the peer decrypted, and one sent by the
 * peer must come out of the TUN. Stats, a traffic monitor event, the status, the notification and
 * the disconnect are then checked in turn, ending with the native tunnel gone.
 */
package expo.modules.nativehelper

import android.app.Notification
import android.app.NotificationManager
import expo.modules.nativehelper.wireguard.WireGuardJni
import expo.modules.nativehelper.wireguard.WireGuardService
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class EndToEndTest {
  /** The in-process peer: a second tunnel in the responder role on a loopback socket. */
  private class Peer(clientPublicKey: String) {
    /**
     * The peer's own keypair. Its public key goes into the client's config, and the client's
     * public key goes into the peer's tunnel.
     */
    private val keys = WireGuardJni.nativeGenerateKeypair()
    val publicKey = keys["publicKey"]!!
    val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    /**
     * No preshared key, endpoint or keepalive: the peer learns where to reply from each incoming
     * datagram.
     */
    private val tunnel = WireGuardJni.nativeCreateTunnel(keys["privateKey"]!!, clientPublicKey, null, null, 0)
    val packets = LinkedBlockingQueue<ByteArray>()
    @Volatile var client: SocketAddress? = null

    init {
      thread(isDaemon = true) {
        val buffer = ByteArray(65536)
        while (true) {
          val datagram = DatagramPacket(buffer, buffer.size)
          try {
            socket.receive(datagram)
          } catch (e: IOException) {
            break
          }
          client = datagram.socketAddress
          // reply holds whatever the tunnel needs sent back to the sender, and packet holds any
          // decrypted IP packet. Either may be empty.
          val (packet, reply) = WireGuardJni.nativeDecryptPacket(tunnel, buffer.copyOf(datagram.length))
          // A handshake round trip as on a real network: the TUN reader blocks before CONNECTED.
          if (reply.size == 92) Thread.sleep(200)
          if (reply.isNotEmpty()) socket.send(DatagramPacket(reply, reply.size, client))
          if (packet.isNotEmpty()) packets.add(packet)
        }
      }
    }

    fun send(packet: ByteArray) {
      val sealed = WireGuardJni.nativeEncryptPacket(tunnel, packet)
      socket.send(DatagramPacket(sealed, sealed.size, client))
    }
  }

  /**
   * A minimal 20-byte IPv4 header: version 4 with header length 5, total length 20, and the given
   * protocol number (17 is UDP, 1 is ICMP).
   */
  private fun ipPacket(protocol: Byte) = ByteArray(20).also { it[0] = 0x45; it[3] = 20; it[9] = protocol }

  @Test
  fun jobsRunEndToEnd() {
    // A null prepare result makes VpnService.prepare report consent as already granted, so connect
    // needs no answerConsent here.
    ShadowVpnService.setPrepareResult(null)
    val host = ExpoHost()
    @Suppress("UNCHECKED_CAST")
    val keys = host.call("generateKeypair").await().value as Map<String, String>
    val peer = Peer(keys["publicKey"]!!)
    val config = mapOf(
      "interface" to mapOf("privateKey" to keys["privateKey"], "addresses" to listOf("10.9.0.2/32")),
      "peer" to mapOf(
        "publicKey" to peer.publicKey, "endpoint" to "127.0.0.1:${peer.socket.localPort}", "allowedIps" to listOf("10.9.0.0/24")
      )
    )
    // A second connect replaces the live tunnel and is answered by the new one.
    repeat(2) {
      val connect = host.call("connect", config)
      // Each connect's CONNECT Intent reaches the service only through deliverStartedServices.
      host.deliverStartedServices()
      assertNull(connect.await().rejection)
    }
    // The disconnecting in the middle comes from the second connect tearing down the first tunnel
    // before it starts again.
    listOf("connecting", "handshaking", "connected", "disconnecting", "connecting", "handshaking", "connected")
      .forEach { state -> host.awaitEvent("WireGuardStateChanged") { it["state"] == state } }
    // A datagram that fails to decrypt does not move the peer's endpoint.
    DatagramSocket().use { it.send(DatagramPacket(ByteArray(32), 32, peer.client)) }
    // Gives the stray datagram time to be handled before the real traffic.
    Thread.sleep(500)

    // A received-bytes monitor with threshold 1, so the first packet coming from the peer makes it
    // fire, and only once.
    host.call("updateMonitorConfig", """{"trafficMonitors": [{"id": "first", "triggerAtBytes": 1, "direction": "RX"}]}""").await()
    host.writeTun(ipPacket(17))
    assertArrayEquals(ipPacket(17), peer.packets.poll(10, TimeUnit.SECONDS))
    peer.send(ipPacket(1))
    assertArrayEquals(ipPacket(1), host.readTun())

    host.awaitEvent("WireGuardStats") { (it["rxBytes"] as Long) > 0 }
    // The event reports the rx byte count at the moment it fired, next to the threshold of 1.
    assertEquals(mapOf("type" to "traffic", "id" to "first", "value" to 64L, "threshold" to 1L), host.awaitEvent("MonitorEvent"))
    val status = host.call("getStatus").also { host.idle() }.await().value as Map<*, *>
    assertEquals(96L, status["txBytes"])

    host.call("updateNotification", "Tunnel", "Up").await()
    val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java))
      .getNotification(WireGuardService.NOTIFICATION_ID)
    assertEquals("Tunnel" to "Up", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to
      notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    // tunnelId is read by reflection before disconnecting, because release zeroes the field.
    val tunnelId = WireGuardService::class.java.getDeclaredField("tunnelId").apply { isAccessible = true }.getLong(host.service)
    host.call("disconnect").await()
    host.deliverStartedServices()
    listOf("disconnecting", "disconnected").forEach { state -> host.awaitEvent("WireGuardStateChanged") { it["state"] == state } }
    // After the disconnect, the native side no longer knows the id, so asking for its stats throws
    // with a not-found message.
    assertTrue(assertThrows(Exception::class.java) { WireGuardJni.nativeGetStats(tunnelId) }.message!!.contains("not found"))
    host.destroy()
    // Closing the peer's socket makes its receive call throw IOException, which ends the receive
    // thread.
    peer.socket.close()
  }
}
