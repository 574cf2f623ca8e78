/*
 * Runs the back-of-ID-card capture step of the KYC flow on the legacy android.hardware.Camera API,
 * with a TextureView as the preview surface. A guide video plays first. When it ends, a timed
 * countdown takes the picture, unless the user has already tapped the shutter. pictureCallback
 * decodes and processes the JPEG into the shared CapturedImages fields. It then shows a preview
 * with retake and use-image actions. Use-image sends the image to the verify endpoint as base64 on
 * a background task, and handleResponse opens the selfie screen on success or the form screen
 * after a failed read. The flags click, pictureTaken, next, videoFinished and previewPro
 * coordinate the camera, the video and the buttons, and takePicture must run before callServiceApi
 * because it records the frame geometry used for cropping.
 */
package th.co.bribeza.kyc_lib

import android.app.Activity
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
import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import java.io.File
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
import th.co.bribeza.kyc_lib.response.KycJsonParser
import th.co.bribeza.kyc_lib.response.KycPayloadData
import th.co.bribeza.kyc_lib.response.OcrResult

/**
 * Every setResult call in this class passes RESULT_OK, and onCreate already sets it before
 * anything else happens, so the caller receives RESULT_OK whichever way this screen finishes.
 */
class CaptureIDCardV2BackActivity() : AppCompatActivity() {

  companion object {
    /**
     * Used only as the log tag for the preview start and stop errors below.
     */
    private val TAG = CaptureIDCardV2BackActivity::class.java.simpleName
  }

  /**
   * Stays 0 in this class; the same id opens the camera and feeds getCameraDisplayOrientation,
   * both for the preview rotation and for the EXIF orientation written on the saved JPEG.
   */
  private var cameraId: Int = 0
  /**
   * Non-null only between openCamera and stopCamera, so every use below checks for null first; the
   * surface can be destroyed or the activity stopped while a picture or preview call is pending.
   */
  private var camera: Camera? = null
  /**
   * Playback position of the guide video, in milliseconds, saved when a picture arrives;
   * retakePicture seeks back to it so the guide resumes where it was paused.
   */
  private var videoPosition = 0
  /**
   * Incremented once for each verify response in callServiceApi's callback.
   */
  var requestCount: Int = 0
  /**
   * frameLeft and frameTop are screen coordinates from getLocationOnScreen; frameHeight and
   * frameWidth are the measured size of the frame_idcard view. All four are recorded by
   * takePicture and consumed by the crop step in callServiceApi.
   */
  private var frameLeft: Int = 0
  private var frameTop: Int = 0
  private var frameHeight: Int = 0
  private var frameWidth: Int = 0
  /**
   * Created by startCountdown and cancelled by the countdown's own tick when the count reaches
   * zero.
   */
  private var timer: Timer? = null
  /**
   * Becomes true when the user taps the shutter or presses back; once set, the end of the guide
   * video no longer starts the automatic countdown.
   */
  private var click = false
  /**
   * Set only by onBackPressed; a countdown that is still running then reaches zero without taking
   * a picture.
   */
  private var backbutoon = false
  /**
   * Pairs startPreview with stopCamera: startPreview does nothing while this is true, and
   * stopCamera does nothing while it is false, so each acts at most once per cycle.
   */
  private var previewPro = false
  /**
   * Set when use-image is tapped so repeated taps send only one upload; only retakePicture clears
   * it.
   */
  private var next = false
  private var apiConfig = ApiConfig()
  /**
   * The one request code passed to startActivityForResult here, for both SelfieFaceActivity and
   * FormIDCardActivity, so a RESULT_OK from either makes onActivityResult finish this screen with
   * RESULT_OK.
   */
  private val SELFIE_REQUEST = 885
  private val FORM_REQUEST = 886
  private val RESULT_REQUEST = 344
  /**
   * Countdown seconds, copied from KycSettings.threshold when the activity is constructed;
   * startCountdown decrements it once per tick and never resets it.
   */
  private var ct = KycSettings.threshold
  /**
   * Replaced in onCreate by the "ocrResult" extra when one is present, and forwarded unchanged to
   * FormIDCardActivity by playGuideThenForm.
   */
  private var ocrResult = OcrResult()

