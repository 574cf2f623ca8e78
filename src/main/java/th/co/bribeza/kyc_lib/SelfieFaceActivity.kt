/*
 * Runs the selfie step of an identity check. It opens the front camera with a face detector, plays
 * an intro video, shows prompts, takes a photo after a countdown, and posts that photo with the
 * card image to a face-compare endpoint. Detection results reach the listener set on faceTracker.
 * A state with blinkDetected but not smileDetected starts captureTimer, whose finish calls
 * beginCapture. The picture callbacks put the resized bitmap into CapturedImages, stop the
 * preview, use up one attempt and call callCompareService; handleServerResponse then picks the
 * success, retry or admin-review dialog. The flag dialogShowing, the counter remainingAttempts and
 * timeoutRunnable posted on handler are shared across all of these paths, so the order of those
 * calls decides what the user sees next.
 */
package th.co.bribeza.kyc_lib

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.media.Image
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import org.json.JSONException
import org.json.JSONObject
import th.co.bribeza.kyc_lib.callback2.ResultCallback
import th.co.bribeza.kyc_lib.facecheck.FaceCaptureController
import th.co.bribeza.kyc_lib.facecheck.FaceFlags
import th.co.bribeza.kyc_lib.facecheck.DetectionState
import th.co.bribeza.kyc_lib.facecheck.DetectionListener
import th.co.bribeza.kyc_lib.facecheck.DetectionTrackerFactory
import th.co.bribeza.kyc_lib.facecheck.ScoreThresholds
import th.co.bribeza.kyc_lib.humanity_check.camera_control.Camera2Source
import th.co.bribeza.kyc_lib.humanity_check.camera_control.CameraSourcePreview
import th.co.bribeza.kyc_lib.humanity_check.camera_control.LegacyCameraSource
import th.co.bribeza.kyc_lib.humanity_check.face_detect_camera.GraphicOverlay
import th.co.bribeza.kyc_lib.ui.messages.ScreenMessages
import th.co.bribeza.kyc_lib.net.ApiConfig
import th.co.bribeza.kyc_lib.net.HttpClient
import th.co.bribeza.kyc_lib.net.ResponseCallback
import th.co.bribeza.kyc_lib.net.SimpleHttpClient
import th.co.bribeza.kyc_lib.response.MatchResponse
import th.co.bribeza.kyc_lib.callback.AlertDialogHelper
import th.co.bribeza.kyc_lib.callback.BitmapUtils
import th.co.bribeza.kyc_lib.callback.CapturedImages
import th.co.bribeza.kyc_lib.callback.BooleanCallback
import th.co.bribeza.kyc_lib.callback.ResultHandler
import th.co.bribeza.kyc_lib.callback.KycSettings
import th.co.bribeza.kyc_lib.callback.TestFlags
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.face.FaceDetector
import java.io.IOException
import java.net.URLEncoder
import java.util.HashMap

class SelfieFaceActivity : AppCompatActivity() {
    companion object

    /**
     * True while a result dialog is up or a compare request is running. While it is set,
     * onStateChanged drops detection events, timeoutRunnable does nothing, and onResume does not
     * restart the camera.
     */
    private var dialogShowing = false

    /**
     * Only one of the two camera sources is used at a time, chosen by useFaceCamera. startCamera
     * releases both before building a new one.
     */
    private var faceCameraSource: Camera2Source? = null
    private var legacyCameraSource: LegacyCameraSource? = null
    /**
     * Starts false, so the legacy source is built unless this is set first. startCamera also
     * clears it when the Camera2 source reports that it is not native.
     */
    private var useFaceCamera = false
    private var faceDetector: FaceDetector? = null
    /**
     * Set by stopCameraPreview. updateCaptureUi reads it to decide whether startCamera must run
     * before the next attempt.
     */
    private var cameraStopped = false
    private var paused = false
    private var timerRunning = false
    /**
     * When true, updateCaptureUi shows the manual capture button instead of replaying the video
     * and rescheduling the timeout. callCompareService sends it as "Y" or "N".
     */
    private var manualCaptureMode = false
    private var compareFailed = false
    private var videoFinished = false
    /**
     * Playback position saved when the legacy picture callback pauses the video. updateCaptureUi
     * seeks back to it so a retry resumes the video rather than restarting it.
     */
    private var videoPosition = 0
    private var urlConfig = ApiConfig()
    /**
     * The compare request goes to baseUrl + servicePath. The other URLs, such as the video
     * addresses, come from the urlConfig instance.
     */
    private var baseUrl = ApiConfig.baseUrl
    private var servicePath = urlConfig.verifyFacePath
    private var countdownSeconds = KycSettings.retryDelay
    /**
     * A Handler built with no Looper binds to the thread that constructs the activity, which is
     * the main thread. Runnables posted here, such as timeoutRunnable, therefore run on the UI
     * thread.
     */
    private val handler = Handler()
    /**
     * The same instance is handed to DetectionTrackerFactory in startCamera and gets its listener
     * in initFaceTracking. That is how detector output reaches this activity.
     */
    private var faceTracker: FaceCaptureController = FaceCaptureController()
    /**
     * Both a capture and a timeout use up one attempt. Example: the first capture takes it from 2
     * to 1, and if that compare fails the retry dialog appears. The second capture takes it to 0,
     * and a failure then leads to the admin-review dialog instead.
     */
    private var remainingAttempts = 2
    /**
     * Cleared only by waitTimer.onFinish. About one second after onCreate, detection events start
     * to be handled.
     */
    private var waitingForFace = true
    /**
     * initActivity clears this before the first onResume runs. The restart in onResume therefore
     * depends on paused, which stays false until the first onPause.
     */
    private var firstLaunch = true
    /**
     * Replaced from the intent in initActivity. A missing extra turns it into "" rather than
     * keeping "Y".
     */
    private var manualPassportFlag = "Y"
    /**
     * setupFrameLayout fills this with the face frame's screen position and size. startCamera
     * passes it to DetectionTrackerFactory so that tracking can use those values.
     */
    private val frameBounds = ScoreThresholds()

    // Selfie step timed out: uses up one attempt and shows the timeout dialog
    private val timeoutRunnable = Runnable {
        // If a dialog is already up or a compare request is running, the timeout is dropped
        // without using up an attempt.
        if (!dialogShowing) {
            remainingAttempts--
            KycSdk.lastResultCode = 5
            runOnUiThread { showTimeoutDialog(this@SelfieFaceActivity) }
        }
    }

    /**
     * The length is read from KycSettings.retryDelay once, when the activity is built, and ticks
     * every 500 ms. Example: retryDelay 3 gives a 3000 ms countdown. Changing retryDelay later
     * does not change this timer.
     */
    private var captureTimer: CountDownTimer =
        object : CountDownTimer((KycSettings.retryDelay * 1000).toLong(), 500) {
            override fun onTick(millisUntilFinished: Long) {
                Log.d("selfiedetect", "millisUntilFinished $millisUntilFinished")
            }

