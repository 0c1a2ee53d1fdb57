/*
 * Runs a foreground service that serves a camera stream, a screen stream or both through
 * OnvifServerManager, each with its own username and password, as set by the extras of each start
 * intent. Every onStartCommand reads the whole configuration again. With both streams off, or when
 * updateConfiguration returns false, it ends screen capture, leaves the foreground and stops
 * itself. Otherwise it enters the foreground with types matching the enabled streams, keeps or
 * creates one ScreenStreamManager from the capture grant, and passes it to the server.
 * createIntent writes the extras that onStartCommand and readScreenCaptureGrant read back, so both
 * sides must use the same keys.
 */
package eu.dorretix.imgroupkiosklauncher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

import androidx.core.app.NotificationCompat

class OnvifStreamingService : Service() {

  /**
   * Assigned in onCreate, which the system runs before any onStartCommand or onDestroy.
   */
  private lateinit var serverManager: OnvifServerManager
  /**
   * Non-null only while a started screen stream runs. Later intents reuse it, so a new grant is
   * ignored until stopScreenStream clears it.
   */
  private var screenStreamManager: ScreenStreamManager? = null
  /**
   * Lets stopForegroundIfNeeded skip stopForeground when startForeground was never reached, for
   * example when the first intent has both streams off.
   */
  private var foregroundActive: Boolean = false

  override fun onCreate() {
    super.onCreate()
    serverManager = OnvifServerManager(applicationContext)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent, as a sticky restart delivers, reads as every flag false and every credential
    // empty, so it takes the stop path below.
    val enableCameraStreaming = intent?.getBooleanExtra(EXTRA_CAMERA_ENABLED, false) ?: false
    val cameraUsername = intent?.getStringExtra(EXTRA_CAMERA_USERNAME).orEmpty()
    val cameraPassword = intent?.getStringExtra(EXTRA_CAMERA_PASSWORD).orEmpty()
    val screenCaptureGrant = readScreenCaptureGrant(intent)
    // Screen streaming without a capture grant counts as off.
    val enableScreenStreaming =
      (intent?.getBooleanExtra(EXTRA_SCREEN_ENABLED, false) ?: false) && screenCaptureGrant != null
    val screenUsername = intent?.getStringExtra(EXTRA_SCREEN_USERNAME).orEmpty()
    val screenPassword = intent?.getStringExtra(EXTRA_SCREEN_PASSWORD).orEmpty()

    // Nothing to serve, so every resource is released and the service is not restarted.
    if (!enableCameraStreaming && !enableScreenStreaming) {
      stopScreenStream()
      serverManager.stop()
      stopForegroundIfNeeded()
      stopSelf()
      return START_NOT_STICKY
    }

    // The foreground notification and service types are set before the screen stream is started
    // with the grant.
    startStreamingForeground(
      includeCameraFeature = enableCameraStreaming,
      includeScreenFeature = enableScreenStreaming
    )

    if (enableScreenStreaming) {
      ensureScreenStream(screenCaptureGrant)
    } else {
      stopScreenStream()
    }

    // This is null when the screen is off or when ScreenStreamManager.start failed. In that case
    // the server gets screenEnabled false, even though the foreground types still include media
    // projection.
    val screenSource = screenStreamManager
    val started = serverManager.updateConfiguration(
      cameraEnabled = enableCameraStreaming,
      cameraUsername = cameraUsername,
      cameraPassword = cameraPassword,
      screenEnabled = enableScreenStreaming && screenSource != null,
      screenUsername = screenUsername,
      screenPassword = screenPassword,
      screenSource = screenSource
    )

    // The server manager could not apply the configuration, so the service shuts down as if both
    // streams were off.
    if (!started) {
      stopScreenStream()
      stopForegroundIfNeeded()
      stopSelf()
      return START_NOT_STICKY
    }

    // The system may recreate the service after a kill. It then redelivers a null intent, which
    // stops the service.
    return START_STICKY
  }

