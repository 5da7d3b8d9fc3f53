package expo.modules.callaudio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import com.oney.WebRTCModule.WebRTCModuleOptions

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Call audio on Android: audio focus, routing to speaker, earpiece or headset,
// the near-ear screen lock, the ringtone and ringback, and the ongoing-call
// service. Driven from JS.
class CallAudioModule : Module() {
  companion object {
    private const val CALLS = "calls"

    // Cap the screen-off lock so a missed hang-up can't pin the proximity screen
    // off indefinitely. Four hours.
    private const val MAX_CALL_MS = 4 * 60 * 60 * 1000L

    /**
     * Matched against AudioDeviceInfo.type; list order is preference order in route().
     */
    private val SPEAKER = listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    private val EARPIECE = listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
    private val HEADSETS = listOf(
      AudioDeviceInfo.TYPE_WIRED_HEADSET,
      AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
      AudioDeviceInfo.TYPE_USB_HEADSET,
      AudioDeviceInfo.TYPE_BLE_HEADSET,
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    )
    private val BUZZ = longArrayOf(0, 800, 1200)
  }

  private val context get() = appContext.reactContext ?: throw IllegalArgumentException("No app context")
  private val audio get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  private val vibrator: Vibrator
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

  // Screen-off lock held while the phone sits at the ear. Null when the device
  // has no proximity sensor, or when it's not near-ear.
  private var screenOffLock: PowerManager.WakeLock? = null
  private var ringtone: Ringtone? = null
  private var ringback: ToneGenerator? = null

  private var focus: AudioFocusRequest? = null
  private var inCall = false
  private var speaker = false
  private var buzzing = false
  // Registering the device callback first reports the devices already connected as added.
  private var initialReport = false

