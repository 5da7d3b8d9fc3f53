package expo.modules.callaudio

import android.app.Application
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.PowerManager
import android.os.VibratorManager
import com.oney.WebRTCModule.WebRTCModuleOptions
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReleasedToneGenerator::class])
class CallAudioModuleTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val audio = app.getSystemService(AudioManager::class.java)!!
  private val notifications = app.getSystemService(NotificationManager::class.java)!!
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  private val js = ModuleHost(app, CallAudioModule()) { name, body -> events += name to body }

  private val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
  private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
  private val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)

  @Before
  fun noToneReleasedYet() {
    ReleasedToneGenerator.released = 0
  }

  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  private fun available(vararg devices: AudioDeviceInfo) = shadowOf(audio).setAvailableCommunicationDevices(devices.toList())

  private fun plug(device: AudioDeviceInfo) {
    shadowOf(audio).addAvailableCommunicationDevice(device, false)
    shadowOf(audio).addOutputDevice(device, true)
  }

  private fun unplug(device: AudioDeviceInfo) {
    shadowOf(audio).removeAvailableCommunicationDevice(device, false)
    shadowOf(audio).removeOutputDevice(device, true)
  }

  private fun proximityLock(supported: Boolean = true) =
    shadowOf(app.getSystemService(PowerManager::class.java))
      .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, supported)

  private val vibrator get() = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

  @Test
  fun routeTakesFocusAndRoutesToTheAskedDevice() {
    available(earpiece, speaker)
    js.call("route", true)
    assertEquals(speaker, audio.communicationDevice)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    val focus = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.focusGain)
    assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focus.audioAttributes.usage)
    js.call("route", false)
    assertEquals(earpiece, audio.communicationDevice)
  }

  @Test
  fun headsetPluggedInWithTheSpeakerOnTakesTheAudioAndTellsJs() {
    available(earpiece, speaker)
    js.call("route", true)
    plug(headset)
    assertEquals(headset, audio.communicationDevice)
    assertEquals(listOf("onRoute" to mapOf("speaker" to false)), events)
    unplug(headset)
    assertEquals(earpiece, audio.communicationDevice)
  }

  @Test
  fun releaseLetsEverythingGo() {
    available(earpiece, speaker)
    proximityLock()
    js.call("route", true)
    js.call("nearEar", true)
    js.call("startRingback")
    js.call("release")
    assertEquals(shadowOf(audio).lastAudioFocusRequest.audioFocusRequest, shadowOf(audio).lastAbandonedAudioFocusRequest)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertNull(audio.communicationDevice)
    @Suppress("DEPRECATION")
    assertFalse(audio.isSpeakerphoneOn)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertEquals(1, ReleasedToneGenerator.released)
    plug(headset) // the device callback is gone
    assertNull(audio.communicationDevice)
  }

  @Test
  fun nearEarHoldsTheProximityLockUntilReleased() {
    proximityLock()
    js.call("nearEar", true)
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(lock.isHeld)
    js.call("nearEar", false)
    assertFalse(lock.isHeld)
  }

  @Test
  fun callChannelMakesTheRingingCallsChannel() {
    js.call("callChannel", "Calls")
    val channel = notifications.getNotificationChannel("calls")
    assertEquals("Calls", channel.name)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), channel.sound)
    assertTrue(channel.shouldVibrate())
  }

  @Test
  fun startCallRunsTheCallServiceWithTheOngoingNotification() {
    js.call("startCall", "Alice", "Voice call", false, 1_700_000_000_000.0)
    val intent = shadowOf(app).nextStartedService
    assertEquals(CallService::class.java.name, intent.component!!.className)
    val service = Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1).get()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Alice", notification.extras.getString("android.title"))
    assertEquals("Voice call", notification.extras.getString("android.text"))
    assertEquals(1_700_000_000_000L, notification.`when`)
    assertTrue(notification.extras.getBoolean("android.showChronometer"))
    val channel = notifications.getNotificationChannel(notification.channelId)
    assertNull(channel.sound)
    assertFalse(channel.shouldVibrate())
    js.call("stopCall")
    assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun allowScreenShareEnablesWebRtcMediaProjection() {
    WebRTCModuleOptions.getInstance().enableMediaProjectionService = false
    js.call("allowScreenShare")
    assertTrue(WebRTCModuleOptions.getInstance().enableMediaProjectionService)
  }

  @Test
  fun ringingVibratesAndPlaysTheRingtoneUntilStopped() {
    val players = mutableListOf<MediaPlayer>()
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
      ShadowMediaPlayer.MediaInfo(1000, 0),
    )
    audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
    audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    js.call("startRinging")
    assertTrue(vibrator.isVibrating)
    assertTrue(players.last().isPlaying)
    assertTrue(players.last().isLooping)
    js.call("stopRinging")
    assertTrue(vibrator.isCancelled)
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
  }

  @Test
  fun ringbackPlaysTheSynthesizedToneUntilStopped() {
    js.call("startRingback")
    assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().last().type())
    js.call("stopRingback")
    assertEquals(1, ReleasedToneGenerator.released)
  }

  @Test
  fun destroyStopsRingingReleasesTheCallAndStopsTheService() {
    available(earpiece, speaker)
    js.call("startRinging")
    js.call("route", true)
    js.destroy()
    assertTrue(vibrator.isCancelled)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertNull(audio.communicationDevice)
    assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }
}
