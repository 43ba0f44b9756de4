/*
 * Declares the native entry points used by the tunnel code, grouped into key handling, per-tunnel
 * operations and JSON conversion. The per-tunnel calls take the Long id returned by
 * nativeCreateTunnel.
 */
package expo.modules.nativehelper.wireguard

/**
 * Thin JNI wrapper around the vpnzet_jni native library.
 *
 * This object declares the native methods and loads the library.
 */
object WireGuardJni {
  /**
   * The library loads on first access to this object, so a load failure surfaces at the first
   * native call.
   */
  init {
    System.loadLibrary("vpnzet_jni")
  }

  // -- Key management --

  @JvmStatic
  external fun nativeGenerateKeypair(): Map<String, String>

  @JvmStatic
  external fun nativeDerivePublicKey(privateKey: String): String

  // -- WireGuard protocol --

  @JvmStatic
  external fun nativeCreateTunnel(
    privateKey: String,
    peerPublicKey: String,
    presharedKey: String?,
    endpoint: String?,
    keepalive: Int
  ): Long

  @JvmStatic
  external fun nativeEncryptPacket(tunnelId: Long, packet: ByteArray): ByteArray

  @JvmStatic
  external fun nativeDecryptPacket(tunnelId: Long, packet: ByteArray): Array<ByteArray>

  /**
   * Returns null when there is nothing to send; TimerManager sends a non-empty result to the peer
   * as one datagram.
   */
  @JvmStatic
  external fun nativeUpdateTimers(tunnelId: Long): ByteArray?

  @JvmStatic
  external fun nativeInitiateHandshake(tunnelId: Long): ByteArray?

  @JvmStatic
  external fun nativeDestroyTunnel(tunnelId: Long)

  @JvmStatic
  external fun nativeGetStats(tunnelId: Long): Map<String, Any?>

  /**
   * TimerManager treats true as a dead session and stops the tunnel.
   */
  @JvmStatic
  external fun nativeIsExpired(tunnelId: Long): Boolean

  // -- Serialization --

  @JvmStatic
  external fun nativeParseConfig(configJson: String): Map<String, Any?>

  @JvmStatic
  external fun nativeSerializeConfig(configJson: String): String?

  @JvmStatic
  external fun nativeSerializeStatus(
    state: Int,
    error: String?,
    connectedAt: Long,
    endpoint: String?,
    lastHandshake: Long
  ): String?
}