  // A headset plugged in mid-call takes the audio and turns the speaker off,
  // telling JS if it was on; a headset unplugged re-routes to the user's choice.
  private val devices = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
      if (!inCall) return
      // Those were there when the call began: no plug-in, so the user's choice stands.
      if (initialReport) { initialReport = false; return }
      if (added.any { HEADSETS.contains(it.type) }) {
        // Read the choice before route() overwrites it, so JS hears of the change only when the
        // speaker really was on.
        val wanted = speaker
        // With the speaker off, route() picks a headset first, so the new headset takes the audio.
        route(false)
        if (wanted) sendEvent("onRoute", mapOf("speaker" to false))
      }
    }
    override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
      if (!inCall) return
      if (removed.any { HEADSETS.contains(it.type) }) {
        // The speaker flag was cleared when the headset came in, so this falls back to the
        // earpiece unless JS has turned the speaker on since.
        route(speaker)
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("CallAudio")

    // JS reacts to routing it can't see: a headset plugged in mid-call turns
    // the speaker off.
    Events("onRoute")

    Function("route") { speaker: Boolean ->
      route(speaker)
    }

    // Let the audio go: ringback, focus, route and lock all let go together.
    // Safe to call when nothing was taken.
    Function("release") {
      release()
    }

    // Proximity: turn the screen off while the phone is at the ear.
    Function("nearEar") { near: Boolean ->
      nearEar(near)
    }

    // Create the high-importance "calls" channel, with ringtone and vibration,
    // if it doesn't exist yet.
    Function("callChannel") { name: String ->
      callChannel(name)
    }

    // The ongoing-call notification, posted by a foreground service.
    Function("startCall") { title: String, text: String, video: Boolean, since: Double ->
      startCall(title, text, video, since.toLong())
    }

    Function("stopCall") {
      stopCall()
    }

    // Let a screen share run through WebRTC's media-projection service.
    Function("allowScreenShare") {
      WebRTCModuleOptions.getInstance().enableMediaProjectionService = true
    }

    // Incoming: the ringtone and vibration, gated by the ringer mode.
    Function("startRinging") {
      startRinging()
    }

    Function("stopRinging") {
      stopRinging()
    }

    // Outgoing: the ringback, a synthesized tone.
    Function("startRingback") {
      startRingback()
    }

    Function("stopRingback") {
      stopRingback()
    }

    OnDestroy {
      // Ringing is stopped even outside a call, since it starts before route() is ever called.
      stopRinging()
      // Let go of the audio if a call still holds it.
      if (inCall) release()
      stopCall() // JS normally ends the call first; this covers a died-in-call module
    }
  }

  // Foreground call service showing the call's title and text; `since` is when
  // the call started.
  private fun startCall(title: String, text: String, video: Boolean, since: Long) {
    val intent = Intent(context, CallService::class.java)
      .putExtra("title", title)
      .putExtra("text", text)
      .putExtra("video", video)
      .putExtra("since", since)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    } catch (_: Exception) {
      // A service start can be refused - the call continues without the notice.
    }
  }

  private fun stopCall() {
    try {
      context.stopService(Intent(context, CallService::class.java))
    } catch (_: Exception) {}
  }

  private fun route(speaker: Boolean) {
    val am = audio
    this.speaker = speaker
    // Only the first route() of a call takes focus and registers the callback; later calls only
    // re-route, so the callback is never registered twice.
    if (!inCall) {
      inCall = true
      takeFocus(am)
      initialReport = true
      am.registerAudioDeviceCallback(devices, null) // follow headset (un)plugs mid-call
    }
    am.mode = AudioManager.MODE_IN_COMMUNICATION
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val available = am.availableCommunicationDevices
      val want = if (speaker) SPEAKER else (HEADSETS + EARPIECE)
      // The first type in `want` order that is available wins, so headsets beat the earpiece in
      // the order listed. If none is present, routing is left to the system.
      val target = want.firstNotNullOfOrNull { type -> available.firstOrNull { it.type == type } }
      if (target != null) am.setCommunicationDevice(target) else am.clearCommunicationDevice()
    } else {
      @Suppress("DEPRECATION")
      am.setSpeakerphoneOn(speaker)
    }
  }

  private fun release() {
    stopRingback()
    nearEar(false)
    val am = audio
    // Unregister only what route() registered. The rest still resets when no call was active.
    if (inCall) {
      inCall = false
      am.unregisterAudioDeviceCallback(devices)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      am.clearCommunicationDevice()
    }
    // Run on every version so a speakerphone flag set before S doesn't outlive the call.
    @Suppress("DEPRECATION")
    am.setSpeakerphoneOn(false)
    am.mode = AudioManager.MODE_NORMAL
    dropFocus(am)
  }

  private fun takeFocus(am: AudioManager) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        ).build()
      am.requestAudioFocus(req)
      focus = req
    } else {
      @Suppress("DEPRECATION")
      am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    }
  }

  private fun dropFocus(am: AudioManager) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focus?.let { am.abandonAudioFocusRequest(it) }
      focus = null
    } else {
      @Suppress("DEPRECATION")
      am.abandonAudioFocus(null)
    }
  }

  private fun nearEar(on: Boolean) {
    if (on) {
      // Already held: keep the one lock rather than stacking a second.
      if (screenOffLock?.isHeld == true) return
      val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
      val lock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "pomegranate:call")
      // Not reference-counted, so the single release() in the off branch drops it however often it
      // was acquired.
      lock.setReferenceCounted(false)
      // Times out after 4 * 60 * 60 * 1000 = 14,400,000 ms even without a release.
      lock.acquire(MAX_CALL_MS)
      screenOffLock = lock
    } else {
      // Keeps the screen off until the proximity sensor clears, so it doesn't light against the
      // face.
      screenOffLock?.let { if (it.isHeld) it.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY) }
      screenOffLock = null
    }
  }

  private fun callChannel(name: String) {
    // Notification channels exist from SDK 26 on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // An existing channel is kept as it is, so a different name or settings passed later never
    // reach it.
    if (nm.getNotificationChannel(CALLS) != null) return
    val channel = NotificationChannel(CALLS, name, NotificationManager.IMPORTANCE_HIGH)
    channel.setSound(
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build(),
    )
    channel.enableVibration(true)
    // BUZZ: no delay, 800 ms on, 1200 ms off.
    channel.vibrationPattern = BUZZ
    // Show full content on the lock screen.
    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    nm.createNotificationChannel(channel)
  }

  private fun startRinging() {
    // Stop any earlier ring first, so a repeated start never leaves a ringtone or vibration
    // playing unreferenced.
    stopRinging()
    val mode = audio.ringerMode
    // Vibrate for both normal and vibrate modes - silent (0) stays quiet.
    if (mode != AudioManager.RINGER_MODE_SILENT) {
      buzzing = true
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Repeat index 0 loops the whole pattern until cancel().
        vibrator.vibrate(VibrationEffect.createWaveform(BUZZ, 0))
      } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(BUZZ, 0)
      }
    }
    // The actual tone only in plain "ring" mode. TYPE_RINGTONE is the default
    // system ringtone.
    if (mode == AudioManager.RINGER_MODE_NORMAL) {
      val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
      ringtone = RingtoneManager.getRingtone(context, uri)?.apply {
        audioAttributes = AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
        // Before P there is no looping, so the ringtone plays once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
        play()
      }
    }
  }

  private fun stopRinging() {
    ringtone?.stop()
    ringtone = null
    // Cancel only a vibration this module started.
    if (buzzing) vibrator.cancel()
    buzzing = false
  }

  private fun startRingback() {
    stopRingback()
    // Synthesized, so there's no file to load. VOLUME is ToneGenerator's 0-100.
    try {
      ringback = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
      ringback?.startTone(ToneGenerator.TONE_SUP_RINGTONE) // looping
    } catch (_: RuntimeException) {
      ringback = null // no tone support on this device - silence is acceptable
    }
  }

  private fun stopRingback() {
    // release() frees the generator; a new one is built on each start.
    ringback?.stopTone()
    ringback?.release()
    ringback = null
  }
}
