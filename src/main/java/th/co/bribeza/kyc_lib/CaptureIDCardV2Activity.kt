/*
 * Runs the ID-card front capture screen. It plays a guiding video, shows the legacy camera preview
 * on a TextureView, and takes one picture either on a tap or when a countdown ends. It then shows
 * that picture for review and, once confirmed, crops it, Base64-encodes it and posts it to the
 * card verification service. The texture listener and onStart open the camera, while
 * pictureCallback, onStop and surface destruction release it; previewStarted pairs the two so
 * neither side runs twice in a row. The frame geometry recorded in takePicture drives the crop in
 * callServiceApi, and handleCaptureResult either moves to the next activity or offers retakes
 * until attemptCount reaches KycSettings.maxFailures.
 */
package th.co.bribeza.kyc_lib

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import java.io.IOException
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject

import th.co.bribeza.kyc_lib.callback.AlertDialogHelper
import th.co.bribeza.kyc_lib.callback.BitmapUtils
import th.co.bribeza.kyc_lib.callback.BooleanCallback
import th.co.bribeza.kyc_lib.callback.CapturedImages
import th.co.bribeza.kyc_lib.callback.ImageFileSaver
import th.co.bribeza.kyc_lib.callback.KycSettings
import th.co.bribeza.kyc_lib.callback.ResultHandler
import th.co.bribeza.kyc_lib.callback.TestFlags
import th.co.bribeza.kyc_lib.camera.CameraV1Util
import th.co.bribeza.kyc_lib.callback2.ResultCallback
import th.co.bribeza.kyc_lib.humanity_check.camera_control.AutoFitTextureView
import th.co.bribeza.kyc_lib.net.ApiConfig
import th.co.bribeza.kyc_lib.net.HttpClient
import th.co.bribeza.kyc_lib.net.ResponseCallback
import th.co.bribeza.kyc_lib.net.SimpleHttpClient
import th.co.bribeza.kyc_lib.response.KycJsonParser
import th.co.bribeza.kyc_lib.response.KycPayloadData

class CaptureIDCardV2Activity : AppCompatActivity() {

    /**
     * True from takePicture until showCaptureView resets it. While it is true, the video callbacks
     * and startAutoCapture leave the capture button hidden.
     */
    private var cameraBusy: Boolean = false
    /**
     * Camera index passed to CameraV1Util for opening the camera and for computing orientation.
     * Nothing in this class changes it.
     */
    private var cameraId: Int = 0
    private var camera: Camera? = null
    /**
     * Playback position of the guiding video, saved when a picture is taken so that
     * showCaptureView can resume the video from the same point.
     */
    var videoPosition: Int = 0
    /**
     * Incremented once per service response. handleCaptureResult compares it with
     * KycSettings.maxFailures, and callServiceApi derives the "remaining" field from it.
     */
    var attemptCount: Int = 0
    /**
     * Screen position and size of the card frame, captured in takePicture and consumed by the crop
     * in callServiceApi.
     */
    private var frameX: Int = 0
    private var frameY: Int = 0
    private var frameHeight: Int = 0
    private var frameWidth: Int = 0
    /**
     * Drives onCountdownTick once per second. It is cancelled when the countdown reaches zero.
     */
    private var captureTimer: Timer? = null
    /**
     * Set by a manual capture tap or by back. Once true, startAutoCapture no longer starts a
     * countdown and only re-shows the capture button.
     */
    private var autoTakeEnabled: Boolean = false
    /**
     * Stops a running countdown from taking a picture after the user has pressed back.
     */
    private var backPressed: Boolean = false
    /**
     * Guard shared by startPreview and stopCamera. A start only runs while it is false and a stop
     * only while it is true.
     */
    private var previewStarted: Boolean = false
    /**
     * Set when the video request fails or when the greeting video finishes. It selects the branch
     * in playGuidingVideo and, together with videoDone, decides whether showCaptureView hides the
     * video.
     */
    private var videoUnavailable: Boolean = false
    /**
     * Set when the guiding video errors, fails to load or finishes its last clip. After that
     * point, showCaptureView hides the video instead of resuming it.
     */
    private var videoDone: Boolean = false
    /**
     * Blocks a second submit while a request is in flight. showCaptureView clears it for the next
     * attempt.
     */
    private var useImageClicked: Boolean = false
    /**
     * Source of the greeting and step video URLs used by setupVideo and playGuidingVideo.
     */
    private var apiConfig: ApiConfig = ApiConfig()
    /**
     * Used both for the back-side activity and the selfie activity. An OK result under this code
     * finishes this screen with OK.
     */
    private val REQUEST_CODE_SELFIE: Int = 885
    private val REQUEST_CODE_BACK: Int = 886
    private val REQUEST_CODE_PARENT: Int = 344
    /**
     * Seconds left before auto capture, starting from KycSettings.threshold. onCountdownTick
     * decrements it on every tick, including the one that fires the shot.
     */
    private var countdown: Int = KycSettings.threshold