            // Runs when the countdown ends after restartCaptureTimer. It clears the prepare and
            // subtitle texts and the timer label on the UI thread, then takes the picture.
            override fun onFinish() {
                runOnUiThread {

                    findViewById<TextView>(R.id.prepare_TextView).visibility = View.GONE
                    findViewById<TextView>(R.id.subtitle_TextView).visibility = View.GONE

                    findViewById<TextView>(R.id.tvTimer).text = ""

                    countdownSeconds = KycSettings.retryDelay
                    // The photo arrives later in faceImageCallback or pictureCallback, depending
                    // on which camera source is active.
                    beginCapture()
                }
            }
        }

    // Face events are ignored while this short timer is running
    private var waitTimer: CountDownTimer = object : CountDownTimer((1000).toLong(), 500) {
        override fun onTick(millisUntilFinished: Long) {
            waitingForFace = true
            Log.d("selfiedetect", "waitCountDownTimer tick : $millisUntilFinished")
        }

        override fun onFinish() {
            waitingForFace = false
            Log.d("selfiedetect", "waitCountDownTimer finish")
        }
    }

    /**
     * Shows the progress overlay and sets dialogShowing, so detection events and the timeout stay
     * quiet while the request runs. It resizes and re-encodes the face bitmap, then posts it with
     * the card image. If encoding throws, the error is reported and whatever
     * CapturedImages.faceBase64 already held is sent.
     */
    private fun callCompareService() {

        findViewById<RelativeLayout>(R.id.progressBackground).visibility = View.VISIBLE

        dialogShowing = true
        val client = HttpClient()
        val headers = HashMap<String, String>()
        // The Authorization and channel headers come from KycSettings on every call, so a token
        // changed elsewhere is picked up by the next attempt.
        headers["Authorization"] = KycSettings.accessToken
        headers["channel"] = KycSettings.channel

        client.setHeaders(headers)

        val bitmapUtils = BitmapUtils()
        if (CapturedImages.faceBitmap != null) {
            try {

                // The TestFlags switch forces the catch branch so the reporting path can be
                // exercised.
                if (TestFlags.testCompareEncodeBase64Error) {
                    throw Exception("test_callServiceApi_compare_encodeToStringBase64_card_error")
                }

                val resized = bitmapUtils.resizeLongSideTo1280(CapturedImages.faceBitmap!!)

                // The resized bitmap replaces the stored one, so later readers of CapturedImages
                // see the same image that was encoded and sent.
                CapturedImages.faceBitmap = resized
                CapturedImages.faceBase64 = bitmapUtils.toBase64(resized!!)

            } catch (e: Exception) {
                e.printStackTrace()
                KycPageReporter().reportPageAction(this, "CAPTURE_IDCARD", "callServiceApi encodeToStringBase64 Face compare : $e")
            }
        }

        // The manual flag is sent as "Y" only when manualCaptureMode is set.
        val isManual = if (manualCaptureMode) "Y" else "N"
        // The capture callback has already decremented remainingAttempts before this call.
        // Starting from 2, the first request therefore sends "1" and the second sends "0".
        client.postMultipart(
            baseUrl + servicePath,
            CapturedImages.base64Image,
            CapturedImages.faceBase64,
            remainingAttempts.toString(),
            isManual,
            object : ResponseCallback {
                // The HTTP status code is ignored. The outcome is decided only by the status field
                // that handleServerResponse parses from the body.
                override fun onResponse(result: String, statusCode: Int) {

                    findViewById<RelativeLayout>(R.id.progressBackground).visibility = View.GONE
                    handleServerResponse(result)
                }
            })
    }

    private fun checkPlayServices(): Boolean {
        // isGooglePlayServicesAvailable returns 0 (ConnectionResult.SUCCESS) when Play services
        // can be used. Any other code shows a long toast and returns false.
        val availability = GoogleApiAvailability.getInstance()
        val resultCode = availability.isGooglePlayServicesAvailable(applicationContext)

        if (resultCode == 0) {
            return true
        } else {
            Toast.makeText(applicationContext, ScreenMessages.getPlayServicesUnsupported(), Toast.LENGTH_LONG).show()
            return false
        }

    }

