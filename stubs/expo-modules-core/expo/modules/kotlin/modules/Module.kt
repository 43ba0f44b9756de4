// Stand-in for the Expo modules runtime (expo-modules-core), which only a React Native app can
// host: a module's definition DSL, and the calls a host makes to run what a module defines.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
    /** Set by the host before it runs the definition. */
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** A built definition; the host drives the module through it. */
class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    private val onCreate: List<() -> Unit>,
    private val onDestroy: List<() -> Unit>,
    private val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
    private val functions: Map<String, (List<Any?>, Promise) -> Unit>
) {
    fun create() = onCreate.forEach { it() }

    fun destroy() = onDestroy.forEach { it() }

    fun activityResult(activity: Activity, payload: OnActivityResultPayload) = onActivityResult.forEach { it(activity, payload) }

    /** Calls the AsyncFunction [name] with the JavaScript arguments, without the promise. */
    fun call(name: String, args: List<Any?>, promise: Promise) {
        val function = functions[name] ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "No function $name", null)
        function(args, promise)
    }
}

class ModuleDefinitionBuilder {
    private var name = ""
    private val events = mutableListOf<String>()
    private val onCreate = mutableListOf<() -> Unit>()
    private val onDestroy = mutableListOf<() -> Unit>()
    private val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
    private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun OnCreate(body: () -> Unit) {
        onCreate += body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy += body
    }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
        onActivityResult += body
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        functions[name] = { _, promise -> body(promise) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as P0, promise) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, promise) }
    }

    fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, onActivityResult, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
