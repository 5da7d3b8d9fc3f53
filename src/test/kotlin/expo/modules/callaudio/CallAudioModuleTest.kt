/*
 * Checks CallAudioModule on Robolectric, one function or Android event per test. Each test sets up
 * the phone with the helpers below, such as communication devices, a plugged-in headset, proximity
 * support or a ringing phone. It then calls module functions by name through ModuleHost and
 * asserts on the system services and on the events sent to JS. Tests compare the event list whole,
 * so an empty list means the module stayed silent. The ReleasedToneGenerator shadow counts
 * released tone generators in a static counter, which is zeroed before each test.
 */
package expo.modules.callaudio

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.VibratorManager
import com.oney.WebRTCModule.WebRTCModuleOptions
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReleasedToneGenerator::class])
class CallAudioModuleTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val audio = app.getSystemService(AudioManager::class.java)!!
  private val notifications = app.getSystemService(NotificationManager::class.java)!!
  /**
   * Every event the module sent, in order; only names the module declared reach this list, because
   * the host filters them.
   */
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  /**
   * A field initializer, and JUnit makes a new instance per test, so each test gets a fresh module
   * and host.
   */
  private val js = ModuleHost(app, CallAudioModule()) { name, body -> events += name to body }

  private val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
  private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
  private val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)

  /**
   * released is a static counter and would carry over from earlier tests; zeroing it lets a test
   * expect exactly 1.
   */
  @Before
  fun noToneReleasedYet() {
    ReleasedToneGenerator.released = 0
  }

  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  /**
   * Replaces the whole list of communication devices the module can choose from.
   */
  private fun available(vararg devices: AudioDeviceInfo) = shadowOf(audio).setAvailableCommunicationDevices(devices.toList())

  /**
   * The device is added both as a communication device and as an output device, so the module sees
   * it whichever list it reads.
   */
  private fun plug(device: AudioDeviceInfo) {
    shadowOf(audio).addAvailableCommunicationDevice(device, false)
    shadowOf(audio).addOutputDevice(device, true)
  }

  private fun unplug(device: AudioDeviceInfo) {
    shadowOf(audio).removeAvailableCommunicationDevice(device, false)
    shadowOf(audio).removeOutputDevice(device, true)
  }

  /**
   * Defaults to true; false makes PowerManager report the proximity level as unsupported.
   */
  private fun proximityLock(supported: Boolean = true) =
    shadowOf(app.getSystemService(PowerManager::class.java))
      .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, supported)

  // A phone whose default ringtone plays, in the given ringer mode; returns the players it makes.
  private fun ringer(mode: Int): List<MediaPlayer> {
    val players = mutableListOf<MediaPlayer>()
    // Each call sets the listener anew, so the list holds only players made after ringer() runs.
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    // 1000 ms of ringtone with no preparation delay; without media info, Robolectric's player does
    // not play the source.
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
      ShadowMediaPlayer.MediaInfo(1000, 0),
    )
    audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    // Set after the volume, so each test picks normal, vibrate or silent.
    audio.ringerMode = mode
    return players
  }

  /**
   * Robolectric only records the start request, so the service is built from the module's own
   * intent and started with startId 1.
   */
  private fun startCall(video: Boolean): Service {
    js.call("startCall", "Alice", "Voice call", video, 1_700_000_000_000.0)
    return Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
  }

  /**
   * A getter, so each use reads the default vibrator's shadow afresh.
   */
  private val vibrator get() = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

  @Test
  fun routeTakesFocusAndRoutesToTheAskedDevice() {
    available(earpiece, speaker)
    js.call("route", true)
    assertEquals(speaker, audio.communicationDevice)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    // The focus must be a transient gain for voice communication.
    val focus = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.focusGain)
    assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focus.audioAttributes.usage)
    js.call("route", false)
    assertEquals(earpiece, audio.communicationDevice)
  }

  @Test
  fun routePrefersAHeadsetToTheEarpieceAndLeavesToTheSystemWithNeither() {
    // With earpiece, headset and speaker all present, route(false) must pick the headset; with
    // only the speaker left, no device is set.
    available(earpiece, headset, speaker)
    js.call("route", false)
    assertEquals(headset, audio.communicationDevice)
    available(speaker)
    js.call("route", false)
    assertNull(audio.communicationDevice)
  }

  @Test
  fun routeTakesFocusOnlyOnce() {
    available(earpiece, speaker)
    js.call("route", true)
    val focus = shadowOf(audio).lastAudioFocusRequest
    js.call("route", false)
    js.call("route", true)
    // The same object means route made no second focus request.
    assertSame(focus, shadowOf(audio).lastAudioFocusRequest)
  }

  @Test
  fun headsetPluggedInWithTheSpeakerOnTakesTheAudioAndTellsJs() {
    available(earpiece, speaker)
    js.call("route", true)
    // Plugging in while on the speaker moves the audio to the headset and sends one onRoute with
    // speaker false; unplugging then falls back to the earpiece, not the speaker.
    plug(headset)
    assertEquals(headset, audio.communicationDevice)
    assertEquals(listOf("onRoute" to mapOf("speaker" to false)), events)
    unplug(headset)
    assertEquals(earpiece, audio.communicationDevice)
  }

  @Test
  fun aCallBegunOnTheSpeakerWithAHeadsetAlreadyInStaysOnTheSpeaker() {
    available(earpiece, speaker)
    plug(headset)
    js.call("route", true)
    assertEquals(speaker, audio.communicationDevice)
    // No onRoute either, since the route that was asked for was kept.
    assertEquals(emptyList<Any>(), events)
  }

  @Test
  fun headsetWithTheSpeakerOffIsRoutedSilentlyAndOutsideACallChangesNothing() {
    val other = device(AudioDeviceInfo.TYPE_USB_HEADSET)
    available(earpiece, speaker)
    js.call("route", false)
    plug(headset)
    assertEquals(headset, audio.communicationDevice)
    assertEquals(emptyList<Any>(), events)
    // After release no call is running, so a new USB headset must neither set a device nor change
    // the mode.
    js.call("release")
    plug(other)
    assertNull(audio.communicationDevice)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test
  fun headsetUnpluggedGoesBackToTheSpeakerWhenJsTurnedItOnSince() {
    available(earpiece, speaker)
    js.call("route", false)
    plug(headset)
    // route(true) while the headset is in records the wish for the speaker, so unplugging lands on
    // the speaker and not the earpiece.
    js.call("route", true)
    unplug(headset)
    assertEquals(speaker, audio.communicationDevice)
  }

  @Test
  fun releaseLetsEverythingGo() {
    available(earpiece, speaker)
    proximityLock()
    js.call("route", true)
    js.call("nearEar", true)
    js.call("startRingback")
    js.call("release")
    // The abandoned request must equal the one route took.
    assertEquals(shadowOf(audio).lastAudioFocusRequest.audioFocusRequest, shadowOf(audio).lastAbandonedAudioFocusRequest)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertNull(audio.communicationDevice)
    @Suppress("DEPRECATION")
    assertFalse(audio.isSpeakerphoneOn)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    // The single generator, from startRingback, is released.
    assertEquals(1, ReleasedToneGenerator.released)
  }

  @Test
  fun releaseWithNothingTakenThrowsNothing() {
    js.call("release")
    // Nothing was taken, so nothing is abandoned and the recorded abandon stays null.
    assertNull(shadowOf(audio).lastAbandonedAudioFocusRequest)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test
  fun nearEarHoldsTheProximityLockUntilReleased() {
    proximityLock()
    js.call("nearEar", true)
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(lock.isHeld)
    // nearEar(false) releases the same lock object.
    js.call("nearEar", false)
    assertFalse(lock.isHeld)
  }

  @Test
  fun nearEarKeepsOneUncountedLockThatTimesOutAfterFourHours() {
    proximityLock()
    js.call("nearEar", true)
    val lock = ShadowPowerManager.getLatestWakeLock()
    js.call("nearEar", true)
    assertSame(lock, ShadowPowerManager.getLatestWakeLock())
    // The lock is not reference counted, so the second nearEar(true) does not need a second
    // release.
    assertFalse(shadowOf(lock).isReferenceCounted)
    // The lock times out at exactly 4 hours (14 400 000 ms): it is still held at 4 h and gone 1 ms
    // later.
    ShadowSystemClock.advanceBy(Duration.ofHours(4))
    assertTrue(lock.isHeld)
    ShadowSystemClock.advanceBy(Duration.ofMillis(1))
    assertFalse(lock.isHeld)
  }

  @Test
  fun nearEarTakesNoLockWhereTheLevelIsUnsupported() {
    proximityLock(supported = false)
    js.call("nearEar", true)
    assertNull(ShadowPowerManager.getLatestWakeLock())
  }

  @Test
  fun callChannelMakesTheRingingCallsChannel() {
    js.call("callChannel", "Calls")
    val channel = notifications.getNotificationChannel("calls")
    assertEquals("Calls", channel.name)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    // This channel rings with the default ringtone and vibrates, unlike the silent ongoing channel
    // checked in the next test.
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), channel.sound)
    assertTrue(channel.shouldVibrate())
  }

  @Test
  fun callChannelKeepsTheFirstChannel() {
    js.call("callChannel", "Calls")
    // A second name must not rename the channel, so "Calls" stays.
    js.call("callChannel", "Anrufe")
    assertEquals("Calls", notifications.getNotificationChannel("calls").name)
  }

  @Test
  fun startCallRunsTheCallServiceWithTheOngoingNotification() {
    val service = startCall(video = false)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Alice", notification.extras.getString("android.title"))
    assertEquals("Voice call", notification.extras.getString("android.text"))
    // The notification's time is exactly the startCall time, so the chronometer counts from the
    // call's start.
    assertEquals(1_700_000_000_000L, notification.`when`)
    assertTrue(notification.extras.getBoolean("android.showChronometer"))
    val channel = notifications.getNotificationChannel(notification.channelId)
    // The ongoing channel has no sound and no vibration, so a running call does not ring.
    assertNull(channel.sound)
    assertFalse(channel.shouldVibrate())
    js.call("stopCall")
    // stopCall must ask for CallService itself to be stopped.
    assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun aVideoCallsServiceAlsoHoldsTheCamera() {
    val service = startCall(video = true)
    // The flags are combined with or: microphone alone for voice, microphone plus camera for
    // video.
    assertEquals(
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
      service.foregroundServiceType,
    )
  }

  @Test
  fun allowScreenShareEnablesWebRtcMediaProjection() {
    // The options object is a process-wide singleton, so it is reset first; that shows the change
    // comes from allowScreenShare.
    WebRTCModuleOptions.getInstance().enableMediaProjectionService = false
    js.call("allowScreenShare")
    assertTrue(WebRTCModuleOptions.getInstance().enableMediaProjectionService)
  }

  @Test
  fun ringingVibratesAndPlaysTheRingtoneUntilStopped() {
    val players = ringer(AudioManager.RINGER_MODE_NORMAL)
    js.call("startRinging")
    assertTrue(vibrator.isVibrating)
    // Waveform timings start with an off period: 0 ms off, 800 ms on, 1200 ms off, and repeat
    // index 0 loops the whole 2000 ms cycle.
    assertArrayEquals(longArrayOf(0, 800, 1200), vibrator.pattern)
    assertEquals(0, vibrator.repeat)
    assertTrue(players.last().isPlaying)
    assertTrue(players.last().isLooping)
    js.call("stopRinging")
    assertTrue(vibrator.isCancelled)
    // Stopping must release the player, leaving it in END rather than paused.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
  }

  @Test
  fun ringingFollowsTheRingerMode() {
    // Vibrate mode vibrates without the ringtone; silent mode does neither.
    val players = ringer(AudioManager.RINGER_MODE_VIBRATE)
    js.call("startRinging")
    assertTrue(vibrator.isVibrating)
    assertFalse(players.any { it.isPlaying })
    js.call("stopRinging")
    audio.ringerMode = AudioManager.RINGER_MODE_SILENT
    js.call("startRinging")
    assertFalse(vibrator.isVibrating)
    assertFalse(players.any { it.isPlaying })
  }

  @Test
  fun stopRingingLeavesAVibrationItDidNotStart() {
    // A one-shot vibration from elsewhere: 500 ms at full amplitude, 255.
    app.getSystemService(VibratorManager::class.java)!!.defaultVibrator.vibrate(VibrationEffect.createOneShot(500, 255))
    // stopRinging without startRinging must not cancel it.
    js.call("stopRinging")
    assertTrue(vibrator.isVibrating)
    assertFalse(vibrator.isCancelled)
  }

  @Test
  fun ringbackPlaysTheSynthesizedToneUntilStopped() {
    js.call("startRingback")
    // Ringback is a ToneGenerator tone, the supervisory ringtone, not a MediaPlayer.
    assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().last().type())
    js.call("stopRingback")
    assertEquals(1, ReleasedToneGenerator.released)
  }

  @Test
  fun aSecondRingbackReplacesTheFirst() {
    js.call("startRingback")
    js.call("startRingback")
    // Two tones are played and one generator is released: starting again releases the first
    // generator and keeps the second.
    assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
    assertEquals(1, ReleasedToneGenerator.released)
  }

  @Test
  fun destroyStopsRingingReleasesTheCallAndStopsTheService() {
    available(earpiece, speaker)
    js.call("startRinging")
    js.call("route", true)
    // After ringing and routing, destroy must cancel the vibration, return the audio to normal and
    // stop the service.
    js.destroy()
    assertTrue(vibrator.isCancelled)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertNull(audio.communicationDevice)
    assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun destroyOutsideACallStopsRingingAndLeavesTheAudioAlone() {
    available(earpiece, speaker)
    // Mode and device are set by something else; the module never routed, so destroy must leave
    // both alone.
    audio.mode = AudioManager.MODE_IN_CALL
    audio.setCommunicationDevice(speaker)
    js.call("startRinging")
    js.destroy()
    assertTrue(vibrator.isCancelled)
    assertEquals(AudioManager.MODE_IN_CALL, audio.mode)
    assertEquals(speaker, audio.communicationDevice)
  }
}
