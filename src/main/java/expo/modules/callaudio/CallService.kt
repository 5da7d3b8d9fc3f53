package expo.modules.callaudio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

// Holds the ongoing-call notification while a call runs: started by startCall() with the call's
// title, text, video flag and start time, stopped by stopCall().
class CallService : Service() {
  companion object {
    private const val ONGOING = "ongoing_call"
    private const val NOTIFICATION_ID = 1
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Its own channel, unlike the ringing "calls" one: a running call neither rings nor buzzes.
      val channel = NotificationChannel(ONGOING, "Ongoing call", NotificationManager.IMPORTANCE_LOW)
      channel.setSound(null, null)
      (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
      Notification.Builder(this, ONGOING)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    val notification = builder
      .setSmallIcon(android.R.drawable.sym_action_call)
      .setContentTitle(intent?.getStringExtra("title"))
      .setContentText(intent?.getStringExtra("text"))
      .setCategory(Notification.CATEGORY_CALL)
      .setOngoing(true)
      // The chronometer counts from when the call started.
      .setWhen(intent?.getLongExtra("since", System.currentTimeMillis()) ?: System.currentTimeMillis())
      .setShowWhen(true)
      .setUsesChronometer(true)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val camera = if (intent?.getBooleanExtra("video", false) == true) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or camera)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    return START_NOT_STICKY
  }
}