  // ===== เพิ่ม TextureView listener =====
  private val textureListener = object : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
      // The camera is opened before the preview starts because startPreview needs a non-null
      // camera, and openCamera also sizes the preview and view transform to these surface
      // dimensions.
      openCamera(width, height)
      startPreview(surface)
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
      // Returning true tells the TextureView that it releases the SurfaceTexture itself after this
      // call.
      stopCamera()
      return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
  }

  // ===== เพิ่ม Camera callbacks =====
  private val shutterCallback = object : Camera.ShutterCallback {
    override fun onShutter() {
      // no-op
    }
  }
  /**
   * Gets the JPEG bytes requested in takePicture. It shows the preview panel and keeps the decoded
   * image in CapturedImages.originalBitmap. It resizes and rotates a copy into backBitmap, saves
   * the raw bytes to a file, and pauses the guide video. If decoding fails, nothing is shown, but
   * the camera is still released at the end.
   */
  private val pictureCallback = object : Camera.PictureCallback {
    override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
      var rl = findViewById<RelativeLayout>(R.id.show_image_RelativeLayout)
      rl.setVisibility(RelativeLayout.VISIBLE);

      val linearLayout = findViewById<LinearLayout>(R.id.linearButton)
      // Hides linearButton while the captured image is on screen.
      linearLayout.visibility = LinearLayout.GONE

      var bitmap: Bitmap? = null
      try {
        val test_back_pictureBitmap = "test_back_pictureBitmap_error"
        // When the matching TestFlags entry is true, this throws on purpose so that the catch path
        // runs; the same pattern guards every processing step in this class.
        if (TestFlags.backPictureBitmapError == true) throw Exception(test_back_pictureBitmap)
        // A null data makes the !! throw; the catch then reports the error, and bitmap stays null,
        // so the whole processing block below is skipped.
        bitmap = BitmapFactory.decodeByteArray(data!!, 0, data.size, BitmapFactory.Options())
        // Kept unprocessed; callServiceApi uses it to decide whether to crop and as the fallback
        // image when encoding backBitmap fails.
        CapturedImages.originalBitmap = bitmap;
      } catch (err: Exception) {
        err.printStackTrace()
        var kycPageReport = KycPageReporter()
        kycPageReport.reportPageAction(this@CaptureIDCardV2BackActivity, "CAPTURE_BACK_IDCARD", "pictureBitmap : " + err.toString())
      }

      if (bitmap != null) {
        try {
          val bitmapUtils = BitmapUtils()
          val test_back_resizeDownPreview_error = "test_back_resizeDownPreview_error"
          if (TestFlags.backResizeDownPreviewError == true) throw Exception(test_back_resizeDownPreview_error)
          // Resize first, then orient, both on backBitmap; the orientation step reads the result
          // of the resize, so swapping the two would rotate the full-size image.
          CapturedImages.backBitmap = bitmapUtils.resizeLongSideTo1280Second(bitmap)
          val test_back_modifyOrientation_error = "test_back_modifyOrientation_error"
          if (TestFlags.backModifyOrientationError == true) throw Exception(test_back_modifyOrientation_error)
          CapturedImages.backBitmap =
              bitmapUtils.orientUpright(CapturedImages.backBitmap!!, this@CaptureIDCardV2BackActivity, true)

          val imgPreview = findViewById<ImageView>(R.id.imgPreview)
          imgPreview.setImageBitmap(CapturedImages.backBitmap);

          val imageFileSaver = ImageFileSaver
          // The file receives the original camera bytes, not the processed bitmap, so its
          // orientation is recorded in the EXIF tag below instead of in the pixels.
          val file: File? = imageFileSaver.saveImageToFile(this@CaptureIDCardV2BackActivity, data!!);
          if (file != null) {
            val cameraV1Util = CameraV1Util
            cameraV1Util.writeExifOrientation(
                file,
                cameraV1Util.getCameraDisplayOrientation(
                    this@CaptureIDCardV2BackActivity,
                    this@CaptureIDCardV2BackActivity.cameraId
                )
            )
            // Only reached when the save returned a file; a null file skips the EXIF write and the
            // media scan without error.
            imageFileSaver.broadcastMediaScan(this@CaptureIDCardV2BackActivity, file)
          }

          val tvCountdown = findViewById<TextView>(R.id.subtitle_TextView)
          tvCountdown.visibility = TextView.GONE

          // The video is paused and its position kept, rather than stopped, so that retakePicture
          // can resume it from the same point.
          this@CaptureIDCardV2BackActivity.findViewById<VideoView>(R.id.guiding_videoView).pause()
          this@CaptureIDCardV2BackActivity.setVideoPosition(
              this@CaptureIDCardV2BackActivity.findViewById<VideoView>(R.id.guiding_videoView)
                  .getCurrentPosition()
          )
          this@CaptureIDCardV2BackActivity.findViewById<VideoView>(R.id.guiding_videoView).visibility =
              VideoView.GONE

        } catch (err: Exception) {
          err.printStackTrace()
          var kycPageReport = KycPageReporter()
          kycPageReport.reportPageAction(this@CaptureIDCardV2BackActivity, "CAPTURE_BACK_IDCARD", "pictureCallback : " + err.toString())

          // Fallback when resizing or orienting failed: the unrotated decoded bitmap becomes
          // backBitmap, and the same save, EXIF and video steps run as in the normal path.
          CapturedImages.backBitmap = bitmap
          val imgPreview = findViewById<ImageView>(R.id.imgPreview)
          imgPreview.setImageBitmap(CapturedImages.backBitmap);

          val imageFileSaver = ImageFileSaver
          val file: File? = imageFileSaver.saveImageToFile(this@CaptureIDCardV2BackActivity, data!!);
          if (file != null) {
            val cameraV1Util = CameraV1Util
            cameraV1Util.writeExifOrientation(
                file,
                cameraV1Util.getCameraDisplayOrientation(
                    this@CaptureIDCardV2BackActivity,
                    this@CaptureIDCardV2BackActivity.cameraId
                )
            )
            imageFileSaver.broadcastMediaScan(this@CaptureIDCardV2BackActivity, file)
          }
          val tvCountdown = findViewById<TextView>(R.id.subtitle_TextView)
          tvCountdown.visibility = TextView.GONE

          this@CaptureIDCardV2BackActivity.findViewById<VideoView>(R.id.guiding_videoView).pause()
          this@CaptureIDCardV2BackActivity.setVideoPosition(
              this@CaptureIDCardV2BackActivity.findViewById<VideoView>(R.id.guiding_videoView)
                  .getCurrentPosition()
          )
          this@CaptureIDCardV2BackActivity.findViewById<VideoView>(R.id.guiding_videoView).visibility =
              VideoView.GONE
        }
      }
      // Runs on every outcome and releases the camera; retakePicture or onStart opens it again
      // when needed.
      stopCamera();

    }

  }
  private val autoFocusCallback = object : Camera.AutoFocusCallback {
    override fun onAutoFocus(success: Boolean, camera: Camera) {
      // no-op
    }
  }

  /**
   * Runs inside the AsyncTask started by the use-image button. It resizes backBitmap, crops it to
   * the on-screen frame and encodes it to base64, falling back to originalBitmap if encoding
   * fails. It then posts the result to ApiConfig.baseUrl plus verifyCardAltPath. Each image step
   * catches its own error and reports it, so a failed step leaves the previous bitmap in place and
   * later steps still run.
   */
  private fun callServiceApi() {
    var apiConfig = ApiConfig()
    val base_url = ApiConfig.baseUrl
    val idCard = apiConfig.verifyCardAltPath
    val httpClient = HttpClient()

    val map: java.util.HashMap<String, String> = java.util.HashMap()
    // The access token and channel from KycSettings go out as request headers on every verify
    // call.
    map["Authorization"] = KycSettings.accessToken
    map["channel"] = KycSettings.channel
    httpClient.setHeaders(map)

    val bitmapUtils = BitmapUtils()
    try {
      val test_back_callServiceApi_resize_error = "test_back_callServiceApi_resize_error"
      if (TestFlags.backResizeError == true) throw Exception(test_back_callServiceApi_resize_error)
      // This resize runs on the bitmap that pictureCallback already processed; if it fails,
      // backBitmap keeps its previous value.
      CapturedImages.backBitmap = bitmapUtils.resizeLongSideTo1280(CapturedImages.backBitmap!!)
    } catch (err: Exception) {
      err.printStackTrace()
      var kycPageReport = KycPageReporter()
      kycPageReport.reportPageAction(this, "CAPTURE_BACK_IDCARD", "callServiceApi resizeDownCall : " + err.toString())
    }

    try {
      val test_back_callServiceApi_crop_error = "test_back_callServiceApi_crop_error"
      if (TestFlags.backCropError == true) throw Exception(test_back_callServiceApi_crop_error)
      // Cropping is skipped when the frame position or the images are not available
      if (CapturedImages.originalBitmap != null
          && this@CaptureIDCardV2BackActivity.frameLeft >= 0
          && this@CaptureIDCardV2BackActivity.frameTop >= 0
          && CapturedImages.backBitmap != null
      ) {
        // The frame geometry recorded in takePicture is passed as left, top, height and then
        // width; the mapping from screen coordinates to bitmap pixels happens inside
        // cropToDisplay.
        CapturedImages.backBitmap =
            bitmapUtils.cropToDisplay(
                CapturedImages.backBitmap!!,
                this@CaptureIDCardV2BackActivity,
                this@CaptureIDCardV2BackActivity.frameLeft,
                this@CaptureIDCardV2BackActivity.frameTop,
                this@CaptureIDCardV2BackActivity.frameHeight,
                this@CaptureIDCardV2BackActivity.frameWidth
            );
      }

    } catch (err: Exception) {
      err.printStackTrace()
      var kycPageReport = KycPageReporter()
      kycPageReport.reportPageAction(this, "CAPTURE_BACK_IDCARD", "callServiceApi cropCard : " + err.toString())
    }

    // Becomes true when backBitmap is null or its encoding throws; either case triggers the
    // originalBitmap fallback below.
    var isError = false;
    try {
      val test_back_callServiceApi_encodeToStringBase64_error = "test_back_callServiceApi_encodeToStringBase64_error"
      if (TestFlags.backEncodeToStringBase64Error == true) throw Exception(test_back_callServiceApi_encodeToStringBase64_error)
      if (CapturedImages.backBitmap != null) {
        CapturedImages.backBase64 = bitmapUtils.toBase64(CapturedImages.backBitmap!!)
      } else {
        isError = true;
      }
    } catch (err: Exception) {
      err.printStackTrace()
      var kycPageReport = KycPageReporter()
      kycPageReport.reportPageAction(this, "CAPTURE_BACK_IDCARD", "callServiceApi encodeToStringBase64 : " + err.toString())
      isError = true;
    }
    // Fallback: encode CapturedImages.originalBitmap instead. If that is also null, backBase64
    // keeps whatever value it had from before.
    if (isError) {
      try {
        val test_back_callServiceApi_encodeToStringBase64_error = "test_back_callServiceApi_encodeToStringBase64_error"
        if (TestFlags.backEncodeToStringBase64Error == true) throw Exception(test_back_callServiceApi_encodeToStringBase64_error)
        if (CapturedImages.originalBitmap != null) {
          CapturedImages.backBase64 = bitmapUtils.toBase64(CapturedImages.originalBitmap!!)
        }
      } catch (err: Exception) {
        err.printStackTrace()
        var kycPageReport = KycPageReporter()
        kycPageReport.reportPageAction(this, "CAPTURE_BACK_IDCARD", "callServiceApi encodeToStringBase64 : " + err.toString())
      }
    }

    // The body carries the base64 image under idCardImage, and the fixed channel value
    // "backidcard" distinguishes this back-side upload.
    val jsonObject = JSONObject()
    try {
      jsonObject.put("idCardImage", CapturedImages.backBase64)
      jsonObject.put("channel", "backidcard")
    } catch (err: Exception) {
      err.printStackTrace()
    }
    val fullURL = base_url + idCard
    // On response, the use-image button is re-enabled and the progress overlay hidden before the
    // body is parsed; next stays true, so taps on use-image are still ignored until retakePicture
    // runs.
    httpClient.postJson(fullURL, jsonObject, object : ResponseCallback {
      override fun onResponse(res: String?, statusCode: Int) {
        val button = findViewById<TextView>(R.id.useImage_TextView) as TextView
        button.isEnabled = true
        var rl = findViewById<RelativeLayout>(R.id.progressBackground)
        rl.setVisibility(RelativeLayout.GONE);
        this@CaptureIDCardV2BackActivity.requestCount++
        handleResponse(res!!)
      }
    })
  }

  /**
   * Decides the next screen from the verify response. It parses the body and lets KycJsonParser
   * fill a KycPayloadData. ResultHandler also gets the JSON. A body that is not valid JSON skips
   * both calls, leaving jsonStructure as constructed.
   */
  private fun handleResponse(response: String) {
    val jsonStructure: KycPayloadData = KycPayloadData()
    var jsonObject: JSONObject? = null
    try {
      jsonObject = JSONObject(response)
    } catch (ex: JSONException) {
    }

    if (jsonObject != null) {
      KycJsonParser.readApiResponse(jsonStructure, jsonObject)
      ResultHandler().handleReason(jsonObject)
    }

    // Success depends only on jsonStructure.name equalling "200" after parsing; any other value,
    // including an unparsed body, goes to the failure dialog.
    if (jsonStructure.name == "200") {
      val intent: Intent = Intent(
          this@CaptureIDCardV2BackActivity,
          SelfieFaceActivity::class.java
      )
      startActivityForResult(intent, SELFIE_REQUEST)
    } else {
      val kycPageReport = KycPageReporter()
      // On failure, the whole raw response text goes into the page report.
      kycPageReport.reportPageAction(this@CaptureIDCardV2BackActivity, "CAPTURE_BACK_IDCARD", "" + response)

      // The dialog's Boolean argument is ignored: dismissing it always reports the OK action and
      // plays the reject guide, which then leads to the form screen.
      AlertDialogHelper().showDialogWithCallback(
          this@CaptureIDCardV2BackActivity,
          "" + getResources().getString(R.string.id_card_read_fail),
          object : BooleanCallback {
            override fun onResult(param: Boolean?) {
              this@CaptureIDCardV2BackActivity.playGuideThenForm()

              val kycPageReport = KycPageReporter()
              kycPageReport.reportPageAction(
                  this@CaptureIDCardV2BackActivity,
                  "CAPTURE_BACK_IDCARD",
                  "BUTTON_OK_ALERT_FAIL_READ_BACK_IDCARD"
              )

            }
          })
    }
  }

  /**
   * Sizes the card frame and its photo slot in proportion to the frame's measured size once the
   * first layout pass has measured it. The listener removes itself first, so this runs only once.
   */
  private fun adjustFrameSize() {
    val imgViewRect = findViewById<ImageView>(R.id.frame_idcard);
    imgViewRect.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        val imgViewRect = findViewById<ImageView>(R.id.frame_idcard);
        imgViewRect.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val orientation: Int = getResources().getConfiguration()
            .orientation
        val width = findViewById<ImageView>(R.id.frame_idcard).getMeasuredWidth()
        val height = findViewById<ImageView>(R.id.frame_idcard).getMeasuredHeight()
        // In landscape everything scales from the height. For height 500, the frame width becomes
        // 780. The photo slot becomes 165 wide by 205 high, with marginEnd 30 and bottomMargin 55.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
          val params = imgViewRect.getLayoutParams()
          // Multiplying before dividing keeps integer precision; the division then truncates, so
          // 156 * 333 / 100 gives 519, not 519.48.
          params.width = 156 * height / 100;
          imgViewRect.setLayoutParams(params);
          val iv = findViewById<ImageView>(R.id.frame_idcard_picture);
          val params1 = iv.getLayoutParams()
          params1.height = 41 * height / 100;
          params1.width = 33 * height / 100;
          iv.setLayoutParams(params1)
          val ivParams = iv.getLayoutParams() as RelativeLayout.LayoutParams
          ivParams.setMarginEnd(6 * height / 100)
          ivParams.bottomMargin = 11 * height / 100
          iv.setLayoutParams(ivParams)
        } else {
          val params = imgViewRect.getLayoutParams()
          params.height = 64 * width / 100;
          imgViewRect.setLayoutParams(params);
          val iv = findViewById<ImageView>(R.id.frame_idcard_picture);
          val params1 = iv.getLayoutParams()
          params1.height = 28 * width / 100;
          params1.width = 23 * width / 100;
          iv.setLayoutParams(params1)
          val ivParams = iv.getLayoutParams() as RelativeLayout.LayoutParams
          ivParams.setMarginEnd(4 * width / 100)
          ivParams.bottomMargin = 6 * width / 100
          iv.setLayoutParams(ivParams)
        }
      }
    })
  }

  /**
   * Wires the shutter, autofocus, retake, use-image and negative-effect toggle controls; onCreate
   * calls it once before the guide video starts.
   */
  private fun setupClickListeners() {
    findViewById<ImageView>(R.id.takepicture_ImageView)
        .setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View) {
            val kycPageReport = KycPageReporter()
            kycPageReport.reportPageAction(this@CaptureIDCardV2BackActivity, "CAPTURE_BACK_IDCARD", "BUTTON_CAPTURE_BACK_IDCARD")

            try {
              val test_back_takePicture_error = "test_back_takePicture_error"
              if (TestFlags.backTakePictureError == true) throw Exception(test_back_takePicture_error)
              takePicture()
            } catch (err: Exception) {
              err.printStackTrace()
              var kycPageReport = KycPageReporter()
              kycPageReport.reportPageAction(this@CaptureIDCardV2BackActivity, "CAPTURE_BACK_IDCARD", "takePicture : " + err.toString())
            }
            // Set even when takePicture threw, so the end of the guide video will not start an
            // automatic countdown after a manual tap.
            click = true
          }
        })

    findViewById<Button>(R.id.btnAutofocuss)
        .setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View) {
            autoFocus()
          }
        })


    findViewById<TextView>(R.id.reCapture_TextView)
        .setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View) {
            val kycPageReport = KycPageReporter()
            kycPageReport.reportPageAction(this@CaptureIDCardV2BackActivity, "CAPTURE_BACK_IDCARD", "BUTTON_RE_CAPTURE_BACK_IDCARD")
            retakePicture()
          }
        })
    findViewById<TextView>(R.id.useImage_TextView)
        .setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View) {
            // Guards against double submission: the upload starts only while next is false, and
            // next is set before the background task begins.
            if (!next) {
              next = true
              val kycPageReport = KycPageReporter()
              kycPageReport.reportPageAction(this@CaptureIDCardV2BackActivity, "CAPTURE_BACK_IDCARD", "BUTTON_USE_PHOTO_BACK_IDCARD")
              var rl = findViewById<RelativeLayout>(R.id.progressBackground)
              rl.setVisibility(RelativeLayout.VISIBLE);
              // The deprecated AsyncTask runs callServiceApi off the main thread; the empty string
              // result is ignored.
              object : AsyncTask<String, Void, String>() {
                override fun doInBackground(vararg strings: String): String {
                  callServiceApi()
                  return ""
                }

                override fun onPostExecute(result: String) {}
              }.execute(*arrayOf<String>())
            }
          }
        })


    findViewById<ToggleButton>(R.id.toggleButton)
        .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
          override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // Passes the toggle state straight through: checked turns the negative effect on and
            // unchecked sets "none".
            applyColorEffect(isChecked)
          }
        })
  }

  /**
   * Releases any previous camera, then opens the camera for cameraId and configures it. It rotates
   * the display and picks the best preview size for this surface. It sets the view transform, then
   * the best picture size, and continuous-video focus when supported. If no camera could be
   * opened, a toast is shown and camera stays null.
   */
  private fun openCamera(width: Int, height: Int) {
    // stopCamera releases only when previewPro is true, so this call has an effect only after a
    // preview was started.
    stopCamera()
    val cv1 = CameraV1Util
    camera = cv1.openCamera(cameraId)
    val camera = camera
    if (camera != null) {
      val rotation: Int = cv1.getCameraDisplayOrientation(this, cameraId)
      camera.setDisplayOrientation(rotation)
      val params: Camera.Parameters = camera.getParameters()
      val ps: Camera.Size? = cv1.getBestPreviewSize(
          params.getSupportedPreviewSizes(),
          width,
          height,
          this
      )
      if (ps != null) {
        params.setPreviewSize(ps.width, ps.height)
        var textureView = findViewById<AutoFitTextureView>(R.id.textureViewCamera)
        // The matrix is built from the display rotation, the view size and the chosen preview
        // size, and is applied to the TextureView; without a chosen preview size, no transform is
        // set.
        textureView.setTransform(cv1.getTransformMatrix(rotation, width.toFloat(), height.toFloat(), ps.width.toFloat(), ps.height.toFloat()))
      }
      val pic: Camera.Size? = cv1.getBestPictureSize(params.getSupportedPictureSizes(), this)
      if (pic != null) {
        params.setPictureSize(pic.width, pic.height)
      }
      if (cv1.supportsContinuousVideo(params.getSupportedFocusModes())) {
        // "continuous-video" is the Camera.Parameters focus-mode value; when it is unsupported,
        // the camera keeps its default focus mode, and the autofocus button can still trigger a
        // single focus.
        params.setFocusMode("continuous-video")
      }
      camera.setParameters(params)
    } else {
      Toast.makeText(this, R.string.cannot_open_camera, Toast.LENGTH_SHORT)
          .show()
    }
  }

  /**
   * Binds the preview to the given surface and starts it. previewPro is set before the camera is
   * checked, so a later stopCamera call will still run its body.
   */
  private fun startPreview(texture: SurfaceTexture) {
    if (!previewPro) {
      previewPro = true
      try {
        if (camera != null) {
          camera!!.setPreviewTexture(texture)
        }
        if (camera != null) {
          camera!!.startPreview()
        }
      } catch (ioe: IOException) {
        Log.e(TAG, "Error start camera preview: " + ioe.message)
      }
    }
  }


  /**
   * Stops the preview and releases the camera once per started preview, then clears camera so the
   * null checks elsewhere skip it. Errors are reported and logged rather than rethrown, because
   * this runs from lifecycle and surface callbacks.
   */
  private fun stopCamera() {
    if (previewPro) {
      previewPro = false
      try {
        if (camera != null) {
          camera!!.stopPreview()
        }
        if (camera != null) {
          camera!!.release()
          camera = null
        }
      } catch (err: Exception) {
        err.printStackTrace()
        var kycPageReport = KycPageReporter()
        kycPageReport.reportPageAction(this, "CAPTURE_BACK_IDCARD", "stopCamera : " + err.toString())
        Log.e(TAG, "Error stop camera preview: " + err.message)
      }
    }
  }

  /**
   * Records the frame's screen position and size while it is still visible; the views are hidden
   * only after that. It then hides the capture UI and requests a JPEG, which arrives later in
   * pictureCallback.
   */
  private fun takePicture() {
    val location = intArrayOf(0, 0)
    findViewById<ImageView>(R.id.frame_idcard).getLocationOnScreen(location)
    frameLeft = location[0]
    frameTop = location[1]
    frameHeight =
        findViewById<ImageView>(R.id.frame_idcard).getMeasuredHeight()
    frameWidth =
        findViewById<ImageView>(R.id.frame_idcard).getMeasuredWidth()
    // Marks that a picture is pending or shown; the post-video handlers then keep the shutter
    // button hidden until retakePicture clears it.
    pictureTaken = true
    findViewById<ImageView>(R.id.takepicture_ImageView).setVisibility(ImageView.GONE);
    findViewById<ImageView>(R.id.frame_idcard).setVisibility(ImageView.GONE);
    findViewById<LinearLayout>(R.id.base_frame_RelativeLayout).setVisibility(LinearLayout.GONE);
    findViewById<ImageView>(R.id.frame_idcard_picture).setVisibility(ImageView.GONE);
    findViewById<LinearLayout>(R.id.frame_idcard_back).setVisibility(LinearLayout.GONE);
    val tvCountdown = findViewById<TextView>(R.id.subtitle_TextView)
    tvCountdown.visibility = TextView.GONE
    if (camera != null) {
      // Only the shutter and JPEG callbacks are passed; raw and postview data are not requested.
      camera!!.takePicture(shutterCallback, null, null, pictureCallback)
    }
  }

  /**
   * Starts a java.util.Timer that ticks every 1000 ms from now, on the timer's thread, and posts
   * each tick's UI work to the main thread. With ct at 3, the ticks show "3", "2" and "1". The
   * fourth tick sees 0, cancels the timer, clears the text and takes the picture unless back was
   * pressed. ct ends at -1 because it is decremented after every tick.
   */
  fun startCountdown() {
    timer = Timer()
    if (timer != null) {
      timer!!.scheduleAtFixedRate(object : TimerTask() {
        override fun run() {
          runOnUiThread(Runnable {
            if (ct > 0) {
              // Update Countdown to the Text View
              try {
                // Failures to find or update the countdown view are swallowed so that the timer
                // keeps ticking.
                var textCountdown = findViewById<AppCompatTextView>(R.id.tvCountdown)
                textCountdown.text = "" + ct
              } catch (error: Exception) {

              }

            } else {
              // Cancel the Timer
              if (timer != null) timer!!.cancel()
              try {
                var textCountdown = findViewById<AppCompatTextView>(R.id.tvCountdown)
                textCountdown.text = ""
              } catch (error: Exception) {
              }

              // Back sets backbutoon, so a countdown that finishes after the user pressed back
              // does not open the shutter.
              if (!backbutoon) {

                try {
                  val test_back_takePicture_error = "test_back_takePicture_error"
                  if (TestFlags.backTakePictureError == true) throw Exception(test_back_takePicture_error)
                  takePicture()
                } catch (err: Exception) {
                  err.printStackTrace()
                  var kycPageReport = KycPageReporter()
                  kycPageReport.reportPageAction(this@CaptureIDCardV2BackActivity, "CAPTURE_BACK_IDCARD", "takePicture : " + err.toString())
                }
              }
            }
            ct--
          })
        }
      }, 0, 1000)
    }
  }

  /**
   * Starts one autofocus pass; the callback ignores the result, so nothing changes on success or
   * failure.
   */
  private fun autoFocus() {
    if (camera != null) {
      camera!!.autoFocus(autoFocusCallback)
    }
  }

  /**
   * Toggles the camera's negative color effect. If the camera does not list "negative", a toast is
   * shown instead. If it reports no effects at all, nothing is changed; setParameters still runs
   * with the parameters as read.
   */
  private fun applyColorEffect(enable: Boolean) {
    if (camera != null) {
      val params: Camera.Parameters = camera!!.getParameters()
      val effects = params.getSupportedColorEffects()
      if (effects != null) {
        if (effects.contains("negative")) {
          if (enable) {
            params.setColorEffect("negative")
          } else {
            params.setColorEffect("none")
          }
        } else {
          Toast.makeText(this, R.string.no_negative_template, Toast.LENGTH_SHORT)
              .show()
        }
      }
      camera!!.setParameters(params)
    }
  }

  /**
   * Returns from the captured-image view to live capture. It reopens the camera when the surface
   * exists, since pictureCallback released it. It hides the preview panel and clears pictureTaken
   * and next. The guide video resumes unless it already finished, and the card frame comes back
   * with its photo slot still hidden. click is not reset here.
   */
  fun retakePicture() {
    val textureView = findViewById<AutoFitTextureView>(R.id.textureViewCamera)
    if (textureView.isAvailable) {
      val width = textureView.width
      val height = textureView.height
      openCamera(width, height)
      val surface = textureView.surfaceTexture
      if (surface != null) {
        startPreview(surface)
      }
    }
    findViewById<RelativeLayout>(R.id.show_image_RelativeLayout).setVisibility(
        RelativeLayout.GONE
    );
    pictureTaken = false
    findViewById<ImageView>(R.id.takepicture_ImageView).setVisibility(ImageView.VISIBLE);
    next = false
    // If the guide had already finished, playback stays stopped; otherwise it seeks to the
    // position saved in pictureCallback and continues.
    if (videoFinished) {
      findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.GONE);
      findViewById<VideoView>(R.id.guiding_videoView).stopPlayback()
      findViewById<VideoView>(R.id.guiding_videoView).visibility = VideoView.GONE
    } else {
      findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.VISIBLE);
      findViewById<VideoView>(R.id.guiding_videoView).seekTo(videoPosition)
      findViewById<VideoView>(R.id.guiding_videoView).start()
      findViewById<VideoView>(R.id.guiding_videoView).visibility = VideoView.VISIBLE

    }


    findViewById<ImageView>(R.id.frame_idcard).setVisibility(ImageView.VISIBLE);
    findViewById<LinearLayout>(R.id.base_frame_RelativeLayout).setVisibility(LinearLayout.VISIBLE);
    findViewById<LinearLayout>(R.id.frame_idcard_back).setVisibility(LinearLayout.VISIBLE);
    findViewById<LinearLayout>(R.id.base_frame_RelativeLayout).setVisibility(LinearLayout.VISIBLE);
    findViewById<ImageView>(R.id.frame_idcard_picture).setVisibility(ImageView.GONE);
  }


  /**
   * True once the guide video has completed, failed or been skipped; retakePicture reads it to
   * choose between resuming the video and leaving it hidden.
   */
  private var videoFinished = false
  /**
   * Plays the back-card guide video with KycSettings.backCardMessage as the subtitle. Three
   * endings lead to the same follow-up: without a tap, the shutter is hidden and the countdown
   * starts; after a tap, the shutter is shown while no picture is pending. The no-consent and
   * error endings first show the subtitle for 3000 ms, while completion acts at once.
   */
  private fun setupGuideVideo() {
    if (!KycSettings.consentGiven) {
      findViewById<VideoView>(R.id.guiding_videoView).stopPlayback()
      videoFinished = true
      findViewById<VideoView>(R.id.guiding_videoView).visibility = VideoView.GONE
      findViewById<RelativeLayout>(R.id.video_RelativeLayout).setVisibility(RelativeLayout.GONE);
      findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.VISIBLE)

      android.os.Handler().postDelayed({
        findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.GONE)

        if (!click) {
          findViewById<ImageView>(R.id.takepicture_ImageView).setVisibility(ImageView.GONE);
          startCountdown()
        } else {
          if (pictureTaken == false) {
            findViewById<ImageView>(R.id.takepicture_ImageView).setVisibility(ImageView.VISIBLE);
          }
        }
      }, 3000)
    }

    // Puts the video's surface above the activity window so that it draws over the camera preview.
    findViewById<VideoView>(R.id.guiding_videoView).setZOrderOnTop(true)
    // The loading overlay stays visible until the buffering update reports 100 percent; the
    // subtitle is shown at that point.
    findViewById<VideoView>(R.id.guiding_videoView).setOnPreparedListener { mediaPlayer ->
      mediaPlayer.setOnBufferingUpdateListener { mp, percent ->
        if (percent == 100) {
          findViewById<RelativeLayout>(R.id.progressBackground_video).setVisibility(RelativeLayout.GONE);
          findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.VISIBLE)

        } else {
          findViewById<RelativeLayout>(R.id.progressBackground_video).setVisibility(RelativeLayout.VISIBLE);

        }
      }
    }

    // The first rendered frame also hides the loading overlay; returning false leaves the info
    // event unhandled.
    findViewById<VideoView>(R.id.guiding_videoView).setOnInfoListener { mp, what, extra ->

      if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
        findViewById<RelativeLayout>(R.id.progressBackground_video).setVisibility(RelativeLayout.GONE);
      }
      false
    }
    // Returning true marks the error as handled, so VideoView shows no error dialog of its own,
    // and the flow continues to capture after the 3000 ms delay.
    findViewById<VideoView>(R.id.guiding_videoView).setOnErrorListener { mp, what, extra ->
      findViewById<VideoView>(R.id.guiding_videoView).stopPlayback()
      videoFinished = true
      findViewById<VideoView>(R.id.guiding_videoView).visibility = VideoView.GONE
      findViewById<RelativeLayout>(R.id.video_RelativeLayout).setVisibility(RelativeLayout.GONE);
      findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.VISIBLE)

      android.os.Handler().postDelayed({
        findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.GONE)

        if (!click) {
          findViewById<ImageView>(R.id.takepicture_ImageView).setVisibility(ImageView.GONE);
          startCountdown()
        } else {
          if (pictureTaken == false) {
            findViewById<ImageView>(R.id.takepicture_ImageView).setVisibility(ImageView.VISIBLE);
          }
        }
      }, 3000)
      true
    }
    // KycSettings.sequence 0 selects backCardVideoUrl1; any other value selects backCardVideoUrl2.
    val videoUri: Uri?
    if (KycSettings.sequence == 0) {
      videoUri = Uri.parse(apiConfig.backCardVideoUrl1)
    } else {
      videoUri = Uri.parse(apiConfig.backCardVideoUrl2)
    }
    findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.VISIBLE)
    findViewById<TextView>(R.id.subtitle_TextView).setText(KycSettings.backCardMessage);
    findViewById<VideoView>(R.id.guiding_videoView).setVideoURI(videoUri)
    findViewById<VideoView>(R.id.guiding_videoView).start()

    // On normal completion, the subtitle is hidden immediately rather than after a delay, and the
    // capture follow-up runs at once.
    findViewById<VideoView>(R.id.guiding_videoView).setOnCompletionListener {
      findViewById<VideoView>(R.id.guiding_videoView).stopPlayback()
      videoFinished = true
      findViewById<VideoView>(R.id.guiding_videoView).visibility = VideoView.GONE
      findViewById<RelativeLayout>(R.id.video_RelativeLayout).setVisibility(RelativeLayout.GONE);
      findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.GONE)
      if (!click) {
        findViewById<ImageView>(R.id.takepicture_ImageView).setVisibility(ImageView.GONE);
        startCountdown()
      } else {
        if (pictureTaken == false) {
          findViewById<ImageView>(R.id.takepicture_ImageView).setVisibility(ImageView.VISIBLE);
        }
      }
    }
  }

  /**
   * Shown after a failed read. It plays the reject guide with dopa5FieldMessage and then opens
   * FormIDCardActivity with the current ocrResult. The retake and use buttons are hidden.
   */
  private fun playGuideThenForm() {
    // Overlay and subtitle are shown first, so the loading state is visible while the video
    // prepares.
    val relativeLayout_loading = findViewById<RelativeLayout>(R.id.progressBackground_video)
    relativeLayout_loading.visibility = RelativeLayout.VISIBLE
    findViewById<VideoView>(R.id.guiding_videoView).visibility = VideoView.VISIBLE
    findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.VISIBLE)

    findViewById<RelativeLayout>(R.id.video_RelativeLayout).setVisibility(RelativeLayout.VISIBLE);
    findViewById<TextView>(R.id.useImage_TextView).setVisibility(TextView.GONE)
    findViewById<TextView>(R.id.reCapture_TextView).setVisibility(TextView.GONE)
    findViewById<TextView>(R.id.subtitle_TextView).setText(KycSettings.dopa5FieldMessage);
    // Without consent, the video is hidden, and after 3000 ms the form opens; the listener setup
    // and playback calls below still run.
    if (!KycSettings.consentGiven) {
      findViewById<VideoView>(R.id.guiding_videoView).stopPlayback()
      findViewById<VideoView>(R.id.guiding_videoView).visibility = VideoView.GONE
      findViewById<RelativeLayout>(R.id.video_RelativeLayout).setVisibility(RelativeLayout.GONE);
      findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.VISIBLE)
      findViewById<ImageView>(R.id.takepicture_ImageView).setVisibility(ImageView.GONE);
      android.os.Handler().postDelayed({

        val intent = Intent(
          this@CaptureIDCardV2BackActivity,
          FormIDCardActivity::class.java
        );
        intent.putExtra("ocrResult", ocrResult)
        // The form is started with SELFIE_REQUEST, so onActivityResult finishes this screen when
        // the form returns RESULT_OK.
        startActivityForResult(intent, SELFIE_REQUEST);
      }, 3000)
    }
    findViewById<VideoView>(R.id.guiding_videoView).setOnPreparedListener { mediaPlayer ->
      mediaPlayer.setOnBufferingUpdateListener { mp, percent ->
        if (percent == 100) {
          findViewById<RelativeLayout>(R.id.progressBackground_video).setVisibility(RelativeLayout.GONE);
          findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.VISIBLE)

        } else {
          findViewById<RelativeLayout>(R.id.progressBackground_video).setVisibility(RelativeLayout.VISIBLE);
        }
      }
    }

    findViewById<VideoView>(R.id.guiding_videoView).setOnInfoListener { mp, what, extra ->

      if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
        findViewById<RelativeLayout>(R.id.progressBackground_video).setVisibility(RelativeLayout.GONE);
      }
      false
    }
    // After an error, the form still opens after 3000 ms; returning true suppresses VideoView's
    // own error dialog.
    findViewById<VideoView>(R.id.guiding_videoView).setOnErrorListener { mp, what, extra ->
      findViewById<VideoView>(R.id.guiding_videoView).stopPlayback()
      findViewById<VideoView>(R.id.guiding_videoView).visibility = VideoView.GONE
      findViewById<RelativeLayout>(R.id.video_RelativeLayout).setVisibility(RelativeLayout.GONE);
      findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.VISIBLE)
      findViewById<ImageView>(R.id.takepicture_ImageView).setVisibility(ImageView.GONE);
      android.os.Handler().postDelayed({
        val intent = Intent(
          this@CaptureIDCardV2BackActivity,
          FormIDCardActivity::class.java
        );
        intent.putExtra("ocrResult", ocrResult)
        startActivityForResult(intent, SELFIE_REQUEST);


      }, 3000)
      true
    }
    // KycSettings.sequence picks the video URL in the same way as in setupGuideVideo: 0 for
    // dopa5FieldVideoUrl1, otherwise dopa5FieldVideoUrl2.
    val videoUri:Uri? = if (KycSettings.sequence == 0) {
      Uri.parse(apiConfig.dopa5FieldVideoUrl1)
    } else{
      Uri.parse(apiConfig.dopa5FieldVideoUrl2)
    }
    findViewById<VideoView>(R.id.guiding_videoView).setVideoURI(videoUri)
    findViewById<VideoView>(R.id.guiding_videoView).start()

    // On completion, the form opens with no delay, carrying the same ocrResult as the other two
    // endings.
    findViewById<VideoView>(R.id.guiding_videoView).setOnCompletionListener {
      findViewById<VideoView>(R.id.guiding_videoView).stopPlayback()
      findViewById<VideoView>(R.id.guiding_videoView).visibility = VideoView.GONE
      findViewById<RelativeLayout>(R.id.video_RelativeLayout).setVisibility(RelativeLayout.GONE);
      findViewById<TextView>(R.id.subtitle_TextView).setVisibility(TextView.GONE)
      val intent = Intent(
          this@CaptureIDCardV2BackActivity,
          FormIDCardActivity::class.java
      )
      intent.putExtra("ocrResult", ocrResult)
      startActivityForResult(intent, SELFIE_REQUEST);
    }
  }

  /**
   * Stores the position that retakePicture later passes to seekTo.
   */
  fun setVideoPosition(currentPosition: Int) {
    videoPosition = currentPosition;
  }

  /**
   * Any of the three request codes returning RESULT_OK closes this screen. Any other result code
   * leaves it open on its current view. FORM_REQUEST finishes without calling setResult, so the
   * RESULT_OK set in onCreate still applies.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (resultCode == RESULT_OK && requestCode == RESULT_REQUEST) {
      setResult(Activity.RESULT_OK, getIntent());
      finish();
    }
    if (resultCode == RESULT_OK && requestCode == SELFIE_REQUEST) {
      setResult(Activity.RESULT_OK, getIntent());
      finish();
    }
    if (resultCode == RESULT_OK && requestCode == FORM_REQUEST) {
      finish();
    }
  }

  /**
   * Replaces the default back behaviour, since super is not called. Back stops any automatic
   * capture, shows the progress overlay and sends a "VerifyIdCard" cancellation. The activity
   * finishes only inside the callback, whatever the callback receives.
   */
  override fun onBackPressed() {
    click = true
    backbutoon = true
    val kycPageReport = KycPageReporter()
    kycPageReport.reportPageAction(this@CaptureIDCardV2BackActivity, "CAPTURE_BACK_IDCARD", "BUTTON_CLOSE_CAPTURE_BACK_IDCARD")

    setResult(Activity.RESULT_OK, getIntent());
    findViewById<RelativeLayout>(R.id.progressBackground).visibility = RelativeLayout.VISIBLE
    KycPageReporter().cancelWithCallback("VerifyIdCard", object : ResultCallback {
      override fun onResult(res: String, statusCode: Int) {
        var jsonObject: JSONObject? = null;
        try {
          jsonObject = JSONObject(res);
        } catch (err: Exception) {

        }
        // Missing or unreadable fields fall back to empty strings, so a malformed reply still
        // reaches finish().
        var resultCode = "";
        var data: JSONObject? = null;
        var redirectURL = "";
        if (jsonObject != null) {
          try {
            resultCode = jsonObject.getString("resultCode")
          } catch (err: Exception) {
            resultCode = ""
          }
          try {
            data = jsonObject.getJSONObject("data")
          } catch (err: Exception) {
          }

          if (data != null) {
            try {
              redirectURL = data.getString("redirectURL")
            } catch (err: Exception) {
              redirectURL = ""
            }
          }

          // Only a "200" resultCode touches KycSdk.redirectUrl; any other code leaves it as it
          // was.
          if (resultCode == "200") {
            // A redirectURL of "R" becomes "R?resultCode=...&resultMessage=...&transactionId=...",
            // with each KycSettings value URL-encoded as UTF-8, so spaces become '+'. An empty
            // value, or the text "null" in any letter case, clears the redirect instead.
            if (redirectURL != "" && !redirectURL.equals("null",true)) {
              KycSdk.redirectUrl =
                  "" + redirectURL + "?resultCode=" + URLEncoder.encode(KycSettings.resultCode, "UTF-8") + "&resultMessage=" + URLEncoder.encode(KycSettings.resultMessage, "UTF-8") + "&transactionId=" + URLEncoder.encode(KycSettings.transactionId, "UTF-8")
            } else {
              KycSdk.redirectUrl = ""
            }
          }
        }
        val intent = getIntent();
        setResult(Activity.RESULT_OK, intent);
        finish();
      }
    })
  }

  /**
   * Sets up the screen in order: layout, open report, hidden action bar and fullscreen window. It
   * then sets the shared KycSettings.baseUrl value and the default OK result, and reads the
   * incoming OcrResult. After that it wires the controls and starts the guide video, then attaches
   * the surface listener that opens the camera. adjustFrameSize runs last so that its layout
   * listener sees the finished view tree.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.a_capture_id_card)

    val kycPageReport = KycPageReporter()
    kycPageReport.reportPageAction(this@CaptureIDCardV2BackActivity, "CAPTURE_BACK_IDCARD", "OPEN_CAPTURE_BACK_IDCARD")

    val actionBar = supportActionBar
    if (actionBar != null) {
      actionBar.hide()
    }
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    )
    KycSettings.baseUrl = "VERIFY_BACK_IDCARD";
    setResult(Activity.RESULT_OK, getIntent());
    try {
      // A missing extra gives a fresh OcrResult; a read that throws is ignored and keeps the
      // OcrResult created with the field.
      val sdkResultObj: OcrResult? = getIntent().getParcelableExtra("ocrResult")
      ocrResult = sdkResultObj ?: OcrResult()
    } catch (err: Exception) {
    }

    setupClickListeners()
    setupGuideVideo()

    val textureView = findViewById<AutoFitTextureView>(R.id.textureViewCamera)
    textureView.surfaceTextureListener = textureListener
    adjustFrameSize()
  }

  /**
   * Detaching the listener keeps later surface callbacks from reaching camera code after the
   * activity is destroyed.
   */
  override fun onDestroy() {
    super.onDestroy();
    findViewById<AutoFitTextureView>(R.id.textureViewCamera).surfaceTextureListener = null;
  }


  /**
   * Reopens the camera when returning from onStop with the surface still available; when the
   * surface is not available yet, onSurfaceTextureAvailable does the opening instead.
   */
  override fun onStart() {
    super.onStart()
    val textureView = findViewById<AutoFitTextureView>(R.id.textureViewCamera)
    if (textureView.isAvailable) {
      val width = textureView.width
      val height = textureView.height
      openCamera(width, height)
      val st = textureView.surfaceTexture
      if (st != null) {
        startPreview(st)
      }
    }
  }


  /**
   * Releases the camera whenever the activity leaves the screen; onStart or the surface callback
   * opens it again.
   */
  override fun onStop() {
    super.onStop()
    stopCamera();
  }

  /**
   * True from takePicture until retakePicture; the video follow-up handlers show the shutter only
   * while it is false.
   */
  private var pictureTaken = false

}
