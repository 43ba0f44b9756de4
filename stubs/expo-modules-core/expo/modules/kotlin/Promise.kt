// Stand-in for the Expo modules runtime (expo-modules-core), which only a React Native app can
// host: just the members that WireGuardModule uses and that a host needs to drive it.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** The JavaScript promise of one AsyncFunction call. */
interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}

/** What the host hands a module: its contexts, and where the module's events go. */
class AppContext(
    val reactContext: Context?,
    val currentActivity: Activity?,
    val onEvent: (name: String, body: Map<String, Any?>) -> Unit
)
