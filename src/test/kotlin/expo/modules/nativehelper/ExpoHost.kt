package expo.modules.nativehelper

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.nativehelper.tun.ShadowTunBuilder
import expo.modules.nativehelper.wireguard.WireGuardService
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Expo app's part for the tests and the example: creates the module class that
 * expo-module.config.json names, runs its definition on the Robolectric application with the real
 * WireGuardService bound, and records the events it sends.
 */
class ExpoHost(bindService: Boolean = true) {
  val app = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val service: WireGuardService = Robolectric.buildService(WireGuardService::class.java).create().get()
  val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()
  private val module: Module
  private val definition by lazy { module.definition() }

  init {
    val name = JSONObject(File("expo-module.config.json").readText())
      .getJSONObject("android").getJSONArray("modules").getString(0)
    module = Class.forName(name).getDeclaredConstructor().newInstance() as Module
    module.appContext = AppContext(app, activity) { event, body -> events.add(event to body) }
    if (bindService) {
      val intent = Intent(app, WireGuardService::class.java)
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, ComponentName(app, WireGuardService::class.java), service.onBind(intent)
      )
    }
    definition.create()
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun call(name: String, vararg args: Any?): RecordingPromise =
    RecordingPromise().also { definition.call(name, args.toList(), it) }

  /** Answers the VPN consent dialog that the module opened, as the user would. */
  fun answerConsent(granted: Boolean) {
    val request = shadowOf(activity).nextStartedActivityForResult
    val result = if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED
    definition.activityResult(activity, OnActivityResultPayload(request.requestCode, result, null))
  }

  /** Hands the Intents that the module started to the service, as Android does. */
  fun deliverStartedServices() {
    while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: return, 0, 1)
  }

  /** Waits for the next event of that name, skipping others. */
  fun awaitEvent(name: String, seconds: Long = 10, match: (Map<String, Any?>) -> Boolean = { true }): Map<String, Any?> {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (true) {
      val (event, body) = events.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
        ?: throw AssertionError("no $name event")
      if (event == name && match(body)) return body
    }
  }

  /** Puts an IP packet on the TUN's network side, as an app on the phone would send it. */
  fun writeTun(packet: ByteArray) {
    ShadowTunBuilder.networkSide.write(ByteBuffer.wrap(packet))
  }

  /** The next IP packet that the service wrote to the TUN. */
  fun readTun(seconds: Long = 10): ByteArray {
    val tun = ShadowTunBuilder.networkSide.apply { configureBlocking(false) }
    val buffer = ByteBuffer.allocate(65536)
    repeat((seconds * 20).toInt()) {
      if (tun.receive(buffer) != null) return buffer.array().copyOf(buffer.position())
      Thread.sleep(50)
    }
    throw AssertionError("no packet came out of the TUN")
  }

  /** A host runs OnDestroy off the main thread, which keeps running the work that it waits for. */
  fun destroy() {
    val destroying = thread { definition.destroy() }
    while (destroying.isAlive) {
      idle()
      destroying.join(10)
    }
  }

  companion object {
    /** JSON as the JavaScript bridge passes it: objects as maps and arrays as lists. */
    fun fromJs(value: Any?): Any? = when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { fromJs(value.get(it)) }
      is JSONArray -> List(value.length()) { fromJs(value.get(it)) }
      else -> value
    }
  }
}

class RecordingPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var rejection: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    rejection = code
    settled.countDown()
  }

  fun await(seconds: Long = 10) = apply {
    if (!settled.await(seconds, TimeUnit.SECONDS)) throw AssertionError("promise not settled")
  }
}