    /**
     * Opens the camera sized to the surface and starts the preview once the TextureView's surface
     * exists. When the surface is destroyed it stops and releases the camera; returning true lets
     * the view release the SurfaceTexture itself.
     */
    private val textureListener: TextureView.SurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: android.graphics.SurfaceTexture, width: Int, height: Int) {
            openCamera(width, height)
            startPreview(surface)
        }
        override fun onSurfaceTextureSizeChanged(surface: android.graphics.SurfaceTexture, width: Int, height: Int) {}
        override fun onSurfaceTextureDestroyed(surface: android.graphics.SurfaceTexture): Boolean {
            stopCamera()
            return true
        }
        override fun onSurfaceTextureUpdated(surface: android.graphics.SurfaceTexture) {}
    }

    /**
     * Does nothing. It only fills the shutter argument of takePicture.
     */
    private val shutterCallback: Camera.ShutterCallback = Camera.ShutterCallback { }

    /**
     * Receives the JPEG bytes from takePicture and switches the screen to review mode. It decodes
     * the picture, prepares a resized and rotated copy for the preview, saves the raw bytes with
     * an EXIF orientation, and pauses the guiding video. It releases the camera at the end, so a
     * retake must reopen it.
     */
    private val pictureCallback: Camera.PictureCallback = Camera.PictureCallback { data, camera ->
        val showImageRelativeLayout = findViewById<RelativeLayout>(ViewIds.showImageRelativeLayout)
        // Review layout is shown before decoding, so it appears even if decoding fails and no
        // image is set.
        showImageRelativeLayout.visibility = View.VISIBLE
        val linearButton = findViewById<LinearLayout>(ViewIds.linearButton)
        linearButton.visibility = View.GONE

        var bitmap: Bitmap? = null
        try {
            // Test switch that forces the decode error path.
            if (TestFlags.pictureBitmap) throw Exception("test_pictureBitmap_error")
            // If decoding throws, bitmap stays null and all image handling below is skipped. The
            // original bitmap is stored so callServiceApi can fall back to it.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options())
            CapturedImages.original = bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "pictureBitmap : $e")
        }

        if (bitmap != null) {
            try {
                // Either test switch forces the catch branch. That branch shows the unrotated
                // decoded bitmap and then performs the same save and UI steps.
                if (TestFlags.resizeDownPreview) throw Exception("test_resizeDownPreview_error")
                val bitmapUtils = BitmapUtils()
                CapturedImages.resized = bitmapUtils.resizeLongSideTo1280Second(bitmap)
                if (TestFlags.modifyOrientation) throw Exception("test_modifyOrientation_error")
                // Rotated result replaces the resized copy. The later resize, crop and encode
                // steps in callServiceApi all work on this shared value.
                CapturedImages.resized = bitmapUtils.orientUpright(CapturedImages.resized!!, this@CaptureIDCardV2Activity, true)
                val previewImage = findViewById<ImageView>(ViewIds.previewImage)
                previewImage.setImageBitmap(CapturedImages.resized)
                // Saves the camera's raw JPEG bytes, not the processed bitmap, so the orientation
                // is written as EXIF instead of being applied to pixels.
                val savedFile = ImageFileSaver.saveImageToFile(this@CaptureIDCardV2Activity, data)
                if (savedFile != null) {
                    // EXIF angle is the same display-orientation value that openCamera applies to
                    // the preview.
                    val angle = CameraV1Util.getCameraDisplayOrientation(this@CaptureIDCardV2Activity, cameraId)
                    CameraV1Util.writeExifOrientation(savedFile, angle)
                    ImageFileSaver.broadcastMediaScan(this@CaptureIDCardV2Activity, savedFile)
                }
                val subtitleTextView = findViewById<TextView>(ViewIds.subtitleTextView)
                subtitleTextView.visibility = View.GONE
                val guidingVideoView = findViewById<VideoView>(ViewIds.guidingVideoView)
                guidingVideoView.pause()
                // Position is read after pausing, so resuming in showCaptureView continues from
                // the frame where the shot was taken.
                videoPosition = guidingVideoView.currentPosition
                guidingVideoView.visibility = View.GONE
            } catch (e: Exception) {
                e.printStackTrace()
                KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "pictureCallback : $e")
                // Fallback path: uses the decoded bitmap as it is, without resizing or rotation,
                // for both the preview and the later upload.
                CapturedImages.resized = bitmap
                val previewImage = findViewById<ImageView>(ViewIds.previewImage)
                previewImage.setImageBitmap(CapturedImages.resized)
                val savedFile = ImageFileSaver.saveImageToFile(this@CaptureIDCardV2Activity, data)
                if (savedFile != null) {
                    val angle = CameraV1Util.getCameraDisplayOrientation(this@CaptureIDCardV2Activity, cameraId)
                    CameraV1Util.writeExifOrientation(savedFile, angle)
                    ImageFileSaver.broadcastMediaScan(this@CaptureIDCardV2Activity, savedFile)
                }
                val subtitleTextView = findViewById<TextView>(ViewIds.subtitleTextView)
                subtitleTextView.visibility = View.GONE
                val guidingVideoView = findViewById<VideoView>(ViewIds.guidingVideoView)
                guidingVideoView.pause()
                videoPosition = guidingVideoView.currentPosition
                guidingVideoView.visibility = View.GONE
            }
        }
        // Releases the camera after every shot. A retake reopens it through showCaptureView.
        stopCamera()
    }

    /**
     * Focus result is ignored. The autofocus button only triggers focusing.
     */
    private val autoFocusCallback: Camera.AutoFocusCallback = Camera.AutoFocusCallback { success, camera -> }

    /**
     * Runs inside an AsyncTask's doInBackground after "use photo". It prepares the shared resized
     * image (resize, optional crop, Base64) and posts it with an auth token and channel headers.
     * The outcome arrives in the ResponseCallback, which hands it to handleCaptureResult.
     */
    private fun callServiceApi() {
        val config = ApiConfig()
        val baseUrl = ApiConfig.baseUrl
        val servicePath = config.verifyCardPath
        val client = HttpClient()
        val headers = HashMap<String, String>()
        headers["Authorization"] = KycSettings.accessToken
        headers["channel"] = KycSettings.channel
        client.setHeaders(headers)

        val bitmapUtils = BitmapUtils()
        try {
            // If resized is null, the non-null assertion throws. The throw is caught here and
            // reported, and later steps see the null and fall back to the original bitmap.
            CapturedImages.resized = bitmapUtils.resizeLongSideTo1280(CapturedImages.resized!!)
        } catch (e: Exception) {
            e.printStackTrace()
            KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "callServiceApi resizeDownCall : $e")
        }

        // Crop to the on-screen card frame when its position is known
        var cropError: Exception? = null
        // Test switch that simulates a crop failure without touching the image.
        if (TestFlags.cropCall) {
            cropError = Exception("test_callServiceApi_crop_error")
        } else {
            try {
                CapturedImages.resized?.let {
                    // Crop only runs when the frame's recorded screen position is non-negative.
                    // Otherwise the uncropped image is sent. Height is passed before width.
                    if (frameX >= 0 && frameY >= 0) {
                        CapturedImages.resized = bitmapUtils.cropToDisplay(
                            it,
                            this@CaptureIDCardV2Activity,
                            frameX, frameY, frameHeight, frameWidth
                        )
                    }
                }
            } catch (e: Exception) {
                // A crop failure leaves the uncropped image in place, and the request still goes
                // out.
                cropError = e
            }
        }
        if (cropError != null) {
            cropError.printStackTrace()
            KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "callServiceApi crop : $cropError")
        }

        // Fall back to the original picture if the processed one cannot be encoded
        var useOriginalFallback = false
        try {
            if (TestFlags.encodeBase64) throw Exception("test_picture_card_encodeToStringBase64_error")
            // A null resized image takes the elvis branch and switches to the original bitmap
            // instead of throwing.
            CapturedImages.resized?.let {
                CapturedImages.base64Image = bitmapUtils.toBase64(it)
            } ?: run { useOriginalFallback = true }
        } catch (e: Exception) {
            e.printStackTrace()
            KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "callServiceApi encodeToStringBase64 : $e")
            useOriginalFallback = true
        }
        // Second attempt with the original picture. If original is also null or encoding fails
        // again, base64Image is not assigned here.
        if (useOriginalFallback) {
            try {
                if (TestFlags.encodeBase64) throw Exception("test_picture_card_encodeToStringBase64_error")
                CapturedImages.original?.let {
                    CapturedImages.base64Image = bitmapUtils.toBase64(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "callServiceApi encodeToStringBase64 : $e")
            }
        }

        // Request body. "remaining" is the count of attempts still allowed after this one: with
        // maxFailures 3 and attemptCount 0 it is "2", and with attemptCount 2 it is "0".
        val json = JSONObject()
        try {
            json.put("idCardImage", CapturedImages.base64Image)
            json.put("channel", "idcard")
            json.put("remaining", "${KycSettings.maxFailures - attemptCount - 1}")
        } catch (ignored: Exception) {
        }

        client.postJson(baseUrl + servicePath, json, object : ResponseCallback {
            override fun onResponse(resultString: String, statusCode: Int) {
                val useImageTextView = findViewById<TextView>(ViewIds.useImageTextView)
                // Re-enables the use-photo control and hides the spinner before the result is
                // evaluated, for every status.
                useImageTextView.isEnabled = true
                val progressBackground = findViewById<RelativeLayout>(ViewIds.progressBackground)
                progressBackground.visibility = View.GONE
                // Counted before handleCaptureResult, so the limit check includes this attempt.
                // With maxFailures 3, the third failed response makes attemptCount 3, which is not
                // below 3, so no retake is offered.
                attemptCount++
                handleCaptureResult(resultString)
            }
        })
    }

    /**
     * Shown once the failure limit is reached. Whatever the dialog returns, it shows the spinner
     * and hands the outcome to ResultHandler.submitResult.
     */
    private fun showExceedLimitAlert() {
        AlertDialogHelper().showDialogWithCallback(
            this@CaptureIDCardV2Activity,
            "${resources.getString(StringIds.exceedLimitMessage)}",
            object : BooleanCallback {
                override fun onResult(result: Boolean?) {
                    val progressBackground = findViewById<RelativeLayout>(ViewIds.progressBackground)
                    progressBackground.visibility = View.VISIBLE
                    ResultHandler().submitResult(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD")
                }
            }
        )
    }

    /**
     * Returns from review mode to capture mode for a retake. The camera is reopened only if the
     * surface still exists, because pictureCallback has released it; otherwise textureListener
     * opens it when the surface appears.
     */
    private fun showCaptureView() {
        val textureView = findViewById<AutoFitTextureView>(ViewIds.textureViewCamera)
        if (textureView.isAvailable) {
            openCamera(textureView.width, textureView.height)
            val surfaceTexture = textureView.surfaceTexture
            if (surfaceTexture != null) {
                startPreview(surfaceTexture)
            }
        }
        val showImageRelativeLayout = findViewById<RelativeLayout>(ViewIds.showImageRelativeLayout)
        showImageRelativeLayout.visibility = View.GONE
        // Clearing both flags allows a new shot and a new submit.
        cameraBusy = false
        val takePictureImageView = findViewById<ImageView>(ViewIds.takePictureImageView)
        takePictureImageView.visibility = View.VISIBLE
        useImageClicked = false
        // Video is hidden for good only when it failed or finished the greeting AND has ended. In
        // every other case it resumes from videoPosition.
        if (videoUnavailable && videoDone) {
            val subtitleTextView = findViewById<TextView>(ViewIds.subtitleTextView)
            subtitleTextView.visibility = View.GONE
            val guidingVideoView = findViewById<VideoView>(ViewIds.guidingVideoView)
            guidingVideoView.stopPlayback()
            guidingVideoView.visibility = View.GONE
        } else {
            val subtitleTextView = findViewById<TextView>(ViewIds.subtitleTextView)
            subtitleTextView.visibility = View.VISIBLE
            val guidingVideoView = findViewById<VideoView>(ViewIds.guidingVideoView)
            guidingVideoView.seekTo(videoPosition)
            guidingVideoView.start()
            guidingVideoView.visibility = View.VISIBLE
        }
        val frameIdcard = findViewById<ImageView>(ViewIds.frameIdcard)
        frameIdcard.visibility = View.VISIBLE
        val baseFrameRelativeLayout = findViewById<LinearLayout>(ViewIds.baseFrameRelativeLayout)
        baseFrameRelativeLayout.visibility = View.VISIBLE
        val frameIdcardPicture = findViewById<ImageView>(ViewIds.frameIdcardPicture)
        frameIdcardPicture.visibility = View.VISIBLE
    }

    /**
     * Does nothing when no camera is open, for example while the review screen is showing.
     */
    private fun autoFocus() {
        camera?.autoFocus(autoFocusCallback)
    }

    /**
     * Parses the service reply and routes the flow. Invalid JSON leaves payload at its defaults,
     * which then counts as a failure. On success it launches the next activity; on failure it
     * offers a retake, the limit dialog or a service-error close, depending on attemptCount and
     * whether a body was received.
     */
    private fun handleCaptureResult(resultStr: String) {
        val payload = KycPayloadData()
        var jsonObj: JSONObject? = null
        try {
            jsonObj = JSONObject(resultStr)
        } catch (ignored: JSONException) {
        }
        if (jsonObj != null) {
            // Reason handling and parsing run only for valid JSON. KycSettings.idCard is only
            // updated then.
            ResultHandler().handleReason(jsonObj)
            KycJsonParser.readApiResponse(payload, jsonObj)
            val raw = payload.info.ocrResult.idCardInfo.idNumber
            // Strips spaces from the OCR'd ID number, e.g. "1 2345 67890 12 3" becomes
            // "1234567890123".
            KycSettings.idCard = raw.replace("[ ]".toRegex(), "")
        }

        // Success is decided by payload.name equal to "200", as filled by KycJsonParser.
        if (payload.name == "200") {
            // With stepCount 5 the back-side capture comes next and receives the OCR result.
            // Otherwise the selfie step comes next. Both are launched under REQUEST_CODE_SELFIE.
            if (KycSettings.stepCount == 5) {
                val intent = Intent(this@CaptureIDCardV2Activity, CaptureIDCardV2BackActivity::class.java)
                intent.putExtra("ocrResult", payload.info.ocrResult)
                startActivityForResult(intent, REQUEST_CODE_SELFIE)
            } else {
                startActivityForResult(Intent(this@CaptureIDCardV2Activity, SelfieFaceActivity::class.java), REQUEST_CODE_SELFIE)
            }
        } else {
            KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", resultStr)
            // Retakes are allowed while attemptCount is still below the limit. Confirming the
            // dialog returns to capture mode.
            if (attemptCount < KycSettings.maxFailures) {
                AlertDialogHelper().showDialogWithCallback(
                    this@CaptureIDCardV2Activity,
                    "${resources.getString(StringIds.retakeIdCardMessage)}",
                    object : BooleanCallback {
                        override fun onResult(result: Boolean?) {
                            KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "BUTTON_OK_ALERT_RE_CAPTURE_IDCARD")
                            showCaptureView()
                        }
                    }
                )
            } else {
                // A non-empty reply at the limit counts as exhausted retries. An empty reply is
                // treated as a service error and closes the page through handleActivityClose.
                if (resultStr != "") {
                    KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "REMAINING_EXCEEDLIMIT_ZERO")
                    showExceedLimitAlert()
                } else {
                    AlertDialogHelper().showDialogWithCallback(
                        this@CaptureIDCardV2Activity,
                        "${resources.getString(StringIds.serviceErrorMessage)}",
                        object : BooleanCallback {
                            override fun onResult(result: Boolean?) {
                                val progressBg = findViewById<RelativeLayout>(ViewIds.progressBackground)
                                progressBg.visibility = View.VISIBLE
                                KycPageReporter().handleActivityClose(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD")
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Sizes the card frame and the small picture frame from the card frame's first measured size.
     * The listener removes itself, so the sizing runs only once. Integer division truncates, e.g.
     * 333 * 64 / 100 = 213.
     */
    private fun adjustFrameLayout() {
        val frameIdcard = findViewById<ImageView>(ViewIds.frameIdcard)
        frameIdcard.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val frameIdcard = findViewById<ImageView>(ViewIds.frameIdcard)
                frameIdcard.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val config = resources.configuration.orientation
                // Landscape scales from height. With height 500: frame width 780, picture frame
                // 205 high and 165 wide, end margin 30, bottom margin 55.
                if (config == Configuration.ORIENTATION_LANDSCAPE) {
                    val height = frameIdcard.measuredHeight
                    val params = frameIdcard.layoutParams
                    params.width = height * 156 / 100
                    findViewById<ImageView>(ViewIds.frameIdcard).layoutParams = params
                    val frameIdcard2 = findViewById<ImageView>(ViewIds.frameIdcardPicture)
                    val params2 = frameIdcard2.layoutParams
                    params2.height = height * 41 / 100
                    params2.width = height * 33 / 100
                    findViewById<ImageView>(ViewIds.frameIdcardPicture).layoutParams = params2
                    val params3 = frameIdcard2.layoutParams
                    // Cast requires the picture frame's parent to be a RelativeLayout; any other
                    // parent throws ClassCastException.
                    val relativeParams = params3 as RelativeLayout.LayoutParams
                    relativeParams.marginEnd = height * 6 / 100
                    relativeParams.bottomMargin = height * 11 / 100
                    findViewById<ImageView>(ViewIds.frameIdcardPicture).layoutParams = relativeParams
                } else {
                    // Portrait scales from width. With width 1000: frame height 640, picture frame
                    // 280 high and 230 wide, end margin 40, bottom margin 60.
                    val width = frameIdcard.measuredWidth
                    val params = frameIdcard.layoutParams
                    params.height = width * 64 / 100
                    findViewById<ImageView>(ViewIds.frameIdcard).layoutParams = params
                    val frameIdcard2 = findViewById<ImageView>(ViewIds.frameIdcardPicture)
                    val params2 = frameIdcard2.layoutParams
                    params2.height = width * 28 / 100
                    params2.width = width * 23 / 100
                    findViewById<ImageView>(ViewIds.frameIdcardPicture).layoutParams = params2
                    val params3 = frameIdcard2.layoutParams
                    val relativeParams = params3 as RelativeLayout.LayoutParams
                    relativeParams.marginEnd = width * 4 / 100
                    relativeParams.bottomMargin = width * 6 / 100
                    findViewById<ImageView>(ViewIds.frameIdcardPicture).layoutParams = relativeParams
                }
            }
        })
    }

    /**
     * Wires the capture, focus, retake, use-photo and negative-effect controls. It must run after
     * setContentView because every lookup relies on the inflated layout.
     */
    private fun setupClickListeners() {
        val takePictureImageView = findViewById<ImageView>(ViewIds.takePictureImageView)
        takePictureImageView.setOnClickListener {
            KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "BUTTON_CAPTURE_IDCARD")
            try {
                if (TestFlags.takePicture) throw Exception("test_takePicture_error")
                // Errors are caught and reported, so a failed shot leaves the screen in place.
                takePicture()
            } catch (e: Exception) {
                e.printStackTrace()
                KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "takePicture : $e")
            }
            // Set even when the shot fails, so the automatic countdown will not start afterwards.
            autoTakeEnabled = true
        }

        val autoFocusButton = findViewById<Button>(ViewIds.autoFocusButton)
        autoFocusButton.setOnClickListener { autoFocus() }

        val retakeTextView = findViewById<TextView>(ViewIds.retakeTextView)
        retakeTextView.setOnClickListener {
            KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "BUTTON_RE_CAPTURE_IDCARD")
            showCaptureView()
        }

        val useImageTextView = findViewById<TextView>(ViewIds.useImageTextView)
        useImageTextView.setOnClickListener {
            // Guard against double taps until showCaptureView or a new attempt clears it.
            if (!useImageClicked) {
                useImageClicked = true
                KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "BUTTON_USE_PHOTO")
                val progressBg = findViewById<RelativeLayout>(ViewIds.progressBackground)
                progressBg.visibility = View.VISIBLE
                // Network work runs off the main thread. The task's own result is ignored, and the
                // UI is updated from the HTTP response callback.
                object : AsyncTask<String, Void, String>() {
                    override fun doInBackground(vararg params: String): String {
                        callServiceApi()
                        return ""
                    }
                    override fun onPostExecute(result: String) {}
                }.execute()
            }
        }

        val negativeToggle = findViewById<ToggleButton>(ViewIds.negativeToggle)
        // Toggling switches the preview's colour effect between negative and none.
        negativeToggle.setOnCheckedChangeListener { buttonView, isChecked -> setNegativeEffect(isChecked) }
    }

    /**
     * Called once the guiding video ends or errors. If the user has not captured manually, it
     * hides the button and starts the countdown; otherwise it only shows the button again, unless
     * a shot is in progress.
     */
    private fun startAutoCapture() {
        if (!autoTakeEnabled) {
            if (!cameraBusy) {
                val takePictureImageView = findViewById<ImageView>(ViewIds.takePictureImageView)
                takePictureImageView.visibility = View.GONE
                try {
                    if (TestFlags.autoTakePicture) throw Exception("test_autoTakePicture_error")
                    startCountdownTimer()
                } catch (e: Exception) {
                    e.printStackTrace()
                    KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "autoTakePicture : $e")
                }
            }
        } else {
            if (!cameraBusy) {
                val takePictureImageView = findViewById<ImageView>(ViewIds.takePictureImageView)
                takePictureImageView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Opens the camera and configures it before preview. It sets display orientation, a preview
     * size close to the view with a matching transform, a picture size, and continuous-video focus
     * when supported. All parameters are applied in one assignment at the end; a null camera only
     * shows a toast.
     */
    private fun openCamera(width: Int, height: Int) {
        camera = CameraV1Util.openCamera(cameraId)
        camera?.let { cam ->
            val degrees = CameraV1Util.getCameraDisplayOrientation(this@CaptureIDCardV2Activity, cameraId)
            cam.setDisplayOrientation(degrees)
            val params = cam.parameters
            val previewSize = CameraV1Util.getBestPreviewSize(params.supportedPreviewSizes, width, height, this@CaptureIDCardV2Activity)
            if (previewSize != null) {
                params.setPreviewSize(previewSize.width, previewSize.height)
                val textureView = findViewById<AutoFitTextureView>(ViewIds.textureViewCamera)
                // Transform maps the chosen preview size onto the view's size at the current
                // rotation.
                textureView.setTransform(CameraV1Util.getTransformMatrix(degrees, width.toFloat(), height.toFloat(), previewSize.width.toFloat(), previewSize.height.toFloat()))
            }
            val pictureSize = CameraV1Util.getBestPictureSize(params.supportedPictureSizes, this@CaptureIDCardV2Activity)
            if (pictureSize != null) {
                params.setPictureSize(pictureSize.width, pictureSize.height)
            }
            if (CameraV1Util.supportsContinuousVideo(params.supportedFocusModes)) {
                params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            }
            // Parameters are a copy, so none of the changes above take effect until they are set
            // back here.
            cam.parameters = params
        } ?: run {
            Toast.makeText(this@CaptureIDCardV2Activity, StringIds.cameraUnavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts the preview once per open camera. The flag is set before trying, so it stays true
     * even when the camera is null or the setup throws, and a later stopCamera still runs.
     */
    private fun startPreview(surface: android.graphics.SurfaceTexture) {
        if (!previewStarted) {
            previewStarted = true
            try {
                camera?.setPreviewTexture(surface)
                camera?.startPreview()
            } catch (e: IOException) {
                Log.e(TAG, "Error start camera preview: ${e.message}")
            }
        }
    }

    /**
     * Stops and releases the camera only when a preview was started, then clears the reference so
     * openCamera must run again.
     */
    private fun stopCamera() {
        if (previewStarted) {
            previewStarted = false
            try {
                camera?.stopPreview()
                camera?.release()
                camera = null
            } catch (e: Exception) {
                e.printStackTrace()
                KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "stopCamera : $e")
                Log.e(TAG, "Error stop camera preview: ${e.message}")
            }
        }
    }

    /**
     * Records the card frame's screen position and size while it is still visible, then hides the
     * overlays and requests a JPEG. The result arrives asynchronously in pictureCallback, and
     * cameraBusy stays true until showCaptureView.
     */
    private fun takePicture() {
        val locationArray = IntArray(2)
        val frameIdcard = findViewById<ImageView>(ViewIds.frameIdcard)
        frameIdcard.getLocationOnScreen(locationArray)
        frameX = locationArray[0]
        frameY = locationArray[1]
        frameHeight = frameIdcard.measuredHeight
        frameWidth = frameIdcard.measuredWidth
        cameraBusy = true
        val takePictureImageView = findViewById<ImageView>(ViewIds.takePictureImageView)
        takePictureImageView.visibility = View.GONE
        frameIdcard.visibility = View.GONE
        val baseFrameRelativeLayout = findViewById<LinearLayout>(ViewIds.baseFrameRelativeLayout)
        baseFrameRelativeLayout.visibility = View.GONE
        val frameIdcardPicture = findViewById<ImageView>(ViewIds.frameIdcardPicture)
        frameIdcardPicture.visibility = View.GONE
        val subtitleTextView = findViewById<TextView>(ViewIds.subtitleTextView)
        subtitleTextView.visibility = View.GONE
        camera?.takePicture(shutterCallback, null, null, pictureCallback)
    }

    /**
     * Runs on the Timer thread and moves its work to the UI thread. With countdown 3, ticks at 0,
     * 1 and 2 seconds show 3, 2 and 1. The tick at 3 seconds cancels the timer, clears the text
     * and shoots unless back was pressed, leaving countdown at -1.
     */
    private fun onCountdownTick() {
        runOnUiThread {
            if (countdown > 0) {
                try {
                    val countdownText = findViewById<AppCompatTextView>(ViewIds.countdownText)
                    // Missing or failing view lookups are ignored so the tick still counts down.
                    countdownText.setText(countdown.toString())
                } catch (ignored: Exception) {
                }
            } else {
                captureTimer?.cancel()
                try {
                    val countdownText = findViewById<AppCompatTextView>(ViewIds.countdownText)
                    countdownText.setText("")
                } catch (ignored: Exception) {
                }
                if (!backPressed) {
                    try {
                        if (TestFlags.takePicture) throw Exception("test_takePicture_error")
                        takePicture()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "takePicture : $e")
                    }
                }
            }
            countdown--
        }
    }

    /**
     * Applies or clears the negative colour effect on the open camera. If negative is unsupported
     * it shows a toast and reapplies the parameters unchanged. Nothing happens without an open
     * camera.
     */
    private fun setNegativeEffect(shouldApply: Boolean) {
        val cam = camera
        if (cam != null) {
            val params = cam.parameters
            val effects = params.supportedColorEffects
            if (effects != null) {
                if (effects.contains(Camera.Parameters.EFFECT_NEGATIVE)) {
                    if (shouldApply) {
                        params.colorEffect = Camera.Parameters.EFFECT_NEGATIVE
                    } else {
                        params.colorEffect = Camera.Parameters.EFFECT_NONE
                    }
                } else {
                    Toast.makeText(this@CaptureIDCardV2Activity, StringIds.negativeEffectUnsupported, Toast.LENGTH_SHORT).show()
                }
            }
            cam.parameters = params
        }
    }

    /**
     * Configures the guiding video's listeners and then loads the greeting clip. setZOrderOnTop
     * puts the video surface above the window so it draws over the camera preview.
     */
    private fun setupVideo() {
        val guidingVideoView = findViewById<VideoView>(ViewIds.guidingVideoView)
        guidingVideoView.setZOrderOnTop(true)
        guidingVideoView.setOnPreparedListener { mediaPlayer ->
            mediaPlayer.setOnBufferingUpdateListener { mp, percent ->
                if (percent == 100) {
                    val progressBackgroundVideo = findViewById<RelativeLayout>(ViewIds.progressBackgroundVideo)
                    progressBackgroundVideo.visibility = View.GONE
                    val subtitleTextView = findViewById<TextView>(ViewIds.subtitleTextView)
                    subtitleTextView.visibility = View.VISIBLE
                } else {
                    val progressBackgroundVideo = findViewById<RelativeLayout>(ViewIds.progressBackgroundVideo)
                    progressBackgroundVideo.visibility = View.VISIBLE
                }
            }
        }
        guidingVideoView.setOnInfoListener { mp, what, extra ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                val progressBackgroundVideo = findViewById<RelativeLayout>(ViewIds.progressBackgroundVideo)
                progressBackgroundVideo.visibility = View.GONE
                val guidingVideoView = findViewById<VideoView>(ViewIds.guidingVideoView)
                guidingVideoView.visibility = View.VISIBLE
            }
            false
        }
        // On a playback error the video is dropped. After 3 s the step-one message is shown, and
        // after another 3 s the subtitle is hidden and auto capture starts. Returning true marks
        // the error handled, so VideoView shows no error dialog.
        guidingVideoView.setOnErrorListener { mp, what, extra ->
            findViewById<VideoView>(ViewIds.guidingVideoView).stopPlayback()
            videoDone = true
            findViewById<VideoView>(ViewIds.guidingVideoView).visibility = View.GONE
            findViewById<RelativeLayout>(ViewIds.videoRelativeLayout).visibility = View.GONE
            if (!cameraBusy) {
                findViewById<ImageView>(ViewIds.takePictureImageView).visibility = View.VISIBLE
            }

            Handler().postDelayed({
                val subtitleTextView = findViewById<TextView>(ViewIds.subtitleTextView)
                if (subtitleTextView != null) {
                    subtitleTextView.text = KycSettings.step1Message
                }
                Handler().postDelayed({
                    val subtitleTextView = findViewById<TextView>(ViewIds.subtitleTextView)
                    subtitleTextView.visibility = View.GONE
                    startAutoCapture()
                }, 3000L)
            }, 3000L)
            true
        }
        // Sequence 0 selects the first greeting URL; any other value selects the second.
        val videoUri = if (KycSettings.sequence == 0) {
            Uri.parse(apiConfig.greetingVideoUrl1)
        } else {
            Uri.parse(apiConfig.greetingVideoUrl2)
        }
        val subtitle = findViewById<TextView>(ViewIds.subtitleTextView)
        subtitle.visibility = View.VISIBLE
        subtitle.text = KycSettings.greetingMessage
        playGuidingVideo(videoUri)
    }

    /**
     * Starts a new timer whose first tick runs immediately and then every 1000 ms on the timer's
     * own thread.
     */
    fun startCountdownTimer() {
        captureTimer = Timer()
        captureTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                onCountdownTick()
            }
        }, 0L, 1000L)
    }

    /**
     * Sends a GET to the video URL with auth, channel and language headers and uses only the
     * status code. A non-200 status skips the video and starts auto capture after two 3 s delays.
     * A 200 status plays the clip, chaining the greeting into the step-one clip when needed. The
     * response body is not used.
     */
    fun playGuidingVideo(videoUri: Uri) {
        val client = SimpleHttpClient()
        val headers = HashMap<String, String>()
        headers["Authorization"] = KycSettings.accessToken
        headers["channel"] = KycSettings.channel
        headers["language"] = KycSettings.language
        client.setHeaders(headers)

        client.get(videoUri.toString(), object : ResponseCallback {
            override fun onResponse(resultString: String, statusCode: Int) {
                if (statusCode != 200) {
                    // A failed check records that consent was not given and marks the video both
                    // unavailable and done, so showCaptureView keeps it hidden.
                    KycSettings.consentGiven = false
                    findViewById<VideoView>(ViewIds.guidingVideoView).stopPlayback()
                    videoUnavailable = true
                    videoDone = true
                    findViewById<VideoView>(ViewIds.guidingVideoView).visibility = View.GONE
                    findViewById<RelativeLayout>(ViewIds.videoRelativeLayout).visibility = View.GONE
                    if (!cameraBusy) {
                        findViewById<ImageView>(ViewIds.takePictureImageView).visibility = View.VISIBLE
                    }
                    findViewById<TextView>(ViewIds.subtitleTextView).text = KycSettings.greetingMessage
                    Handler().postDelayed({
                        val subtitleTextView = findViewById<TextView>(ViewIds.subtitleTextView)
                        if (subtitleTextView != null) {
                            subtitleTextView.text = KycSettings.step1Message
                        }
                        Handler().postDelayed({
                            findViewById<TextView>(ViewIds.subtitleTextView).visibility = View.GONE
                            startAutoCapture()
                        }, 3000L)
                    }, 3000L)
                } else {
                    // A successful check records consent.
                    KycSettings.consentGiven = true
                    // Once the greeting has played, the given URI is played as the step clip. Its
                    // completion hides the video and shows the capture button without starting a
                    // countdown.
                    if (videoUnavailable) {
                        findViewById<TextView>(ViewIds.subtitleTextView).text = KycSettings.step1Message
                        findViewById<VideoView>(ViewIds.guidingVideoView).setVideoURI(videoUri)
                        findViewById<VideoView>(ViewIds.guidingVideoView).start()
                        findViewById<VideoView>(ViewIds.guidingVideoView).setOnCompletionListener {
                            findViewById<VideoView>(ViewIds.guidingVideoView).stopPlayback()
                            videoDone = true
                            findViewById<VideoView>(ViewIds.guidingVideoView).visibility = View.GONE
                            findViewById<RelativeLayout>(ViewIds.videoRelativeLayout).visibility = View.GONE
                            findViewById<TextView>(ViewIds.subtitleTextView).visibility = View.GONE
                            if (!cameraBusy) {
                                findViewById<ImageView>(ViewIds.takePictureImageView).visibility = View.VISIBLE
                            }
                        }
                    } else {
                        findViewById<TextView>(ViewIds.subtitleTextView).text = KycSettings.greetingMessage
                        findViewById<VideoView>(ViewIds.guidingVideoView).setVideoURI(videoUri)
                        findViewById<VideoView>(ViewIds.guidingVideoView).start()
                        findViewById<VideoView>(ViewIds.guidingVideoView).setOnCompletionListener {
                            // Marked here so that a retake after the greeting but before the step
                            // clip ends resumes the video instead of hiding it.
                            videoUnavailable = true
                            // Step clip follows the same sequence rule as the greeting: 0 picks
                            // the first URL.
                            val failureUri = if (KycSettings.sequence == 0) {
                                Uri.parse(apiConfig.step1VideoUrl1)
                            } else {
                                Uri.parse(apiConfig.step1VideoUrl2)
                            }
                            findViewById<TextView>(ViewIds.subtitleTextView).text = KycSettings.step1Message
                            findViewById<VideoView>(ViewIds.guidingVideoView).setVideoURI(failureUri)
                            findViewById<VideoView>(ViewIds.guidingVideoView).start()
                            // Replacing the completion listener makes the end of the step clip
                            // finish the video flow and start auto capture.
                            findViewById<VideoView>(ViewIds.guidingVideoView).setOnCompletionListener {
                                findViewById<VideoView>(ViewIds.guidingVideoView).stopPlayback()
                                videoDone = true
                                findViewById<VideoView>(ViewIds.guidingVideoView).visibility = View.GONE
                                findViewById<RelativeLayout>(ViewIds.videoRelativeLayout).visibility = View.GONE
                                findViewById<TextView>(ViewIds.subtitleTextView).visibility = View.GONE
                                startAutoCapture()
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * An OK result under the parent or selfie code passes OK with the launching intent and
     * finishes. Under the back code it finishes without setting a result again, keeping the OK set
     * in onCreate.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PARENT) {
            setResult(RESULT_OK, intent)
            finish()
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELFIE) {
            setResult(RESULT_OK, intent)
            finish()
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_BACK) {
            finish()
        }
    }

    /**
     * super is not called, so the screen only closes once the cancel request answers. The flags
     * first stop any countdown from shooting, and the spinner covers the screen meanwhile.
     */
    override fun onBackPressed() {
        autoTakeEnabled = true
        backPressed = true
        KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "BUTTON_CLOSE_CAPTURE_IDCARD")
        setResult(RESULT_OK, intent)
        findViewById<RelativeLayout>(ViewIds.progressBackground).visibility = View.VISIBLE
        KycPageReporter().cancelWithCallback("VerifyIdCard", object : ResultCallback {
            override fun onResult(response: String, statusCode: Int) {
                var jsonObj: JSONObject? = null
                try {
                    jsonObj = JSONObject(response)
                } catch (ignored: Exception) {
                }
                if (jsonObj != null) {
                    // Each field defaults to empty when missing, so a partial reply still reaches
                    // finish.
                    var resultCode = ""
                    try {
                        resultCode = jsonObj.getString("resultCode")
                    } catch (ignored: Exception) {
                    }
                    var dataObj: JSONObject? = null
                    try {
                        dataObj = jsonObj.getJSONObject("data")
                    } catch (ignored: Exception) {
                    }
                    var redirectUrl = ""
                    if (dataObj != null) {
                        try {
                            redirectUrl = dataObj.getString("redirectURL")
                        } catch (ignored: Exception) {
                        }
                    }
                    // Only a "200" result code updates KycSdk.redirectUrl; any other code leaves
                    // it unchanged.
                    if (resultCode == "200") {
                        if (redirectUrl != "" && !redirectUrl.equals("null", ignoreCase = true)) {
                            KycSdk.redirectUrl = redirectUrl + "?resultCode=" + URLEncoder.encode(KycSettings.resultCode, "UTF-8") + "&resultMessage=" + URLEncoder.encode(KycSettings.resultMessage, "UTF-8") + "&transactionId=" + URLEncoder.encode(KycSettings.transactionId, "UTF-8")
                        } else {
                            KycSdk.redirectUrl = ""
                        }
                    }
                }
                // Finishes with OK whatever the reply contains, including unparseable JSON.
                setResult(RESULT_OK, intent)
                finish()
            }
        })
    }

    /**
     * Sets up a full-screen layout, reports the page opening, and sets OK as the default result so
     * any later finish reports OK. Listeners are wired before the video flow starts, and the
     * texture listener is attached before the frame is sized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.captureIdCardV2)
        supportActionBar?.hide()
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        KycPageReporter().reportPageAction(this@CaptureIDCardV2Activity, "CAPTURE_IDCARD", "OPEN_CAPTURE_IDCARD")
        // Stores a step marker in the shared settings object.
        KycSettings.baseUrl = "VERIFY_IDCARD"
        setResult(RESULT_OK, intent)
        setupClickListeners()
        // videoDone decides between skipping the video and running setupVideo.
        if (videoDone) {
            findViewById<VideoView>(ViewIds.guidingVideoView).visibility = View.GONE
            findViewById<RelativeLayout>(ViewIds.videoRelativeLayout).visibility = View.GONE
            findViewById<TextView>(ViewIds.subtitleTextView).visibility = View.GONE
            findViewById<ImageView>(ViewIds.takePictureImageView).visibility = View.VISIBLE
        } else {
            setupVideo()
        }
        val textureView = findViewById<AutoFitTextureView>(ViewIds.textureViewCamera)
        textureView.surfaceTextureListener = textureListener
        adjustFrameLayout()
    }

    /**
     * Detaching the listener avoids callbacks into this activity after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        val textureView = findViewById<AutoFitTextureView>(ViewIds.textureViewCamera)
        textureView.surfaceTextureListener = null
    }

    /**
     * When the surface already exists, for example on return from the back-side or selfie step,
     * the available callback will not fire again. The camera is therefore reopened here.
     */
    override fun onStart() {
        super.onStart()
        val textureView = findViewById<AutoFitTextureView>(ViewIds.textureViewCamera)
        if (textureView.isAvailable) {
            openCamera(textureView.width, textureView.height)
            val surfaceTexture = textureView.surfaceTexture
            if (surfaceTexture != null) {
                startPreview(surfaceTexture)
            }
        }
    }

    /**
     * Releases the camera whenever the screen leaves the foreground. onStart reopens it.
     */
    override fun onStop() {
        super.onStop()
        stopCamera()
    }

    companion object {
        /**
         * Log tag used by the preview start and stop error messages.
         */
        private val TAG = CaptureIDCardV2Activity::class.java.simpleName
    }
}
