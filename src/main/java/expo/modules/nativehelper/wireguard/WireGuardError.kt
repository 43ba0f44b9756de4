package expo.modules.nativehelper.wireguard

/**
 * Errors that end a tunnel; the message becomes the ERROR state's error.
 */
sealed class WireGuardError(message: String) : Exception(message) {
  class ConnectionExpired : WireGuardError("Connection expired: handshakes went unanswered")
}
