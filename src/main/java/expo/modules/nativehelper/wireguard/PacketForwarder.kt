package expo.modules.nativehelper.wireguard

import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles bidirectional packet forwarding between TUN interface and UDP socket.
 *
 * Responsible for:
 * - Outgoing: TUN → Encrypt → UDP
 * - Incoming: UDP → Decrypt → TUN
 * - Handshake detection and completion
 * - Peer endpoint tracking (peer roaming support)
 * - Error handling and recovery
 */
internal class PacketForwarder(
    private val scope: CoroutineScope,
    private val config: WireGuardConfig,
    private val statusProvider: () -> WireGuardStatus,
    private val statusLock: Any,
    private val onStateChange: () -> Unit,
    private val onStop: () -> Unit
) {

    @Volatile
    var peerEndpoint: InetSocketAddress? = null

    companion object {
        private const val TAG = "PacketForwarder"
        private const val WIREGUARD_OVERHEAD = 148
        private const val NETWORK_HEADER_OVERHEAD = 100
        private const val BUFFER_OVERHEAD =
            WIREGUARD_OVERHEAD + NETWORK_HEADER_OVERHEAD  // 248 bytes total overhead
        private const val WIREGUARD_TRANSPORT_DATA_SIZE = 32

        // Round up to next power of 2
        internal fun nextPowerOfTwo(n: Int): Int {
            var v = n - 1
            for (i in 0..4) v = v or (v shr (1 shl i))
            return v + 1
        }
    }

    /**
     * Start bidirectional packet forwarding.
     * Launches two coroutines on [scope]:
     * 1. TUN → Encrypt → UDP (outgoing packets)
     * 2. UDP → Decrypt → TUN (incoming packets)
     *
     * @param vpnInterface TUN interface for packet I/O
     * @param udpSocket UDP socket for encrypted communication
     * @param tunnelId Native tunnel identifier for JNI calls
     * @param validateResources Lambda that returns error message or null if valid
     */
    fun start(
        vpnInterface: ParcelFileDescriptor,
        udpSocket: DatagramSocket,
        tunnelId: Long,
        validateResources: () -> String?
    ) {
        startOutgoingForwarding(vpnInterface, udpSocket, tunnelId)
        startIncomingForwarding(vpnInterface, udpSocket, tunnelId, validateResources)
    }

    /**
     * Bidirectional packet forwarding: TUN → Encrypt → UDP
     *
     * Packet flow:
     * 1. Read plaintext IP packet from TUN interface
     * 2. Encrypt packet via JNI
     * 3. Send encrypted WireGuard packet to UDP socket
     */
    private fun startOutgoingForwarding(
        vpnInterface: ParcelFileDescriptor,
        udpSocket: DatagramSocket,
        tunnelId: Long
    ) {
        scope.launch {
            val inputStream = FileInputStream(vpnInterface.fileDescriptor)
            // Buffer of MTU plus overhead, rounded up to a power of two
            val bufferSize = nextPowerOfTwo(config.mtu + BUFFER_OVERHEAD)
            val buffer = ByteArray(bufferSize)
            var lastException: Exception? = null

            while (true) {
                val state = synchronized(statusLock) {
                    statusProvider().state
                }
                if (!state.isActive) {
                    Log.d(TAG, "Stopping TUN→UDP forwarding, state: $state")
                    return@launch
                }

                try {
                    val length = inputStream.read(buffer)
                    if (length > 0 && synchronized(statusLock) { statusProvider().state } == ConnectionState.CONNECTED) {
                        val packet = buffer.copyOfRange(0, length)
                        try {
                            val encryptedPacket = WireGuardJni.nativeEncryptPacket(
                                tunnelId,
                                packet
                            )
                            // Send to tracked peer endpoint (supports peer roaming)
                            val endpoint = peerEndpoint
                            if (endpoint != null) {
                                if (udpSocket.isClosed) {
                                    Log.d(
                                        TAG,
                                        "Socket closed during packet send, stopping TUN→UDP forwarding"
                                    )
                                    return@launch
                                }
                                val datagram = DatagramPacket(
                                    encryptedPacket,
                                    encryptedPacket.size,
                                    endpoint
                                )
                                udpSocket.send(datagram)

                                synchronized(statusLock) {
                                    statusProvider().lastPacketTime = System.currentTimeMillis()
                                }
                            } else {
                                Log.w(TAG, "No peer endpoint tracked, dropping outgoing packet")
                            }
                        } catch (e: Exception) {
                            handleEncryptionError(e)
                        }
                    }
                } catch (e: Exception) {
                    lastException = e
                    break
                }
            }

            // Only treat as fatal if VPN was supposed to be active
            val shouldReport = synchronized(statusLock) {
                statusProvider().state.isActive
            }
            if (shouldReport) {
                Log.e(TAG, "Fatal error reading from TUN interface", lastException)
                onStop()
            }
        }
    }

    /**
     * Bidirectional packet forwarding: UDP → Decrypt → TUN
     *
     * Uses a single receive buffer of MTU plus overhead, rounded up to a power of two.
     */
    private fun startIncomingForwarding(
        vpnInterface: ParcelFileDescriptor,
        udpSocket: DatagramSocket,
        tunnelId: Long,
        validateResources: () -> String?
    ) {
        scope.launch {
            val outputStream = FileOutputStream(vpnInterface.fileDescriptor)
            // Buffer of MTU plus overhead, rounded up to a power of two
            val receiveBufferSize = nextPowerOfTwo(config.mtu + BUFFER_OVERHEAD)
            val packet = ByteArray(receiveBufferSize)

            while (true) {
                val state = synchronized(statusLock) {
                    statusProvider().state
                }
                if (!state.isActive) {
                    Log.d(TAG, "Stopping UDP→TUN forwarding, state: $state")
                    break
                }

                try {
                    val datagram = DatagramPacket(packet, receiveBufferSize)
                    udpSocket.receive(datagram)

                    val endpoint = datagram.socketAddress as InetSocketAddress

                    // Extract only the received bytes for JNI
                    val receivedPacket = datagram.data.copyOfRange(0, datagram.length)

                    // Capture receive timestamp for RTT estimation
                    val receiveTime = System.currentTimeMillis()

                    try {
                        val (decryptedPacket, responsePacket) =
                            WireGuardJni.nativeDecryptPacket(tunnelId, receivedPacket)
                        // Track peer endpoint for roaming support, once the packet is authenticated
                        peerEndpoint = endpoint

                        // Send handshake response
                        if (responsePacket.isNotEmpty()) {
                            if (udpSocket.isClosed) {
                                Log.d(
                                    TAG,
                                    "Socket closed during handshake response, stopping UDP→TUN forwarding"
                                )
                                break
                            }
                            val responseDatagram =
                                DatagramPacket(responsePacket, responsePacket.size, endpoint)
                            udpSocket.send(responseDatagram)

                            // Successful handshake occurred if we responded
                            // and defer CONNECTED state until verified
                            if (responsePacket.size == WIREGUARD_TRANSPORT_DATA_SIZE) {
                                handleHandshakeCompletion(validateResources)
                            }
                        }

                        if (decryptedPacket.isNotEmpty()) {
                            outputStream.write(decryptedPacket)
                            outputStream.flush()

                            // Update statistics and estimate RTT
                            synchronized(statusLock) {
                                val status = statusProvider()
                                status.lastPacketTime = receiveTime

                                // Estimate RTT from the time since the last ping was sent
                                if (status.lastPingSent > 0) {
                                    val rttSample = receiveTime - status.lastPingSent

                                    // Exponential moving average: 7/8 old + 1/8 new
                                    status.estimatedRtt = if (status.estimatedRtt == 0L) {
                                        rttSample  // First sample
                                    } else {
                                        rttSample / 8 + status.estimatedRtt * 7 / 8
                                    }
                                    status.lastPingSent = 0L // Reset flag
                                }
                            }
                        }
                    } catch (decryptError: Exception) {
                        handleDecryptionError(decryptError)
                        // Continue to next packet (don't crash on decrypt errors)
                        continue
                    }
                } catch (e: Exception) {
                    val shouldReport = synchronized(statusLock) {
                        statusProvider().state.isActive
                    }
                    if (shouldReport) {
                        Log.e(TAG, "Fatal error reading from UDP socket", e)
                        onStop()
                    }
                    break
                }
            }
        }
    }

    /**
     * Handle successful WireGuard handshake completion.
     * Validates resources before transitioning to CONNECTED.
     * Sets handshake timestamps and count.
     */
    private fun handleHandshakeCompletion(validateResources: () -> String?) {
        val shouldTransition = synchronized(statusLock) {
            statusProvider().state == ConnectionState.HANDSHAKING
        }
        if (shouldTransition) {
            val validationError = validateResources()
            if (validationError != null) {
                Log.e(TAG, "Resource validation failed after handshake: $validationError")
                onStop()
                return
            }

            synchronized(statusLock) {
                val status = statusProvider()
                // A stop may have come while the resources were validated
                if (status.state != ConnectionState.HANDSHAKING) return
                status.handshakeCompletedTime = System.currentTimeMillis()
                status.lastHandshake = System.currentTimeMillis()
                status.handshakeCount++
                status.setState(ConnectionState.CONNECTED)
            }
            Log.i(
                TAG,
                "WireGuard handshake complete and resources validated - now CONNECTED"
            )
            onStateChange()
        }
    }

    /**
     * Parse encryption error code and take appropriate action.
     * Error codes:
     * - 1xxx: Configuration errors - counted, stop tunnel above threshold
     * - 2xxx: Timing errors - counted, check system time
     * - 3xxx: Session errors - back to handshaking
     * - 4xxx: Format errors - skip packet
     * - 5xxx: Replay errors - log only
     * - 6xxx: Throttling - delay before retry
     * - Other: counted as error
     */
    private suspend fun handleEncryptionError(e: Exception) {
        val message = e.message ?: ""
        if (message.contains("[WG_ERROR:")) {
            val codeMatch = Regex("\\[WG_ERROR:(\\d+)\\]").find(message)
            val code = codeMatch?.groupValues?.get(1)?.toIntOrNull()

            when {
                code != null && code in 1000..1999 -> {
                    // Configuration errors (1xxx) - stop tunnel after too many
                    Log.e(TAG, "FATAL: $message")
                    synchronized(statusLock) {
                        val status = statusProvider()
                        status.encryptionErrors++
                        // After too many config errors, give up
                        if (status.encryptionErrors > config.encryptionErrorThreshold) {
                            Log.e(
                                TAG,
                                "Too many encryption errors (${status.encryptionErrors}/${config.encryptionErrorThreshold}), stopping VPN"
                            )
                            onStop()
                        }
                    }
                }
                code != null && code in 2000..2999 -> {
                    // Timing errors (2xxx) - check system time
                    Log.w(TAG, "TIMING: $message - check system time")
                    synchronized(statusLock) { statusProvider().encryptionErrors++ }
                }
                code != null && code in 3000..3999 -> {
                    // Session errors (3xxx) - mark as handshaking
                    Log.i(TAG, "SESSION: $message")
                    synchronized(statusLock) { statusProvider().setState(ConnectionState.HANDSHAKING) }
                    onStateChange()
                }
                code != null && code in 4000..4999 -> {
                    // Format errors (4xxx) - skip packet
                    Log.d(TAG, "FORMAT: $message - network corruption")
                    // Don't count as error, just drop packet
                }
                code != null && code in 5000..5999 -> {
                    // Replay errors (5xxx)
                    Log.d(TAG, "REPLAY: $message - replay protection working")
                    // Don't count as error, expected behavior
                }
                code != null && code in 6000..6999 -> {
                    // Throttling (6xxx) - delay before retry
                    Log.w(TAG, "THROTTLE: $message")
                    delay(100)
                }
                else -> {
                    // Other or unknown errors
                    Log.e(TAG, "ERROR: $message")
                    synchronized(statusLock) { statusProvider().encryptionErrors++ }
                }
            }
        } else {
            // Non-WireGuard error (likely network or system issue)
            Log.w(TAG, "Failed to encrypt/send packet, continuing", e)
            synchronized(statusLock) { statusProvider().encryptionErrors++ }
        }
    }

    /**
     * Parse decryption error code and take appropriate action.
     * Similar handling as encryption errors but for incoming packets.
     */
    private fun handleDecryptionError(e: Exception) {
        val message = e.message ?: ""
        if (message.contains("[WG_ERROR:")) {
            val codeMatch = Regex("\\[WG_ERROR:(\\d+)\\]").find(message)
            val code = codeMatch?.groupValues?.get(1)?.toIntOrNull()

            when {
                code != null && code in 1000..1999 -> {
                    // Configuration errors (1xxx) - likely wrong peer key
                    Log.e(TAG, "Decryption failed: $message")
                    synchronized(statusLock) {
                        val status = statusProvider()
                        status.decryptionErrors++
                        // After many failures, likely wrong peer key
                        if (status.decryptionErrors > 10L) {
                            Log.e(TAG, "Too many decryption failures - check peer key")
                            onStop()
                        }
                    }
                }
                code != null && code in 2000..2999 -> {
                    Log.w(TAG, "TIMING: $message - check system time")
                    synchronized(statusLock) { statusProvider().decryptionErrors++ }
                }
                code != null && code in 3000..3999 -> {
                    Log.i(TAG, "SESSION: $message")
                    synchronized(statusLock) { statusProvider().setState(ConnectionState.HANDSHAKING) }
                    onStateChange()
                }
                code != null && code in 4000..4999 -> {
                    Log.d(TAG, "FORMAT: $message - network corruption")
                }
                code != null && code in 5000..5999 -> {
                    Log.d(TAG, "REPLAY: $message - replay protection working")
                }
                code != null && code in 6000..6999 -> {
                    Log.w(TAG, "THROTTLE: $message")
                }
                else -> {
                    Log.e(TAG, "Decapsulation error: $message")
                    synchronized(statusLock) { statusProvider().decryptionErrors++ }
                }
            }
        } else {
            Log.w(TAG, "Failed to decrypt/write packet, continuing", e)
            synchronized(statusLock) { statusProvider().decryptionErrors++ }
        }
    }
}
