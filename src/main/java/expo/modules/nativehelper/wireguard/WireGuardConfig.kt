/*
 * Holds one tunnel's settings and turns them into a JSON string and back. toJson and fromJson use
 * the same keys, so a config survives the round trip. The monitor settings are nested under
 * `monitors` through MonitorConfig's own JSON methods.
 */
package expo.modules.nativehelper.wireguard

import org.json.JSONArray
import org.json.JSONObject

/**
 * One tunnel's settings, handed from the module to the service as the Intent's `config` JSON.
 */
data class WireGuardConfig(
  val privateKey: String,
  val address: List<String>,
  val mtu: Int,
  val dns: List<String>,
  val publicKey: String,
  val presharedKey: String,
  val endpoint: String,
  val persistentKeepalive: Int,
  val allowedIps: List<String>,
  val notificationTitle: String,
  val notificationDescription: String,
  val monitorConfig: MonitorConfig? = null,
  val encryptionErrorThreshold: Int = 10
) {
  /**
   * When monitorConfig is null, org.json's put with a null value leaves out the `monitors` key,
   * and fromJson reads that back as null.
   */
  fun toJson(): String = JSONObject()
    .put("privateKey", privateKey)
    .put("address", JSONArray(address))
    .put("mtu", mtu)
    .put("dns", JSONArray(dns))
    .put("publicKey", publicKey)
    .put("presharedKey", presharedKey)
    .put("endpoint", endpoint)
    .put("persistentKeepalive", persistentKeepalive)
    .put("allowedIps", JSONArray(allowedIps))
    .put("notificationTitle", notificationTitle)
    .put("notificationDescription", notificationDescription)
    .put("monitors", monitorConfig?.toJson())
    .put("encryptionErrorThreshold", encryptionErrorThreshold)
    .toString()

  companion object {
    fun fromJson(json: String): WireGuardConfig {
      val o = JSONObject(json)
      // Each array element is read with getString, and a missing array throws JSONException like
      // the getString and getInt calls below.
      fun strings(key: String) = o.getJSONArray(key).let { array -> List(array.length()) { array.getString(it) } }
      // All keys except `monitors` and `encryptionErrorThreshold` are required. A missing
      // threshold falls back to 10, the same default as the constructor's.
      return WireGuardConfig(
        privateKey = o.getString("privateKey"),
        address = strings("address"),
        mtu = o.getInt("mtu"),
        dns = strings("dns"),
        publicKey = o.getString("publicKey"),
        presharedKey = o.getString("presharedKey"),
        endpoint = o.getString("endpoint"),
        persistentKeepalive = o.getInt("persistentKeepalive"),
        allowedIps = strings("allowedIps"),
        notificationTitle = o.getString("notificationTitle"),
        notificationDescription = o.getString("notificationDescription"),
        monitorConfig = o.optJSONObject("monitors")?.let { MonitorConfig.fromJson(it) },
        encryptionErrorThreshold = o.optInt("encryptionErrorThreshold", 10)
      )
    }
  }
}