    /**
     * Can run more than once, from onCreate, onResume and updateCaptureUi. It clears the FaceFlags
     * state and releases any earlier sources and detector first, so a restart does not keep the
     * old camera open.
     */
    private fun startCamera() {
        FaceFlags.faceDetected = false
        FaceFlags.cameraOpen = false

        faceCameraSource?.release()
        faceCameraSource = null
        legacyCameraSource?.release()
        legacyCameraSource = null
        // The old detector is released here and then replaced by the new one on the next lines.
        faceDetector?.release()

        // In the Mobile Vision API, landmark type 1 and classification type 1 turn on all
        // landmarks and all classifications, which include the smile and eye-open probabilities,
        // and mode 0 is fast mode. Tracking follows only the most prominent face.
        val detector = FaceDetector.Builder(applicationContext)
            .setLandmarkType(1)
            .setClassificationType(1)
            .setMode(0)
            .setProminentFaceOnly(true)
            .setTrackingEnabled(true)
            .build()
        faceDetector = detector

        if (detector != null) {
            if (detector.isOperational()) {
                // MultiProcessor asks the factory for one tracker per tracked face. Each tracker
                // gets the overlay, faceTracker and frameBounds, which is how detections reach the
                // listener set in initFaceTracking.
                detector.setProcessor(
                    MultiProcessor.Builder(
                        DetectionTrackerFactory(
                            findViewById<GraphicOverlay>(R.id.faceOverlay),
                            applicationContext,
                            faceTracker,
                            frameBounds
                        )
                    ).build()
                )
            } else {
                // Without an operational detector the overlay is hidden and a toast is shown. The
                // camera below still starts, but no processor is attached.
                findViewById<GraphicOverlay>(R.id.faceOverlay).visibility = View.GONE
                Toast.makeText(applicationContext, ScreenMessages.getFaceDetectionUnavailable(), Toast.LENGTH_SHORT).show()
            }
        }

        if (useFaceCamera) {
            faceCameraSource = Camera2Source.Builder(applicationContext, faceDetector)
                .setFocusMode(2)
                .setFacing(1)
                .build()

            // The focus-area callback does nothing, so focus areas reported by the source are
            // ignored.
            faceCameraSource?.setFocusAreaCallback(faceFocusCallback)
            if (faceCameraSource != null) {
                if (faceCameraSource!!.isCamera2Native()) {
                    startCameraPreview()
                } else {
                    // Fallback: with the flag cleared, the recursive call takes the legacy branch.
                    // It cannot loop a second time.
                    useFaceCamera = false
                    startCamera()
                }
            }
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                // "continuous-picture" is the Camera.Parameters continuous-picture focus mode. A
                // 60 fps preview is requested from the front camera.
                legacyCameraSource = LegacyCameraSource.Builder(applicationContext, faceDetector)
                    .setFocusMode("continuous-picture")
                    .setFacing(1)
                    .setRequestedFps(60.0f)
                    .build()
            } else {
                legacyCameraSource = LegacyCameraSource.Builder(applicationContext, faceDetector)
                    .setFocusMode("continuous-picture")
                    .setFacing(1)
                    .setRequestedFps(60.0f)
                    .build()
            }
            // The legacy path always tries to start the preview. Failures are handled inside
            // startCameraPreview.
            startCameraPreview()
        }

    }

    /**
     * Maps a DetectionState frameIndex to a prompt. Example: 3 gives the blink prompt and 4 the
     * face-front prompt. Any value outside 0 to 4 gives an empty string.
     */
    private fun getStatusMessage(status: Int): String = when (status) {
        2 -> ScreenMessages.getSmilePrompt()
        1 -> ScreenMessages.getTurnRightPrompt()
        0 -> ScreenMessages.getTurnLeftPrompt()
        3 -> ScreenMessages.getBlinkPrompt()
        4 -> ScreenMessages.getFaceFrontPrompt()
        else -> ""
    }

    /**
     * Read-only view of remainingAttempts, used by the timeout dialog to choose between retrying
     * and finishing.
     */
    private val attemptsLeft: Int
        get() = remainingAttempts

    private fun statusTextFor(data: DetectionState): String =
        getStatusMessage(data.frameIndex)

    /**
     * takePicture requires a shutter callback, so these two are passed in but do nothing when the
     * shutter fires.
     */
    private val shutterCallback = object : LegacyCameraSource.ShutterCallback {
        override fun onShutter() {
        }
    }
    private val faceShutterCallback = object : Camera2Source.ShutterCallback {
        override fun onShutter() {
        }
    }
    /**
     * Camera2 capture result. It copies the first plane's bytes and decodes them with
     * BitmapFactory. It then resizes and rotates the image, each in its own try so that a failed
     * rotation keeps the resized image. If both fail, it falls back to the raw decoded bitmap.
     */
    private val faceImageCallback = object : Camera2Source.PictureDoneCallback {
        override fun onPictureTaken(image: Image) {

            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.capacity())
            // In Kotlin this indexing call is ByteBuffer.get(byte[]). It copies bytes.size bytes
            // from the buffer's position into the array.
            buffer[bytes]
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, null)

            val bitmapImages = BitmapUtils()
            // Cleared first so the null check further down can tell that resizing failed and fall
            // back to the decoded bitmap.
            CapturedImages.faceBitmap = null

            try {

                if (TestFlags.testResizeDownFaceError) {
                    throw Exception("test_resizeDownCall_face_error")
                }
                // If decoding returned null, the !! throws here and the catch reports it.
                // faceBitmap then stays null.
                CapturedImages.faceBitmap = bitmapImages.resizeLongSideTo1280Alt(bitmap!!)
            } catch (ex: Exception) {
                ex.printStackTrace()
                KycPageReporter().reportPageAction(this@SelfieFaceActivity, "SELFIE", "face resizeDownPreview : $ex")
            }

            try {

                if (TestFlags.testModifyOrientationFaceError) {
                    throw Exception("test_modifyOrientation_face_error")
                }

                val current = CapturedImages.faceBitmap
                if (current != null) {
                    CapturedImages.faceBitmap = bitmapImages.orientUpright(current, this@SelfieFaceActivity, false)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                KycPageReporter().reportPageAction(this@SelfieFaceActivity, "SELFIE", "face modifyOrientation : $e")
            }

            if (CapturedImages.faceBitmap == null) {
                CapturedImages.faceBitmap = bitmap
            }

            // The view changes are posted to the UI thread. The stop, decrement and request below
            // run on the callback's thread.
            runOnUiThread {
                findViewById<TextView>(R.id.subtitle_TextView).visibility = View.GONE
                findViewById<VideoView>(R.id.human_videoView).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.video_RelativeLayout).visibility = View.GONE
                findViewById<ImageView>(R.id.takepicture_ImageView).visibility = View.GONE
            }

            // The order matters: the preview stops first, then the attempt is counted, so the
            // attempts value sent by callCompareService already reflects this capture.
            // beginCapture has already removed the timeout.
            stopCameraPreview()
            remainingAttempts--
            callCompareService()
        }

    }
    /**
     * Legacy capture result. If resizing fails, the raw bitmap is kept and faceBase64 is reset to
     * an empty builder. callCompareService then tries to encode the bitmap again.
     */
    private val pictureCallback = object : LegacyCameraSource.PictureCallback {
        override fun onPictureTaken(bitmap: Bitmap?) {

            val bitmapUtils = BitmapUtils()
            try {
                CapturedImages.faceBitmap = bitmapUtils.resizeLongSideTo1280Alt(bitmap!!)
            } catch (ex: Exception) {
                ex.printStackTrace()
                CapturedImages.faceBitmap = bitmap
                CapturedImages.faceBase64 = StringBuilder()
            }

            runOnUiThread {
                findViewById<TextView>(R.id.subtitle_TextView).visibility = View.GONE
                findViewById<VideoView>(R.id.human_videoView).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.video_RelativeLayout).visibility = View.GONE
                findViewById<ImageView>(R.id.takepicture_ImageView).visibility = View.GONE
                findViewById<TextView>(R.id.subtitle_TextView).visibility = View.GONE
            }

            // Pauses the video and saves its position so updateCaptureUi can resume at the same
            // point on a retry.
            findViewById<VideoView>(R.id.human_videoView).pause()
            videoPosition = findViewById<VideoView>(R.id.human_videoView).currentPosition
            findViewById<VideoView>(R.id.human_videoView).visibility = View.GONE
            stopCameraPreview()
            remainingAttempts--
            handler.removeCallbacks(timeoutRunnable)
            callCompareService()

        }

    }

    private val faceFocusCallback = object : Camera2Source.FocusAreaCallback {
        override fun onFocusArea(area: Rect?) {

        }
    }

