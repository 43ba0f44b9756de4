package expo.modules.nativehelper.wireguard

/**
 * The tunnel's lifecycle as the JavaScript side sees it.
 */
enum class ConnectionState {
  IDLE,
  CONNECTING,
  HANDSHAKING,
  CONNECTED,
  DISCONNECTING,
  DISCONNECTED,
  ERROR;

  /** CONNECTING, HANDSHAKING and CONNECTED keep the tunnel's loops running. */
  val isActive: Boolean
    get() = this == CONNECTING || this == HANDSHAKING || this == CONNECTED

  fun toJsString(): String = name.lowercase()

  companion object {
    /**
     * A state to itself is always valid. CONNECTED and HANDSHAKING go both ways (a session error
     * drops back, a new handshake returns), any active state may fail or be taken down, and IDLE,
     * DISCONNECTED and ERROR may start a new connection.
     */
    fun isValidTransition(from: ConnectionState, to: ConnectionState): Boolean = when {
      from == to -> true
      from.isActive && (to == ERROR || to == DISCONNECTING) -> true
      else -> when (from) {
        IDLE, DISCONNECTED -> to == CONNECTING
        CONNECTING -> to == HANDSHAKING
        HANDSHAKING -> to == CONNECTED
        CONNECTED -> to == HANDSHAKING
        DISCONNECTING -> to == DISCONNECTED
        ERROR -> to == CONNECTING || to == DISCONNECTING || to == DISCONNECTED
      }
    }
  }
}
