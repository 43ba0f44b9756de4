package expo.modules.nativehelper

import expo.modules.nativehelper.wireguard.WireGuardJni

/**
 * X25519 keypairs for WireGuard, as base64 strings under `privateKey` and `publicKey`.
 */
object KeyGenerator {
    fun generateKeypair(): Map<String, String> = WireGuardJni.nativeGenerateKeypair()
}