// ── Lifecycle ────────────────────────────────────────────────────

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The order matters. initActivity sets the content view before any findViewById call.
        // initFaceTracking registers the listener before startCamera builds the detector that
        // feeds faceTracker. waitTimer then mutes the first second of events.
        super.onCreate(savedInstanceState)
        initActivity()
        setupPreviewClick()
        setupFrameLayout()
        setupVideoListeners()
        setupCaptureButton()
        initFaceTracking()
        startCamera()
        showPrepareText()
        checkPlayServices()
        waitTimer.start()

        // Dexter requests camera and storage permissions after the camera has already been
        // started. The checked-report callback does nothing, and when a rationale is due the
        // request simply continues.
        Dexter.withActivity(this@SelfieFaceActivity)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    token.continuePermissionRequest()
                }
            })
            .check()

    }

    /**
     * Removing timeoutRunnable stops it from showing a dialog on a destroyed activity. The
     * detector is released after the preview stops.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopCameraPreview()
        faceDetector?.release()
        handler.removeCallbacks(timeoutRunnable)
    }

    override fun onPause() {
        // Cancelling the countdown stops a picture from being taken while the activity is in the
        // background. The paused flag lets onResume restart the camera.
        super.onPause()
        paused = true

        captureTimer.cancel()
        timerRunning = false
        stopCameraPreview()
    }

    override fun onResume() {
        super.onResume()
        // A restart happens only after a real pause and when no dialog or request is active. A
        // dialog's own buttons handle the restart in that case.
        if (!dialogShowing && !firstLaunch && paused) {
            startCamera()
        }
    }

    // ── Init helpers ─────────────────────────────────────────────────

    private fun initActivity() {
        // Reports the screen opening, then hides the action bar, goes fullscreen and sets the
        // selfie layout. Every later findViewById call depends on this layout.
        KycPageReporter().reportPageAction(this, "SELFIE", "OPEN_SELFIE")
        supportActionBar?.hide()
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_selfie)
        // Stores the constant "VERIFY_FACE" into KycSettings.baseUrl. This does not affect the
        // baseUrl field already read in this class.
        KycSettings.baseUrl = "VERIFY_FACE"

        val intent = intent
        try {
            // getStringExtra returns null when the extra is absent, which the elvis operator turns
            // into "".
            manualPassportFlag = intent.getStringExtra("isManualPassport") ?: ""
        } catch (_: Exception) {
        }
        // RESULT_OK is set with the incoming intent up front, so every later finish path returns
        // OK to the caller.
        setResult(Activity.RESULT_OK, intent)

        // The first timeout is counted from screen open. updateCaptureUi reschedules it for each
        // automatic retry.
        handler.postDelayed(timeoutRunnable, KycSettings.timeoutMillis.toLong())

        firstLaunch = false
    }

    private fun setupPreviewClick() {
        // VideoView is a SurfaceView. Putting its surface on top lets the intro video draw over
        // the camera preview surface.
        findViewById<VideoView>(R.id.human_videoView).setZOrderOnTop(true)
        // The empty click listener makes the progress overlay consume taps, so controls under it
        // cannot be pressed while it is visible.
        findViewById<RelativeLayout>(R.id.progressBackground).setOnClickListener { }
    }

    /**
     * Resets the screen for another attempt after a dialog. Every caller in this class passes no
     * argument, so allChecksPassed is false and the automatic path always reschedules the timeout
     * from now. Both paths restart the camera if a dialog stopped it.
     */
    private fun updateCaptureUi(allChecksPassed: Boolean = false) {
        if (manualCaptureMode) {
            findViewById<ImageView>(R.id.takepicture_ImageView).visibility = View.VISIBLE
            if (cameraStopped) {
                startCamera()
            }

        } else {

            if (!allChecksPassed) {
                handler.removeCallbacks(timeoutRunnable)
                handler.postDelayed(timeoutRunnable, KycSettings.timeoutMillis.toLong())
            }

            // Once the video has finished or failed it stays hidden. Otherwise it resumes from
            // videoPosition with its subtitle.
            if (videoFinished) {
                findViewById<TextView>(R.id.subtitle_TextView).visibility = View.GONE
                findViewById<VideoView>(R.id.human_videoView).stopPlayback()
                findViewById<VideoView>(R.id.human_videoView).visibility = View.GONE

            } else {
                findViewById<TextView>(R.id.subtitle_TextView).visibility = View.VISIBLE
                findViewById<VideoView>(R.id.human_videoView).seekTo(videoPosition)
                findViewById<VideoView>(R.id.human_videoView).start()
                findViewById<VideoView>(R.id.human_videoView).visibility = View.VISIBLE
            }

            updateStatusViews(allChecksPassed)

            if (cameraStopped) {
                startCamera()
            }
        }
    }

    /**
     * Clears faceTracker and shows the prompt and emoji for the first event it then holds. If it
     * holds none, the prompt counter is hidden but the status text stays visible.
     */
    private fun updateStatusViews(allChecksPassed: Boolean) {
        faceCameraSource?.let {
            if (!it.isAutoFocusLocked()) {
                it.setAutoFocusLocked(false)
            }
        }
        faceTracker.reset()
        val data = faceTracker.peekFaceEvent()
        findViewById<TextView>(R.id.textStatus).visibility = View.VISIBLE

        if (data != null) {
            findViewById<TextView>(R.id.tvCountKYC).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvCountKYC).text = statusTextFor(data)
            showEmojiFor(data)
        } else {
            findViewById<TextView>(R.id.tvCountKYC).visibility = View.GONE
        }
    }

    /**
     * A body that is not valid JSON leaves matchResponse unparsed. Its status is then not "200"
     * and the code takes the failure branch. Only status "200" leads to the success dialog.
     */
    private fun handleServerResponse(response: String) {

        val matchResponse = MatchResponse()
        var jsonObject: JSONObject? = null
        try {
            jsonObject = JSONObject(response)
        } catch (ex: JSONException) {
        }
        if (jsonObject != null) {
            matchResponse.parse(jsonObject)
            // The code and message saved here are later URL-encoded into KycSdk.redirectUrl by the
            // timeout and back-button paths.
            KycSettings.resultCode = matchResponse.getStatusCode()
            KycSettings.resultMessage = matchResponse.getResultMessage()

        }

        if (matchResponse.getStatusCode() == "200") {
            showSuccessDialog(this)
        } else {

            KycPageReporter().reportPageAction(this, "CAPTURE_IDCARD", "" + response)

            KycSdk.lastResultCode = 6
            // With attempts left, the non-final retry dialog offers only the retake button. With
            // none left, an admin-review dialog takes over.
            if (remainingAttempts > 0) {
                showRetryDialog(this, false)
            } else {
                val helper = AlertDialogHelper()
                // An empty body leads to handleActivityClose instead of submitting the result with
                // ResultHandler. Both buttons first show the progress overlay.
                if (response != "") {
                    helper.showDialogWithCallback(
                        this@SelfieFaceActivity,
                        ScreenMessages.getAdminReviewMessage(),
                        object : BooleanCallback {
                            override fun onResult(value: Boolean?) {
                                findViewById<RelativeLayout>(R.id.progressBackground).visibility =
                                    View.VISIBLE
                                ResultHandler().submitResult(this@SelfieFaceActivity, "SELFIE")

                            }
                        })
                } else {
                    helper.showDialogWithCallback(
                        this@SelfieFaceActivity,
                        ScreenMessages.getAdminReviewMessage(),
                        object : BooleanCallback {
                            override fun onResult(value: Boolean?) {
                                findViewById<RelativeLayout>(R.id.progressBackground).visibility =
                                    View.VISIBLE
                                KycPageReporter().handleActivityClose(this@SelfieFaceActivity, "CAPTURE_IDCARD")
                            }
                        })
                }

            }
        }

    }

    /**
     * Chooses the video URL from KycSettings.sequence, 0 for the first URL and anything else for
     * the second. It then sends a GET with auth, channel and language headers. The video plays
     * only when that request returns 200; otherwise the step text is shown for 5 seconds instead.
     */
    private fun playIntroVideo() {
        val uri: Uri = if (KycSettings.sequence == 0) {
            Uri.parse(urlConfig.step2VideoUrl1)
        } else {
            Uri.parse(urlConfig.step2VideoUrl2)
        }
        val video = uri

        val client = SimpleHttpClient()
        val headers = HashMap<String, String>()
        headers["Authorization"] = KycSettings.accessToken
        headers["channel"] = KycSettings.channel
        headers["language"] = KycSettings.language

        client.setHeaders(headers)
        client.get(video.toString(), object : ResponseCallback {
            override fun onResponse(result: String, statusCode: Int) {
                if (statusCode != 200) {
                    videoFinished = true

                    findViewById<VideoView>(R.id.human_videoView).stopPlayback()
                    findViewById<VideoView>(R.id.human_videoView).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.video_RelativeLayout).visibility = View.GONE
                    findViewById<TextView>(R.id.subtitle_TextView).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.subtitle_TextView).text = KycSettings.step2Message

                    // Hides the fallback subtitle 5000 ms after it appears. The video is already
                    // marked finished, so updateCaptureUi will not bring it back.
                    Handler().postDelayed(
                        {
                            findViewById<TextView>(R.id.subtitle_TextView).visibility = View.GONE
                        },
                        5000
                    )
                } else {
                    findViewById<VideoView>(R.id.human_videoView).setVideoURI(video)
                    findViewById<VideoView>(R.id.human_videoView).start()
                    findViewById<TextView>(R.id.subtitle_TextView).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.subtitle_TextView).text = KycSettings.step2Message

                    // Completion and error both set videoFinished, which makes later retries hide
                    // the video instead of replaying it.
                    findViewById<VideoView>(R.id.human_videoView).setOnCompletionListener(
                        MediaPlayer.OnCompletionListener {
                            videoFinished = true
                            findViewById<VideoView>(R.id.human_videoView).stopPlayback()
                            findViewById<VideoView>(R.id.human_videoView).visibility = View.GONE
                            findViewById<TextView>(R.id.subtitle_TextView).visibility = View.GONE
                            findViewById<RelativeLayout>(R.id.video_RelativeLayout).visibility = View.GONE

                        }
                    )
                    findViewById<VideoView>(R.id.human_videoView).setOnErrorListener(
                        MediaPlayer.OnErrorListener { mediaPlayer, i, i2 ->
                            videoFinished = true
                            findViewById<VideoView>(R.id.human_videoView).stopPlayback()
                            findViewById<VideoView>(R.id.human_videoView).visibility = View.GONE
                            findViewById<TextView>(R.id.subtitle_TextView).visibility = View.GONE
                            findViewById<RelativeLayout>(R.id.video_RelativeLayout).visibility = View.GONE

                            // Returning true marks the error as handled. MediaPlayer then does not
                            // call the completion listener for this error.
                            true
                        }
                    )
                }
            }

        })
    }

    private fun initFaceTracking() {
        // Shows the prompt for any event faceTracker holds after reset, then registers the
        // listener. The listener's three flags each refresh the status text through their setters.
        faceTracker.reset()
        val data = faceTracker.peekFaceEvent()
        if (data != null) {
            findViewById<TextView>(R.id.tvCountKYC).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvCountKYC).text = statusTextFor(data)
            showEmojiFor(data)
        } else {
            findViewById<TextView>(R.id.tvCountKYC).visibility = View.GONE
        }

        faceTracker.setListener(object : DetectionListener {
            var isOneFace = false
                set(value) {
                    field = value
                    updateMessages()
                }
            var isCenter = false
                set(value) {
                    field = value
                    updateMessages()
                }
            var isMoreThanFour = false
                set(value) {
                    field = value
                    updateMessages()
                }

            override fun onStateChanged(data: DetectionState) {

                // Events are dropped while a dialog or request is active or during the first
                // second after open.
                if (dialogShowing || waitingForFace) {
                    return
                }

                runOnUiThread {
                    // An enabled state only updates the prompt and emoji. A state with
                    // blinkDetected and smileDetected cancels the timeout and shows the
                    // compare-fail dialog. A state with blinkDetected alone hides the texts and
                    // starts the capture countdown. A state with none of these changes nothing.
                    if (data.enabled) {

                        findViewById<TextView>(R.id.tvCountKYC).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.textStatus).visibility = View.VISIBLE

                        findViewById<TextView>(R.id.tvCountKYC).text = statusTextFor(data)
                        showEmojiFor(data)

                    } else if (data.blinkDetected) {
                        if (data.smileDetected) {

                            findViewById<TextView>(R.id.textStatus).visibility = View.GONE
                            findViewById<TextView>(R.id.subtitle_TextView).visibility = View.GONE
                            findViewById<TextView>(R.id.tvCountKYC).visibility = View.GONE

                            handler.removeCallbacks(timeoutRunnable)

                            showCompareFailDialog(this@SelfieFaceActivity)
                        } else {
                            findViewById<TextView>(R.id.textStatus).visibility = View.GONE
                            findViewById<TextView>(R.id.subtitle_TextView).visibility = View.GONE
                            findViewById<TextView>(R.id.tvCountKYC).visibility = View.GONE
                            restartCaptureTimer()

                        }
                    }
                }
            }

            // The detector's three callbacks feed isCenter, isOneFace and isMoreThanFour in that
            // mapping. Each assignment redraws the status through its setter.
            override fun onRejected(value: Boolean) {
                isCenter = value
            }

            override fun onAccepted(value: Boolean) {
                isOneFace = value
            }

            override fun onPending(value: Boolean) {
                isMoreThanFour = value
            }

            // Example: with isOneFace and isCenter both true, the text shows the camera-ready
            // label if isMoreThanFour is also true, or the loading label if not, and the icon
            // shows ic_ok. If either is false, the text asks the user to keep the face in the
            // circle and the icon shows ic_wait.
            private fun updateMessages() {
                runOnUiThread {
                    if (isOneFace && isCenter) {
                        if (isMoreThanFour) {
                            findViewById<TextView>(R.id.textStatus).text = ScreenMessages.getCameraReadyLabel()
                        } else {
                            findViewById<TextView>(R.id.textStatus).text = ScreenMessages.getLoadingLabel()
                        }
                    } else
                        findViewById<TextView>(R.id.textStatus).text = ScreenMessages.getKeepInCircleMessage()

                    if (isOneFace && isCenter) {
                        findViewById<ImageView>(R.id.imageView)
                            .setImageDrawable(
                                ContextCompat.getDrawable(
                                    this@SelfieFaceActivity,
                                    R.drawable.ic_ok
                                )
                            )
                    } else {
                        findViewById<ImageView>(R.id.imageView)
                            .setImageDrawable(
                                ContextCompat.getDrawable(
                                    this@SelfieFaceActivity,
                                    R.drawable.ic_wait
                                )
                            )
                    }
                }

            }
        })

    }

    private fun showPrepareText() {
        findViewById<TextView>(R.id.prepare_TextView).text = ScreenMessages.getSelfiePrepareMessage()
        findViewById<TextView>(R.id.textStatus).text = ScreenMessages.getKeepInCircleMessage()
    }

    private fun setupCaptureButton() {
        // A manual tap reports the action, hides the button and texts, and starts the same
        // countdown as the automatic path.
        findViewById<View>(R.id.takepicture_ImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                KycPageReporter().reportPageAction(this@SelfieFaceActivity, "SELFIE", "BUTTON_MANUAL_CAPTURE_SELFIE")
                findViewById<ImageView>(R.id.takepicture_ImageView).visibility = View.GONE

                findViewById<TextView>(R.id.textStatus).visibility = View.GONE
                findViewById<TextView>(R.id.subtitle_TextView).visibility = View.GONE
                findViewById<TextView>(R.id.tvCountKYC).visibility = View.GONE

                restartCaptureTimer()
            }
        })
    }

    private fun setupFrameLayout() {
        // This listener runs once: it removes itself first, so later layout passes do not resize
        // the frame again.
        findViewById<RelativeLayout>(R.id.frameFace_RelativeLayout).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {

                    try {
                        findViewById<RelativeLayout>(R.id.frameFace_RelativeLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val measuredWidth = findViewById<RelativeLayout>(R.id.frameFace_RelativeLayout).measuredWidth
                        val params =
                            findViewById<RelativeLayout>(R.id.frameFace_RelativeLayout).layoutParams as ViewGroup.LayoutParams
                        var width = measuredWidth
                        // The frame width is capped at 925 px and its height is 120% of the width.
                        // Example: a measured width of 1080 gives 925 by 1110, and 720 gives 720
                        // by 864.
                        if (width > 925) {
                            width = 925
                        }
                        params.height = width * 120 / 100
                        params.width = width
                        findViewById<RelativeLayout>(R.id.frameFace_RelativeLayout).layoutParams = params

                        // The two side views get zero width and weight 1, so they split the
                        // remaining row space equally around the centre view, which wraps its
                        // content.
                        val lp_left_right = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1.0f
                        )
                        val lp_center = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                        )

                        findViewById<View>(R.id.frameFaceRight).setLayoutParams(lp_left_right)
                        findViewById<View>(R.id.frameFaceLeft).setLayoutParams(lp_left_right)
                        findViewById<LinearLayout>(R.id.linearFaceCenter).setLayoutParams(lp_center)

                        val location = IntArray(2)

                        findViewById<RelativeLayout>(R.id.frameFace_RelativeLayout).getLocationOnScreen(
                            location
                        )

                        // The frame's screen x, y and measured height and width go into
                        // frameBounds through these setters. Setting new layout params has not yet
                        // triggered a new measure, so the sizes here are the ones from the pass
                        // that fired this listener.
                        frameBounds.setYawThreshold(location[0])
                        frameBounds.setPitchThreshold(location[1])
                        frameBounds.setRollThreshold(findViewById<RelativeLayout>(R.id.frameFace_RelativeLayout).measuredHeight)
                        frameBounds.setSmileThreshold(findViewById<RelativeLayout>(R.id.frameFace_RelativeLayout).measuredWidth)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            })
    }

    private fun setupVideoListeners() {
        // While the video buffers, the video spinner stays visible until buffering reaches 100
        // percent. At that point the spinner is hidden and the subtitle is shown.
        findViewById<VideoView>(R.id.human_videoView).setOnPreparedListener { mediaPlayer ->
            mediaPlayer.setOnBufferingUpdateListener { mediaPlayer, i ->
                if (i == 100) {
                    findViewById<RelativeLayout>(R.id.progressBackground_video).visibility = View.GONE
                    findViewById<TextView>(R.id.subtitle_TextView).visibility = View.VISIBLE
                } else {
                    findViewById<RelativeLayout>(R.id.progressBackground_video).visibility = View.VISIBLE
                }
            }
        }
        findViewById<VideoView>(R.id.human_videoView).setOnInfoListener { mediaPlayer, i, i2 ->
            if (i == 3) {
                findViewById<RelativeLayout>(R.id.progressBackground_video).visibility = View.GONE
            }
            false
        }

        // Playback is started only after the listeners are set, so the first buffering and info
        // events are not missed.
        playIntroVideo()
    }

    private fun showEmojiFor(data: DetectionState) {
        val emoji = findViewById<ImageView>(R.id.emijiImage)
        // frameIndex 0 to 3 loads the matching emoji drawable through Glide. Example: index 4
        // still gets its face-front prompt from getStatusMessage but no emoji, because it falls to
        // the hide branch.
        when (data.frameIndex) {
            2 -> {
                emoji.visibility = View.VISIBLE
                Glide.with(this)
                    .load(R.drawable.emoji_2)
                    .into(emoji)
            }

            1 -> {
                emoji.visibility = View.VISIBLE
                Glide.with(this)
                    .load(R.drawable.emoji_1)
                    .into(emoji)
            }

            0 -> {
                emoji.visibility = View.VISIBLE
                Glide.with(this)
                    .load(R.drawable.emoji_0)
                    .into(emoji)
            }

            3 -> {
                emoji.visibility = View.VISIBLE
                Glide.with(this)
                    .load(R.drawable.emoji_3)
                    .into(emoji)
            }

            else -> emoji.visibility = View.GONE
        }
    }

    // ── Dialogs ──────────────────────────────────────────────────────

    private fun showCompareFailDialog(activity: Activity) {
        // Uses the shared dialog_alert layout with only the OK button visible. Dismissing through
        // OK resets the screen with updateCaptureUi. Like the other dialogs, showing it sets
        // dialogShowing and stops the preview, and dismissing it clears dialogShowing.
        val builder = AlertDialog.Builder(activity)
        val dialog = builder.create()
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_alert, null)
        val buttonLayout = dialogView.findViewById<LinearLayout>(R.id.layoutAlert)
        val textTitle = dialogView.findViewById<TextView>(R.id.titleAlert)
        val textLeft = dialogView.findViewById<TextView>(R.id.buttonLeft)
        val textRight = dialogView.findViewById<TextView>(R.id.buttonRight)
        val line_between = dialogView.findViewById<View>(R.id.lineBetweenButton)

        textLeft.text = ScreenMessages.getRetakeAgainLabel()
        textRight.text = ScreenMessages.getOkLabel()
        textLeft.visibility = View.GONE
        line_between.visibility = View.GONE
        textTitle.text = ScreenMessages.getSelfieInstructionMessage()

        textRight.setOnClickListener {
            KycPageReporter().reportPageAction(this, "SELFIE", "BUTTON_RE_CAPTURE_SELFIE_ALERT_COMPARE_FAIL")
            if (dialog.isShowing()) {
                dialog.dismiss()
                updateCaptureUi()
                compareFailed = false

            }
        }

        // The click listener on the button row returns early so taps on its background do nothing.
        buttonLayout.setOnClickListener { v ->
            if (dialog.isShowing()) {
                return@setOnClickListener
            }
        }

        textLeft.setOnClickListener { v ->
            if (dialog.isShowing()) {
                dialog.dismiss()
                updateCaptureUi()
                compareFailed = false
            }
        }

        dialog.setCanceledOnTouchOutside(false)
        dialog.setView(dialogView)
        dialog.setOnDismissListener { dialog ->
            dialogShowing = false
        }

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // A dialog just built by builder.create() is never already showing, so this block always
        // runs.
        if (!dialog.isShowing()) {
            dialog.show()
            dialogShowing = true
            stopCameraPreview()

        }

    }

    /**
     * Cannot be cancelled, so only OK closes it. The dismiss listener then records result 7, sets
     * RESULT_OK, shows the progress overlay and hands the step's result to ResultHandler.
     */
    private fun showSuccessDialog(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        val dialog = builder.create()
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_alert, null)
        val buttonLayout = dialogView.findViewById<LinearLayout>(R.id.layoutAlert)
        val textTitle = dialogView.findViewById<TextView>(R.id.titleAlert)
        val textLeft = dialogView.findViewById<TextView>(R.id.buttonLeft)
        val textRight = dialogView.findViewById<TextView>(R.id.buttonRight)
        val line_between = dialogView.findViewById<View>(R.id.lineBetweenButton)

        textTitle.text = ScreenMessages.getSuccessMessage()
        textRight.text = ScreenMessages.getOkLabel()
        textLeft.visibility = View.GONE
        line_between.visibility = View.GONE
        textRight.setOnClickListener { view ->
            if (dialog.isShowing()) {
                dialog.dismiss()

            }
        }
        buttonLayout.setOnClickListener { view ->
            if (dialog.isShowing()) {
                return@setOnClickListener
            }
        }
        textLeft.setOnClickListener { view ->
            if (dialog.isShowing()) {
                return@setOnClickListener
            }
        }
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setView(dialogView)
        dialog.setOnDismissListener { dialog ->
            dialogShowing = false
            KycSdk.lastResultCode = 7
            val result = intent
            setResult(RESULT_OK, result)

            findViewById<RelativeLayout>(R.id.progressBackground).visibility = View.VISIBLE
            ResultHandler().submitResult(this, "SELFIE")

        }
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        if (!dialog.isShowing()) {
            dialogShowing = true
            dialog.show()
            stopCameraPreview()

        }

    }

    /**
     * With isFinal true, only OK is shown and it submits the result. With false, only the retake
     * button is shown and it resets the screen for another try. The only call in this class passes
     * false.
     */
    private fun showRetryDialog(activity: Activity, isFinal: Boolean) {
        val builder = AlertDialog.Builder(activity)
        val dialog = builder.create()

        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_alert, null)
        val buttonLayout = dialogView.findViewById<LinearLayout>(R.id.layoutAlert)
        val textTitle = dialogView.findViewById<TextView>(R.id.titleAlert)
        val textLeft = dialogView.findViewById<TextView>(R.id.buttonLeft)
        val textRight = dialogView.findViewById<TextView>(R.id.buttonRight)
        val line_between = dialogView.findViewById<View>(R.id.lineBetweenButton)

        textLeft.text = ScreenMessages.getRetakeAgainLabel()
        textRight.text = ScreenMessages.getOkLabel()
        if (isFinal) {
            textTitle.text = ScreenMessages.getSubmitMessage()
            textLeft.visibility = View.GONE
            line_between.visibility = View.GONE
        } else {
            textTitle.text = ScreenMessages.getMatchFailMessage()
            textRight.visibility = View.GONE
            line_between.visibility = View.GONE
        }

        textRight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                KycPageReporter().reportPageAction(this@SelfieFaceActivity, "SELFIE", "BUTTON_RE_CAPTURE_SELFIE_ALERT_COMPARE_FAIL")
                if (dialog.isShowing) {
                    dialog.dismiss()
                    ResultHandler().submitResult(this@SelfieFaceActivity, "SELFIE")
                }
            }
        })

        buttonLayout.setOnClickListener { v ->
            if (dialog.isShowing()) {
                return@setOnClickListener
            }
        }

        textLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (dialog.isShowing()) {
                    dialog.dismiss()
                    updateCaptureUi()
                }
            }
        })

        dialog.setCanceledOnTouchOutside(false)
        dialog.setView(dialogView)
        dialog.setOnDismissListener { dialog ->
            dialogShowing = false
        }

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        if (!dialog.isShowing()) {
            dialogShowing = true
            dialog.show()
            stopCameraPreview()

        }
    }

    /**
     * Cannot be cancelled. OK retries through updateCaptureUi while attempts remain. With none
     * left it calls selfieTimeout and finishes the activity with RESULT_OK when the answer
     * arrives, whatever it contains.
     */
    private fun showTimeoutDialog(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        val dialog = builder.create()
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_alert, null)
        val buttonLayout = dialogView.findViewById<LinearLayout>(R.id.layoutAlert)
        val textTitle = dialogView.findViewById<TextView>(R.id.titleAlert)
        val textLeft = dialogView.findViewById<TextView>(R.id.buttonLeft)
        val textRight = dialogView.findViewById<TextView>(R.id.buttonRight)
        val line_between = dialogView.findViewById<View>(R.id.lineBetweenButton)

        textTitle.text = ScreenMessages.getTimeoutMessage()
        textRight.text = ScreenMessages.getOkLabel()
        textLeft.visibility = View.GONE
        line_between.visibility = View.GONE
        textRight.setOnClickListener { view ->
            if (dialog.isShowing()) {
                dialog.dismiss()
                if (attemptsLeft > 0) {
                    updateCaptureUi()
                } else {
                    KycPageReporter().selfieTimeout(object : ResultCallback {
                        override fun onResult(result: String, code: Int) {
                            var jsonObject: JSONObject? = null
                            try {
                                jsonObject = JSONObject(result)
                            } catch (_: java.lang.Exception) {
                            }
                            if (jsonObject != null) {
                                var resultCode = ""
                                try {
                                    resultCode = jsonObject.getString("resultCode")
                                } catch (_: java.lang.Exception) {
                                }
                                var data: JSONObject? = null
                                try {
                                    data = jsonObject.getJSONObject("data")
                                } catch (_: java.lang.Exception) {
                                }
                                var redirectURL = ""
                                if (data != null) {
                                    try {
                                        redirectURL = data.getString("redirectURL")
                                    } catch (_: java.lang.Exception) {
                                    }
                                }

                                // Only resultCode "200" touches KycSdk.redirectUrl. Any other code
                                // leaves its previous value in place.
                                if (resultCode == "200") {
                                    // An empty or "null" redirectURL clears the redirect.
                                    // Otherwise the URL-encoded result code, message and
                                    // transaction id are appended as a query. Example: a
                                    // redirectURL R becomes
                                    // R?resultCode=…&resultMessage=…&transactionId=….
                                    if (redirectURL == "" || redirectURL.equals(
                                            "null",
                                            ignoreCase = true
                                        )
                                    ) {
                                        KycSdk.redirectUrl = ""
                                    } else {
                                        KycSdk.redirectUrl =
                                            redirectURL + "?resultCode=" + URLEncoder.encode(KycSettings.resultCode, "UTF-8") + "&resultMessage=" + URLEncoder.encode(KycSettings.resultMessage, "UTF-8") + "&transactionId=" + URLEncoder.encode(KycSettings.transactionId, "UTF-8")
                                    }
                                }
                            }
                            val intent = intent
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                    })

                    KycPageReporter().reportPageAction(this@SelfieFaceActivity, "SELFIE", "BUTTON_OK_SELFIE_ALERT_TIMEOUT")
                }
            }
        }
        // The listener on the button row does nothing, so a tap on the row between buttons has no
        // effect.
        buttonLayout.setOnClickListener { view -> }
        textLeft.setOnClickListener { view ->
            if (dialog.isShowing()) {
                dialog.dismiss()

            }
        }
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setView(dialogView)
        dialog.setOnDismissListener { dialog ->
            dialogShowing = false
        }
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        if (!dialog.isShowing()) {
            dialogShowing = true
            dialog.show()
            stopCameraPreview()

        }

    }

    // ── Timers ───────────────────────────────────────────────────────

    private fun restartCaptureTimer() {
        // Resets countdownSeconds and starts captureTimer. Both the manual button and the
        // blink-only detection branch reach beginCapture this way.
        faceCameraSource?.let {
            if (!it.isAutoFocusLocked()) {
                it.setAutoFocusLocked(false)
            }
        }
        countdownSeconds = KycSettings.retryDelay
        captureTimer.start()
        timerRunning = true
    }

    private fun startCameraPreview() {
        // The Camera2 source starts through startWithPrimary and the legacy one through
        // startWithSecondary. On IOException the source is released and set to null, so a later
        // takePicture through ?. does nothing.
        if (useFaceCamera) {
            val src = faceCameraSource
            if (src != null) {
                try {
                    findViewById<CameraSourcePreview>(R.id.preview).startWithPrimary(src, findViewById<GraphicOverlay>(R.id.faceOverlay))
                } catch (e: IOException) {
                    e.printStackTrace()
                    src.release()
                    faceCameraSource = null
                }
            }
        } else {
            val src = legacyCameraSource
            if (src != null) {
                try {
                    findViewById<CameraSourcePreview>(R.id.preview).startWithSecondary(src, findViewById<GraphicOverlay>(R.id.faceOverlay))
                } catch (e: IOException) {
                    e.printStackTrace()
                    src.release()
                    legacyCameraSource = null
                }
            }
        }
    }

    private fun stopCameraPreview() {
        // Sets cameraStopped so updateCaptureUi knows to rebuild the camera before the next
        // attempt.
        cameraStopped = true
        findViewById<CameraSourcePreview>(R.id.preview).stopSource()
    }

    // ── Capture ──────────────────────────────────────────────────────

    private fun beginCapture() {
        // The timeout is removed before the shutter fires, so it cannot show a dialog while the
        // photo is processed and compared. A missing source makes this call do nothing.
        handler.removeCallbacks(timeoutRunnable)

        if (useFaceCamera) {
            faceCameraSource?.takePicture(faceShutterCallback, faceImageCallback)
        } else {
            legacyCameraSource?.takePicture(shutterCallback, pictureCallback)
        }
    }

    // ── Activity result ─────────────────────────────────────────────

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any activity started from here returning, with any request or result code, closes this
        // screen with RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data)
        val intent = intent
        setResult(android.app.Activity.RESULT_OK, intent)
        finish()
    }

    // ── Back button ─────────────────────────────────────────────────

    override fun onBackPressed() {
        // Back does not call super, so the screen stays open until the cancel call answers. The
        // redirect handling then matches the timeout path before finishing with RESULT_OK.
        findViewById<RelativeLayout>(R.id.progressBackground).visibility = View.VISIBLE
        KycPageReporter().reportPageAction(this, "SELFIE", "BUTTON_CLOSE_SELFIE")
        KycPageReporter().cancelWithCallback("CompareFace", object : ResultCallback {
            override fun onResult(result: String, code: Int) {
                var jsonObject: JSONObject? = null
                try {
                    jsonObject = JSONObject(result)
                } catch (_: java.lang.Exception) {
                }
                if (jsonObject != null) {
                    var resultCode = ""
                    try {
                        resultCode = jsonObject.getString("resultCode")
                    } catch (_: java.lang.Exception) {
                    }
                    var data: JSONObject? = null
                    try {
                        data = jsonObject.getJSONObject("data")
                    } catch (_: java.lang.Exception) {
                    }
                    var redirectURL = ""
                    if (data != null) {
                        try {
                            redirectURL = data.getString("redirectURL")
                        } catch (_: java.lang.Exception) {
                        }
                    }

                    // As in the timeout path, a resultCode other than "200" leaves
                    // KycSdk.redirectUrl unchanged before the activity finishes.
                    if (resultCode == "200") {
                        if (redirectURL == "" || redirectURL.equals(
                                "null",
                                ignoreCase = true
                            )
                        ) {
                            KycSdk.redirectUrl = ""
                        } else {
                            KycSdk.redirectUrl =
                                redirectURL + "?resultCode=" + URLEncoder.encode(KycSettings.resultCode, "UTF-8") + "&resultMessage=" + URLEncoder.encode(KycSettings.resultMessage, "UTF-8") + "&transactionId=" + URLEncoder.encode(KycSettings.transactionId, "UTF-8")
                        }
                    }
                }
                val intent = intent
                setResult(RESULT_OK, intent)
                finish()
            }
        })

    }

}
