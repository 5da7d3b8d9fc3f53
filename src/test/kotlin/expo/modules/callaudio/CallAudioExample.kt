/*
 * Walks CallAudioModule through one call and prints, for each call into it, only the Android state
 * that call changed. step() snapshots android() before and after its action and prints each key
 * whose value differs as old -> new. android() reads everything from Robolectric shadows and the
 * shared WebRTC options. The ringtone players and the CallService controller fill in as the call
 * goes on, so their keys read null until then. JS events print from the host's listener while the
 * action runs, so they appear above the name of the step that caused them.
 */
package expo.modules.callaudio

import android.app.NotificationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.PowerManager
import android.os.VibratorManager
import com.oney.WebRTCModule.WebRTCModuleOptions
import expo.modules.kotlin.ModuleHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

// One call's life, as an Expo app drives the module: Robolectric plays the phone, ModuleHost plays
// Expo's runtime and the JS side. Each step prints what it changed on the Android side.
// Run: mvn -q test -Dtest=CallAudioExample
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReleasedToneGenerator::class])
class CallAudioExample {
  /**
   * The Robolectric application doubles as the module's context, so the module and the snapshots
   * see the same system services.
   */
  private val app = RuntimeEnvironment.getApplication()
  private val audio = app.getSystemService(AudioManager::class.java)!!
  /**
   * Every MediaPlayer Robolectric creates, in order; the last one is read as the ringtone.
   */
  private val players = mutableListOf<MediaPlayer>()
  /**
   * Null until the startCall step builds the service, so the notification key reads null before
   * that step.
   */
  private var service: org.robolectric.android.controller.ServiceController<CallService>? = null

  /**
   * Names for the device types this run uses; any other type prints as null.
   */
  private val names = mapOf(
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE to "earpiece",
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER to "speaker",
    AudioDeviceInfo.TYPE_WIRED_HEADSET to "wired headset",
  )

  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  /**
   * Each value is a String, Boolean or null, so step() can compare two snapshots with plain
   * equality.
   */
  private fun android(): Map<String, Any?> {
    // Focus counts as held when a request was made and it is not the very object last abandoned;
    // with no request at all it reads false.
    val focus = shadowOf(audio).lastAudioFocusRequest?.audioFocusRequest
    val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("calls")
    val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
    val notification = service?.let { shadowOf(it.get()).lastForegroundNotification }
    // The mode list is indexed by AudioManager's constants, 0 for normal up to 3 for in
    // communication, so MODE_IN_COMMUNICATION prints "in communication".
    return mapOf(
      "audio focus" to (focus != null && focus !== shadowOf(audio).lastAbandonedAudioFocusRequest),
      "audio mode" to listOf("normal", "ringtone", "in call", "in communication")[audio.mode],
      "communication device" to audio.communicationDevice?.let { names[it.type] },
      "proximity lock held" to ShadowPowerManager.getLatestWakeLock()?.isHeld,
      "calls channel" to channel?.let { "${it.name}, importance ${it.importance}, sound ${it.sound}" },
      "vibrating" to (vibrator.isVibrating && !vibrator.isCancelled),
      "ringtone playing" to players.lastOrNull()?.let { shadowOf(it).state == ShadowMediaPlayer.State.STARTED },
      "tones played / generators released" to "${ShadowToneGenerator.getPlayedTones().size} / ${ReleasedToneGenerator.released}",
      "CallService notification" to notification?.let {
        "${it.extras.getString("android.title")}: ${it.extras.getString("android.text")}, since ${it.`when`}, " +
          "foreground type ${service!!.get().foregroundServiceType}"
      },
      "WebRTC media projection" to WebRTCModuleOptions.getInstance().enableMediaProjectionService,
    )
  }

  /**
   * android() returns the same keys every time, so comparing key by key covers all of them; a mode
   * going from 0 to 3 prints "audio mode: normal -> in communication".
   */
  private fun step(what: String, action: () -> Unit) {
    val before = android()
    action()
    val after = android()
    println(what)
    after.filter { (key, value) -> before[key] != value }.forEach { (key, value) -> println("    $key: ${before[key]} -> $value") }
  }

  @Test
  fun oneCall() {
    // The phone: an earpiece and a speaker, a proximity sensor, a ringer at volume, a default ringtone.
    shadowOf(audio).setAvailableCommunicationDevices(
      listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)),
    )
    // Without the proximity wake-lock level marked supported, nearEar takes no lock (the module
    // test checks this) and the lock key stays null.
    shadowOf(app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    // Puts the ring stream at 5, so the ringer is not at zero.
    audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    // Robolectric's MediaPlayer only plays data sources it has media info for: here the default
    // ringtone URI, 30 000 ms long with no preparation delay.
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
      ShadowMediaPlayer.MediaInfo(30_000, 0),
    )
    // Collects each new player, so the snapshot reads the newest one.
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }

    // Expo creates the module with the app's context; JS listens to its events.
    val js = ModuleHost(app, CallAudioModule()) { name, body -> println("    JS hears $name $body") }

    step("callChannel(\"Calls\")") { js.call("callChannel", "Calls") }
    step("startRinging()") { js.call("startRinging") }
    step("stopRinging()") { js.call("stopRinging") }
    // The start time goes in as a Double, the type every JS number has.
    step("startCall(\"Alice\", \"Voice call\", false, 1700000000000)") {
      js.call("startCall", "Alice", "Voice call", false, 1_700_000_000_000.0)
      // Android starts the service from the intent that the module sent.
      service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }
    // route(false) asks for no speaker; the module test expects the earpiece in this case.
    step("route(false)") { js.call("route", false) }
    step("nearEar(true)") { js.call("nearEar", true) }
    // The headset joins both the available communication devices and the output devices, as the
    // module test's plug() does.
    step("(a wired headset is plugged in)") {
      val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
      shadowOf(audio).addAvailableCommunicationDevice(headset, false)
      shadowOf(audio).addOutputDevice(headset, true)
    }
    step("route(true)") { js.call("route", true) }
    // allowScreenShare acts on the process-wide WebRTC options singleton, which the snapshot reads
    // directly.
    step("allowScreenShare()") { js.call("allowScreenShare") }
    step("startRingback()") { js.call("startRingback") }
    // release comes before stopCall, so the audio is let go while the service still holds its
    // notification.
    step("release()") { js.call("release") }
    // Robolectric only records the stop request; the service is destroyed here when the module
    // made one.
    step("stopCall()") {
      js.call("stopCall")
      // Android stops the service that the module asked to stop.
      if (shadowOf(app).nextStoppedService != null) service!!.destroy()
    }
    // destroy runs the module's OnDestroy through the host, after the call was already released
    // and stopped.
    step("(the module is destroyed)") { js.destroy() }
  }
}