  override fun onDestroy() {
    stopScreenStream()
    serverManager.stop()
    stopForegroundIfNeeded()
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  private fun startStreamingForeground(
    includeCameraFeature: Boolean,
    includeScreenFeature: Boolean
  ) {
    createNotificationChannel()
    val notification = createNotification(
      includeCameraFeature = includeCameraFeature,
      includeScreenFeature = includeScreenFeature
    )
    // Typed startForeground exists from Q on. The flags are ORed, so camera alone gives
    // FOREGROUND_SERVICE_TYPE_CAMERA and both streams give both bits. At least one bit is always
    // set, because the early return handles the case with no streams.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      var serviceTypes = 0
      if (includeCameraFeature) {
        serviceTypes = serviceTypes or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
      }
      if (includeScreenFeature) {
        serviceTypes = serviceTypes or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
      }
      startForeground(NOTIFICATION_ID, notification, serviceTypes)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    foregroundActive = true
  }

  private fun stopForegroundIfNeeded() {
    if (!foregroundActive) {
      return
    }
    // STOP_FOREGROUND_REMOVE also dismisses the ongoing notification.
    stopForeground(STOP_FOREGROUND_REMOVE)
    foregroundActive = false
  }

  /**
   * This runs on every start. Creating a channel whose id already exists does not reset the
   * settings the user has changed.
   */
  private fun createNotificationChannel() {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationChannel(
      NOTIFICATION_CHANNEL_ID,
      getString(R.string.onvif_notification_channel_name),
      NotificationManager.IMPORTANCE_LOW
    )
    manager.createNotificationChannel(channel)
  }

  private fun createNotification(
    includeCameraFeature: Boolean,
    includeScreenFeature: Boolean
  ): Notification {
    // The else branch covers camera-only, because this is only called with at least one feature
    // enabled.
    val text = when {
      includeCameraFeature && includeScreenFeature ->
        getString(R.string.onvif_notification_camera_screen_active)
      includeScreenFeature ->
        getString(R.string.onvif_notification_screen_active)
      else ->
        getString(R.string.onvif_notification_camera_active)
    }
    return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
      .setSmallIcon(android.R.drawable.presence_video_online)
      .setContentTitle(getString(R.string.onvif_notification_title))
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .build()
  }

  /**
   * Returns early if a stream already exists or there is no grant. A failed start is still
   * stopped, to release what it set up, and leaves the field null.
   */
  private fun ensureScreenStream(grant: ScreenCaptureGrant?) {
    if (screenStreamManager != null) {
      return
    }
    val currentGrant = grant ?: return
    val manager = ScreenStreamManager(
      context = applicationContext,
      resultCode = currentGrant.resultCode,
      resultData = currentGrant.data
    )
    if (manager.start()) {
      screenStreamManager = manager
    } else {
      manager.stop()
    }
  }

  /**
   * Safe to call when no stream exists. It always leaves the field null.
   */
  private fun stopScreenStream() {
    screenStreamManager?.stop()
    screenStreamManager = null
  }

  /**
   * Returns a grant only when the granted flag, a real result code and the data Intent are all
   * present. Otherwise it returns null, which turns screen streaming off.
   */
  private fun readScreenCaptureGrant(intent: Intent?): ScreenCaptureGrant? {
    val currentIntent = intent ?: return null
    if (!currentIntent.getBooleanExtra(EXTRA_SCREEN_CAPTURE_GRANTED, false)) {
      return null
    }
    // Int.MIN_VALUE marks a missing result code
    val resultCode = currentIntent.getIntExtra(
      EXTRA_SCREEN_CAPTURE_RESULT_CODE,
      Int.MIN_VALUE
    )
    if (resultCode == Int.MIN_VALUE) {
      return null
    }
    // The typed getParcelableExtra exists from TIRAMISU on. Older releases use the untyped,
    // deprecated form.
    val captureData: Intent? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      currentIntent.getParcelableExtra(EXTRA_SCREEN_CAPTURE_DATA, Intent::class.java)
    } else {
      @Suppress("DEPRECATION")
      currentIntent.getParcelableExtra(EXTRA_SCREEN_CAPTURE_DATA)
    }
    val data = captureData ?: return null
    return ScreenCaptureGrant(resultCode = resultCode, data = data)
  }

  companion object {
    const val EXTRA_CAMERA_ENABLED = "camera_enabled"
    const val EXTRA_CAMERA_USERNAME = "camera_username"
    const val EXTRA_CAMERA_PASSWORD = "camera_password"
    const val EXTRA_SCREEN_ENABLED = "screen_enabled"
    const val EXTRA_SCREEN_USERNAME = "screen_username"
    const val EXTRA_SCREEN_PASSWORD = "screen_password"
    const val EXTRA_SCREEN_CAPTURE_GRANTED = "screen_capture_granted"
    const val EXTRA_SCREEN_CAPTURE_RESULT_CODE = "screen_capture_result_code"
    const val EXTRA_SCREEN_CAPTURE_DATA = "screen_capture_data"

    private const val NOTIFICATION_CHANNEL_ID = "onvif_streaming"
    private const val NOTIFICATION_ID = 4107

    /**
     * Builds the start intent. The grant extras are added only when the screen is enabled and a
     * grant is given, and the grant's data is copied into a new Intent.
     */
    fun createIntent(
      context: Context,
      cameraEnabled: Boolean,
      cameraUsername: String,
      cameraPassword: String,
      screenEnabled: Boolean,
      screenUsername: String,
      screenPassword: String,
      screenCaptureGrant: ScreenCaptureGrant?
    ): Intent {
      return Intent(context, OnvifStreamingService::class.java).apply {
        putExtra(EXTRA_CAMERA_ENABLED, cameraEnabled)
        putExtra(EXTRA_CAMERA_USERNAME, cameraUsername)
        putExtra(EXTRA_CAMERA_PASSWORD, cameraPassword)
        putExtra(EXTRA_SCREEN_ENABLED, screenEnabled)
        putExtra(EXTRA_SCREEN_USERNAME, screenUsername)
        putExtra(EXTRA_SCREEN_PASSWORD, screenPassword)
        if (screenEnabled && screenCaptureGrant != null) {
          putExtra(EXTRA_SCREEN_CAPTURE_GRANTED, true)
          putExtra(EXTRA_SCREEN_CAPTURE_RESULT_CODE, screenCaptureGrant.resultCode)
          putExtra(
            EXTRA_SCREEN_CAPTURE_DATA,
            Intent(screenCaptureGrant.data)
          )
        }
      }
    }
  }
}
