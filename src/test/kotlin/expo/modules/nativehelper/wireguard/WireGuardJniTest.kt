/*
 * Drives the native WireGuard bindings end to end in memory. Two tunnels built from fresh keypairs
 * complete a handshake by handing each returned packet to the other side, then exchange sealed IP
 * packets. nativeDecryptPacket returns two arrays: the decrypted packet first and a packet to send
 * back second. The helpers rely on that order. Failures surface as exceptions whose message holds
 * a [WG_ERROR:n] class, and the tests match on that number; config and status serialization are
 * checked against JSON and the INI layout.
 */
package expo.modules.nativehelper.wireguard

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WireGuardJniTest {
  /**
   * Each test instance generates new keys, read from the maps by privateKey and publicKey.
   */
  private val client = WireGuardJni.nativeGenerateKeypair()
  private val server = WireGuardJni.nativeGenerateKeypair()

  /** An initiator with an endpoint, and a responder to it. */
  private fun tunnels(keepalive: Int = 0) = Pair(
    WireGuardJni.nativeCreateTunnel(client["privateKey"]!!, server["publicKey"]!!, null, "127.0.0.1:51820", keepalive),
    WireGuardJni.nativeCreateTunnel(server["privateKey"]!!, client["publicKey"]!!, null, null, 0)
  )

  /**
   * Runs the three-message exchange. The responder answers the initiation with nothing to deliver
   * and a 92-byte response. The initiator answers that with a 32-byte keepalive: a 16-byte header
   * plus a 16-byte tag over an empty payload. When the responder decrypts it, both slots come back
   * empty.
   */
  private fun handshake(initiator: Long, responder: Long) {
    val (none, response) = WireGuardJni.nativeDecryptPacket(responder, WireGuardJni.nativeInitiateHandshake(initiator)!!)
    assertEquals(0 to 92, none.size to response.size)
    val (empty, keepalive) = WireGuardJni.nativeDecryptPacket(initiator, response)
    assertEquals(0 to 32, empty.size to keepalive.size)
    assertTrue(WireGuardJni.nativeDecryptPacket(responder, keepalive).all { it.isEmpty() })
  }

  /**
   * Builds a minimal IPv4 packet. 0x45 is version 4 with a 20-byte header, and bytes 2 and 3 hold
   * the total length big-endian; for example, 300 gives 0x01 and 0x2C. All other bytes are fill.
   */
  private fun ipPacket(size: Int, fill: Byte) =
    ByteArray(size) { fill }.also { it[0] = 0x45; it[2] = (size shr 8).toByte(); it[3] = size.toByte() }

  /**
   * Returns the message of the exception that block throws, and fails the test if nothing is
   * thrown.
   */
  private fun errorOf(block: () -> Unit) = assertThrows(Exception::class.java, block).message!!

  @Test
  fun keypairAgreesWithDerivedPublicKey() {
    assertEquals(client["publicKey"], WireGuardJni.nativeDerivePublicKey(client["privateKey"]!!))
    // A malformed private key reports class 1.
    assertTrue(errorOf { WireGuardJni.nativeDerivePublicKey("short") }.contains("[WG_ERROR:1"))
  }

  @Test
  fun handshakeCarriesPacketsBothWaysAndCountsBytes() {
    val (a, b) = tunnels()
    handshake(a, b)
    val out = ipPacket(21, 1)
    val sealed = WireGuardJni.nativeEncryptPacket(a, out)
    // Worked number: the 21-byte packet is padded to 32, and the 16-byte header and 16-byte tag
    // make 64. Decrypting gives back exactly the 21 bytes, cut at the IPv4 total length.
    assertEquals(16 + 32 + 16, sealed.size)
    assertArrayEquals(out, WireGuardJni.nativeDecryptPacket(b, sealed)[0])
    val back = ipPacket(40, 2)
    // 40 bytes pad to 48 and seal to 80.
    assertArrayEquals(back, WireGuardJni.nativeDecryptPacket(a, WireGuardJni.nativeEncryptPacket(b, back))[0])
    val stats = WireGuardJni.nativeGetStats(a)
    // Handshake messages are not counted. tx is the 32-byte keepalive plus the 64-byte packet, and
    // rx is only the 80-byte packet, without the 92-byte response.
    assertEquals(32L + 64, stats["txBytes"])
    assertEquals(80L, stats["rxBytes"])
    assertTrue((stats["timeSinceHandshakeMs"] as Long) in 0..5000)
  }

  @Test
  fun badPacketsThrowTheirErrorClasses() {
    val (a, b) = tunnels()
    // Encrypting before any handshake is class 3.
    assertTrue(errorOf { WireGuardJni.nativeEncryptPacket(a, ipPacket(20, 0)) }.contains("[WG_ERROR:3"))
    handshake(a, b)
    val sealed = WireGuardJni.nativeEncryptPacket(a, ipPacket(20, 0))
    WireGuardJni.nativeDecryptPacket(b, sealed)
    // The previous decrypt accepted this packet, so decrypting it a second time is a replay, class
    // 5.
    assertTrue(errorOf { WireGuardJni.nativeDecryptPacket(b, sealed) }.contains("[WG_ERROR:5"))
    // A newly sealed packet with one ciphertext byte past the 16-byte header changed fails
    // authentication. It reports class 1, the same class as a malformed key.
    val forged = WireGuardJni.nativeEncryptPacket(a, ipPacket(20, 0)).also { it[20] = (it[20] + 1).toByte() }
    assertTrue(errorOf { WireGuardJni.nativeDecryptPacket(b, forged) }.contains("[WG_ERROR:1"))
    // Cut to 20 bytes, below the 32-byte minimum seen in the handshake, the packet is class 4.
    assertTrue(errorOf { WireGuardJni.nativeDecryptPacket(b, sealed.copyOf(20)) }.contains("[WG_ERROR:4"))
    WireGuardJni.nativeDestroyTunnel(b)
    // After destroy the handle is unknown, and the message says not found.
    assertTrue(errorOf { WireGuardJni.nativeDecryptPacket(b, sealed) }.contains("not found"))
  }

  @Test
  fun replayedInitiationThrowsTimestampClass() {
    val (a, b) = tunnels()
    val initiation = WireGuardJni.nativeInitiateHandshake(a)!!
    WireGuardJni.nativeDecryptPacket(b, initiation)
    // The responder has already taken this initiation, so feeding it again is class 2.
    assertTrue(errorOf { WireGuardJni.nativeDecryptPacket(b, initiation) }.contains("[WG_ERROR:2"))
  }

  @Test
  fun persistentKeepaliveIsDueAfterItsInterval() {
    // A one-second persistent keepalive: right after the handshake nothing is due and the update
    // returns null. After 1.1 s it returns a 32-byte keepalive, and the tunnel is not expired.
    val (a, b) = tunnels(keepalive = 1)
    handshake(a, b)
    assertNull(WireGuardJni.nativeUpdateTimers(a))
    Thread.sleep(1100)
    assertEquals(32, WireGuardJni.nativeUpdateTimers(a)!!.size)
    assertEquals(false, WireGuardJni.nativeIsExpired(a))
  }

  @Test
  fun configAndStatusSerialize() {
    val config = WireGuardConfig(
      client["privateKey"]!!, listOf("10.9.0.2/32"), 1420, listOf("1.1.1.1"), server["publicKey"]!!, "",
      "127.0.0.1:51820", 25, listOf("10.9.0.0/24", "10.8.0.0/24"), "VPN", "On"
    ).toJson()
    val parsed = WireGuardJni.nativeParseConfig(config)
    // Numbers come back as Long, so mtu compares to 1420L.
    assertEquals(1420L, parsed["mtu"])
    assertEquals(listOf("10.9.0.2/32"), parsed["address"])
    val ini = WireGuardJni.nativeSerializeConfig(config)!!
    assertTrue(ini.startsWith("[Interface]\nPrivateKey = ${client["privateKey"]}\nAddress = 10.9.0.2/32\n"))
    // AllowedIPs entries are joined with a comma and a space, in the order given.
    assertTrue(ini.contains("[Peer]\nPublicKey = ${server["publicKey"]}\nEndpoint = 127.0.0.1:51820\nAllowedIPs = 10.9.0.0/24, 10.8.0.0/24\n"))
    // Truncated JSON reports invalid config, and a well-formed config with a bad key reports class
    // 1. Serializing text that is not JSON returns null instead of throwing.
    assertTrue(errorOf { WireGuardJni.nativeParseConfig("{\"mtu\": ") }.contains("invalid config"))
    assertTrue(errorOf { WireGuardJni.nativeParseConfig("{\"publicKey\": \"x\"}") }.contains("[WG_ERROR:1"))
    assertNull(WireGuardJni.nativeSerializeConfig("not json"))
    // The state stays the integer passed in, and a null error is written as JSON null.
    val status = JSONObject(WireGuardJni.nativeSerializeStatus(3, null, 5L, "127.0.0.1:51820", 1765000000000L)!!)
    assertEquals(3, status.getInt("state"))
    assertTrue(status.isNull("error"))
    assertEquals("127.0.0.1:51820", status.getString("endpoint"))
    assertEquals(1765000000000L, status.getLong("lastHandshake"))
  }
}
