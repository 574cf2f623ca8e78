/*
 * Turns each face detection result into overlay drawing and a step-by-step liveness flow driven by
 * one FaceCaptureController. setFaceResult stores the latest Face. Each draw copies the face's
 * size, probabilities and landmark positions into fields. It then runs its checks in a fixed
 * order: whether the face sits inside the frame box, then whether the head is still. If the mouth
 * is wide enough on the canvas, it goes on to blink, smile and head-turn handling. The checks pass
 * results to each other only through shared mutable fields that persist across frames, so each
 * check reads values written earlier in the same draw or in previous draws.
 */
package th.co.bribeza.kyc_lib.humanity_check.face_detect_camera

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff

import com.google.android.gms.vision.face.Face

import th.co.bribeza.kyc_lib.DrawableIds
import th.co.bribeza.kyc_lib.facecheck.FaceCaptureController
import th.co.bribeza.kyc_lib.facecheck.FaceFlags
import th.co.bribeza.kyc_lib.facecheck.ScoreThresholds
import th.co.bribeza.kyc_lib.facecheck.callbacks.ControlCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.EmptyCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.MarkerCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.ProgressCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.RetryCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.StartCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.StatusCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.StopCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.SwitchCallback

/**
 * frameFace is read as a rectangle: yawThreshold is the left x, pitchThreshold the top y,
 * smileThreshold the width and rollThreshold the height. When all four equal 9999999, no rectangle
 * exists.
 */
class FaceDetectOverlay(
    humanityFaceOverlay: GraphicOverlay,
    humanityFaceManager: FaceCaptureController,
    context: Context,
    frameFace: ScoreThresholds
) : GraphicOverlay.OverlayItem(humanityFaceOverlay) {

    /**
     * All nine fields are the same controller object, each viewed through one callback interface,
     * so every outcome of this overlay reaches that single controller.
     */
    private val humanityImageRetry: RetryCallback = humanityFaceManager
    private val humanityActionStop: StopCallback = humanityFaceManager
    private val humanityActionStart: StartCallback = humanityFaceManager
    private val humanityOverlay: SwitchCallback = humanityFaceManager
    private val humanityActionCallback: ProgressCallback = humanityFaceManager
    private val humanityFaceBase: ControlCallback = humanityFaceManager
    private val humanityFrameValidation: StatusCallback = humanityFaceManager
    private val humanityFaceUpdate: EmptyCallback = humanityFaceManager
    private val humanityRmHeadTrack: MarkerCallback = humanityFaceManager

    /**
     * Holds the face's smiling probability for checkGetEyeOpen; it is reset to -1 when draw
     * receives no face.
     */
    private var nseL = -1f
    private var iconX = 0f
    private var iconY = 0f
    /**
     * Integer edges of the inner frame box, recomputed by checkExact on each frame with a
     * rectangle and also used by drawShape as the corner image positions.
     */
    private var minX = 0
    private var minY = 0
    private var maxX = 0
    private var maxY = 0
    /**
     * Set only by the centred branch of checkRedress and cleared by either turn branch;
     * gestureAction and checkGetEyeOpen act only while it is true.
     */
    private var blinking = false
    private var blinkL = false
    private var blinkR = false
    /**
     * Provides hysteresis for checkGetEyeOpen, so onRetry can fire at most once per rise above
     * 0.25.
     */
    private var openEyeOnce = false

    private val frame: ScoreThresholds = frameFace
    private var present = false
    private var userIsRight = false
    private var nseX = 0f
    /**
     * The -9999 values mark x positions not yet received from any landmark; they persist until the
     * matching landmark type first appears.
     */
    private var lipL = -9999f
    private var lipR = -9999f
    private var rightEyeX = -9999f
    private var earR = -9999f
    private var faceWidth = 0f
    private var faceHeight = 0f
    private var nseR = -1f
    private var ntme = -1f
    private var ntme0 = -1f
    private var faceCenter: PointF? = null
    private var leftCheek: PointF? = null
    private var rightCheek: PointF? = null
    private var noseTip: PointF? = null
    private var leftEar: PointF? = null
    private var lipBottom: PointF? = null
    private var leftEye: PointF? = null
    private var lipLeft: PointF? = null
    private var lipRight: PointF? = null
    private var nosBase: PointF? = null
    /**
     * Largest per-frame movement, in overlay coordinates, that checkMoveHead still treats as
     * still: behavingThres applies to the face centre, waitSniff to leftEye and waitThres to
     * noseTip.
     */
    private var behavingThres = 30f
    private var mouthLeft: PointF? = null
    private var nXo = -1f
    private var rightEye: PointF? = null
    private var nYo = -1f
    private var rightEar: PointF? = null
    private var smile = false
    private var waitSniff = 30f
    private var waitThres = 30f
    private var nEarX = -1f
    private var jitter = false
    private var nEarY = -1f
    private var jitter2 = false
    private var campIsLeft = false
    /**
     * A gesture stage that waits this many frames without the next expected change is abandoned.
     */
    private val waitGestureCount = 10
    private var waitGestureNum = 10
    private var mXo = -1f
    private val waitJitterCount = 6
    private var waitJitterNum = 6
    private var mYo = -1f
    private val waitTurnCount = 60
    private var waitTurnNum = 60
    private val waitTrackNum = 60
    private var waitTrackCount = 60
    /**
     * Countdown of small-movement frames before isStillJitter turns on; eaPN is its reset value.
     */
    private var nRpt = 3
    private val eaPN = 3
    /**
     * Percent margins around the frame centre coordinate (not the frame size): nMrgX sets the x
     * band, cMrgY the y band for presence, and dMrgY the wider y band used for userIsRight.
     */
    private val nMrgX = 10
    private val cMrgY = 8
    private val dMrgY = 15
    private var isStillJitter = false
    private var faceResult: Face? = null

    /**
     * Gates onStart and onStop in checkRedress. It is set on each centred frame and cleared after
     * either call or by the cleanup at the end of checkRedress.
     */
    private var actionLocked = false
    private var blinkL2Actioned = false
    private var blinkL3Actioned = false
    private var blinkL1Actioned = false

    private val context: Context = context
    /**
     * Reused on every drawShape call; inScaled is set to false there, so the images decode without
     * density scaling.
     */
    private val decodeOptions = BitmapFactory.Options()

    /**
     * Three-stage tracker for the averaged eye-open probability ntme0: smile marks a value above
     * 0.42, jitter a later value below 0.09, and jitter2 a return above 0.42. It returns true only
     * when all three stages have completed. For example, frames with 0.8, 0.05 and 0.9 return true
     * on the third frame. Any frame where blinking or isStillJitter is false wipes the progress.
     */
    private fun gestureAction(): Boolean {
        if (!blinking) {
            smile = false
            jitter = false
            jitter2 = false
        } else if (!isStillJitter) {
            smile = false
            jitter = false
            jitter2 = false
        } else if (smile && jitter) {
            if (ntme0 > 0.42) {
                smile = true
                jitter = true
                jitter2 = true
                waitGestureNum = waitGestureCount
            } else if (--this.waitGestureNum <= 0) {
                this.waitGestureNum = waitGestureCount
                smile = false
                jitter = false
                jitter2 = false
            }
        } else if (smile) {
            // Only values below 0.09 advance this stage; values between 0.09 and 0.42, or above
            // 0.42, count down the timeout.
            if (ntme0 < 0.09) {
                smile = true
                jitter = true
                jitter2 = false
                waitGestureNum = waitGestureCount
            } else if (--this.waitGestureNum <= 0) {
                this.waitGestureNum = waitGestureCount
                smile = false
                jitter = false
                jitter2 = false
            }
        } else if (ntme0 > 0.42) {
            smile = true
            jitter = false
            jitter2 = false
            waitGestureNum = waitGestureCount
        } else {
            smile = false
            jitter = false
            jitter2 = false
        }

        return smile && jitter && jitter2
    }

    /**
     * Clears the stage flags whenever a full sequence completes, so onDone fires once per
     * sequence. The sequence reports only when present is true, and is otherwise discarded.
     */
    private fun checkStatus() {
        if (gestureAction()) {
            if (blinking && present) {
                smile = false
                jitter = false
                jitter2 = false
                humanityActionCallback.onDone()
            } else {
                smile = false
                jitter = false
                jitter2 = false
            }
        }
    }

    /**
     * Decides whether the face sits in the frame box and writes present, userIsRight and the box
     * edges used by drawShape. It also shows or hides the controller's validation status on every
     * frame.
     */
    private fun checkExact() {
        // no frame rectangle has been set yet
        if (frame.yawThreshold == 9999999 && frame.pitchThreshold == 9999999 && frame.rollThreshold == 9999999 && frame.smileThreshold == 9999999) {
            present = false
            userIsRight = false
            campIsLeft = false
        } else if (faceCenter == null || leftCheek == null || rightCheek == null) {
            present = false
            userIsRight = false
            campIsLeft = false
        } else {
            // Integer arithmetic: with yawThreshold 100 and smileThreshold 800, frameCenterX is
            // 500, so maxX = 110*500/100 = 550 and minX = 500*90/100 = 450. With a y centre of
            // 700, the y band is 644..756 and the wider band is 595..805.
            val frameCenterX = frame.yawThreshold + frame.smileThreshold / 2
            val frameCenterY = frame.pitchThreshold + frame.rollThreshold / 2
            val yaw = frame.yawThreshold
            val yawEnd = frame.yawThreshold + frame.smileThreshold
            val centerX = faceCenter!!.x
            val centerY = faceCenter!!.y
            val avgY = (leftCheek!!.y + rightCheek!!.y) / 2
            iconX = centerX
            // Places the centre icon between centreY and the cheek line, pushed 30% of their gap
            // further: with avgY 600 and centerY 500, iconY = (60 + 1100)/2 = 580.
            iconY = ((avgY - centerY) * 60 / 100 + avgY + centerY) / 2
            maxX = (nMrgX + 100) * frameCenterX / 100
            minX = frameCenterX * (100 - nMrgX) / 100
            maxY = (cMrgY + 100) * frameCenterY / 100
            minY = (100 - cMrgY) * frameCenterY / 100
            val maxCY = (dMrgY + 100) * frameCenterY / 100
            val minCY = frameCenterY * (100 - dMrgY) / 100

            val inX = minX < centerX && centerX < maxX
            val inCY = minY < avgY && avgY < maxY || minY < centerY && centerY < maxY
            // Requires the centre x inside the x band, and either the cheek line or the centre y
            // inside the wider dMrgY band.
            userIsRight = (minCY < avgY && avgY < maxCY || minCY < centerY && centerY < maxCY) && inX
            campIsLeft = inCY

            // A missing landmark gives x 0, which passes the left-edge test only if yawThreshold
            // is negative.
            val FL = if (nosBase != null) nosBase!!.x else 0.0f
            val nL = if (mouthLeft != null) mouthLeft!!.x else 0.0f
            val inYBounds = yaw < FL && nL < yawEnd
            if (inYBounds && inCY) {
                present = true
                // Called on every frame where the face is in place, not only when present first
                // becomes true.
                humanityFrameValidation.onFinish()
                humanityFrameValidation.setVisible(true)
            } else {
                present = false
                humanityFrameValidation.setVisible(false)
            }
        }
    }

    /**
     * Classifies the head as turned one way, turned the other way or centred, using nose tip x
     * against rightEyeX and earR. It then dispatches onReset with recording, onStart or onStop,
     * and clears pending flags.
     */
    private fun checkRedress() {
        val noseToEar = nseX - earR
        // Evaluates to (rightEyeX - earR) * 0.6175 as a Double: with rightEyeX 600 and earR 400 it
        // is 123.5. A nose tip x of 470 gives 130 and matches the first branch; 530 matches the
        // second branch.
        val turnLimit = (rightEyeX - earR) / 2 * 95 / 100 * 130.0 / 100

        // The turn is recorded only once per visit to the centre, since blinkL stays set until the
        // centred branch clears it. Recording stops on every turned frame.
        if (rightEyeX - nseX >= turnLimit) {
            if (!blinkL && lipL > rightEyeX) {
                blinkL3Actioned = true
                blinkL = true
            }
            blinking = false
            humanityFaceBase.setRecording(false)
        } else if (noseToEar >= turnLimit) {
            if (!blinkR && lipR < earR) {
                blinkL2Actioned = true
                blinkR = true
            }
            blinking = false
            humanityFaceBase.setRecording(false)
        } else if (lipR < earR && lipL > rightEyeX) {
            if (!blinking) {
                blinkL1Actioned = true
                blinking = true
            }
            actionLocked = true
            blinkL = false
            blinkR = false
        }

        // Only the highest-priority pending flag is handled per frame. A turn flag that arrives
        // while actionLocked is false is kept and can fire on a later frame once actionLocked is
        // set again.
        if (blinkL1Actioned) {
            humanityFaceBase.onReset()
            humanityFaceBase.setRecording(true)
            blinkL1Actioned = false
            actionLocked = true
        } else if (blinkL3Actioned) {
            if (actionLocked) {
                humanityActionStart.onStart()
                actionLocked = false
                blinkL2Actioned = false
                blinkL3Actioned = false
                blinkL1Actioned = false
            }
        } else if (blinkL2Actioned && actionLocked) {
            humanityActionStop.onStop()
            actionLocked = false
            blinkL2Actioned = false
            blinkL3Actioned = false
            blinkL1Actioned = false
        }

        // Drops pending flags when the face leaves the userIsRight box with no turn recorded, or
        // leaves the presence box after both turns.
        if (!userIsRight && !blinkL && !blinkR) {
            actionLocked = false
            blinkL2Actioned = false
            blinkL3Actioned = false
            blinkL1Actioned = false
        } else if (!present && blinkL && blinkR) {
            actionLocked = false
            blinkL2Actioned = false
            blinkL3Actioned = false
            blinkL1Actioned = false
        }
    }

    /**
     * Sets isStillJitter and the controller's mirrored state by comparing the centre, leftEye and
     * noseTip with the positions stored on the previous qualifying frame. Missing landmarks count
     * as not still.
     */
    private fun checkMoveHead() {
        if (faceCenter == null) {
            humanityOverlay.setMirrored(false)
            isStillJitter = false
        } else if (leftEye == null || noseTip == null) {
            humanityOverlay.setMirrored(false)
            isStillJitter = false
        } else {
            val centerX = faceCenter!!.x
            val centerY = faceCenter!!.y
            val leftEyeX = leftEye!!.x
            val leftEyeY = leftEye!!.y
            // noseTip is checked for null above. It is assumed to arrive in the same
            // landmark list as leftEye.
            val noseTipX = noseTip!!.x
            val noseTipY = noseTip!!.y

            // A landmark at exactly the stored coordinates counts as not still, and the stored
            // positions are not refreshed in this case.
            if (nEarX == leftEyeX && nEarY == leftEyeY) {
                humanityOverlay.setMirrored(false)
                isStillJitter = false
            } else if (nXo == noseTipX && nYo == noseTipY) {
                humanityOverlay.setMirrored(false)
                isStillJitter = false
            } else {
                val centerXDiff = mXo - centerX
                val centerYDiff = mYo - centerY
                val leftEyeXDiff = nEarX - leftEyeX
                val leftEyeYDiff = nEarY - leftEyeY
                val noseTipXDiff = nXo - noseTipX
                val noseTipYDiff = nYo - noseTipY

                // the face counts as still only after several frames without a large jump
                if (leftEyeYDiff * leftEyeYDiff > waitSniff * waitSniff || leftEyeXDiff * leftEyeXDiff > waitSniff * waitSniff || noseTipYDiff * noseTipYDiff > waitThres * waitThres || noseTipXDiff * noseTipXDiff > waitThres * waitThres || centerYDiff * centerYDiff > behavingThres * behavingThres || centerXDiff * centerXDiff > behavingThres * behavingThres || centerXDiff * centerXDiff + centerYDiff * centerYDiff > behavingThres * behavingThres) {
                    nEarX = leftEyeX
                    nEarY = leftEyeY
                    nXo = noseTipX
                    nYo = noseTipY
                    mXo = centerX
                    mYo = centerY
                    humanityOverlay.setMirrored(false)
                    isStillJitter = false
                    nRpt = eaPN
                } else if (noseTipXDiff * noseTipXDiff + noseTipYDiff * noseTipYDiff > waitThres * waitThres) {
                    nEarX = leftEyeX
                    nEarY = leftEyeY
                    nXo = noseTipX
                    nYo = noseTipY
                    mXo = centerX
                    mYo = centerY
                    humanityOverlay.setMirrored(false)
                    isStillJitter = false
                    nRpt = eaPN
                } else if (leftEyeXDiff * leftEyeXDiff + leftEyeYDiff * leftEyeYDiff > waitSniff * waitSniff) {
                    nEarX = leftEyeX
                    nEarY = leftEyeY
                    nXo = noseTipX
                    nYo = noseTipY
                    mXo = centerX
                    mYo = centerY
                    humanityOverlay.setMirrored(false)
                    isStillJitter = false
                    nRpt = eaPN
                } else {
                    mXo = centerX
                    mYo = centerY
                    nXo = noseTipX
                    nYo = noseTipY
                    nEarX = leftEyeX
                    nEarY = leftEyeY
                    // After a reset to 3, the frames go 3→2→1→0, so the fourth consecutive
                    // small-move frame turns isStillJitter on. It then stays on through later
                    // small moves until a jump or a missing landmark.
                    if (nRpt <= 0) {
                        nRpt = eaPN
                        humanityOverlay.setMirrored(true)
                        isStillJitter = true
                    } else {
                        --nRpt
                    }
                }
            }
        }
    }

    /**
     * Calls onRetry when nseL rises to 0.25 or more while centred, in place and still. It re-arms
     * only after nseL drops below 0.1. A rise that happens while those conditions are false still
     * consumes the trigger.
     */
    private fun checkGetEyeOpen() {
        if (nseL >= 0.25) {
            if (!openEyeOnce) {
                openEyeOnce = true
                if (blinking && present && isStillJitter) {
                    humanityImageRetry.onRetry()
                }
            }
        } else if (nseL < 0.1) {
            openEyeOnce = false
        }
    }

    /**
     * Decodes the five images on each call, then draws the four frame corners, the centre icon and
     * every landmark seen so far. Landmarks from earlier frames are drawn at their last positions.
     */
    private fun drawShape(canvas: Canvas, result: Face) {
        decodeOptions.inScaled = false
        val resources = context.resources
        val imgL = BitmapFactory.decodeResource(resources, DrawableIds.landmarkDot, decodeOptions)
        val imgR = BitmapFactory.decodeResource(resources, DrawableIds.frameCorner, decodeOptions)
        val imgCs = BitmapFactory.decodeResource(resources, DrawableIds.cheekDot, decodeOptions)
        val imgN = BitmapFactory.decodeResource(resources, DrawableIds.centerDot, decodeOptions)
        val imgBN = BitmapFactory.decodeResource(resources, DrawableIds.noseDot, decodeOptions)

        val bPoint = Paint()
        bPoint.color = Color.WHITE
        bPoint.strokeWidth = 4.0f

        // Corner images are drawn with their top-left at the box edges, so the lower and right
        // images extend beyond maxX and maxY.
        val bX = minX.toFloat()
        val bY = minY.toFloat()
        val bXM = maxX.toFloat()
        val bYM = maxY.toFloat()

        canvas.drawBitmap(imgR, bX, bY, null)
        canvas.drawBitmap(imgR, bXM, bY, null)
        canvas.drawBitmap(imgR, bX, bYM, null)
        canvas.drawBitmap(imgR, bXM, bYM, null)

        canvas.drawBitmap(imgN, iconX, iconY, null)

        if (faceCenter != null) {
            val PNC = faceCenter
            val xPNC = PNC!!.x
            val yPNC = PNC.y

            canvas.drawBitmap(imgBN, xPNC, yPNC, null)
        }
        if (noseTip != null) canvas.drawBitmap(imgBN, noseTip!!.x, noseTip!!.y, null)
        if (leftCheek != null) canvas.drawBitmap(imgCs, leftCheek!!.x, leftCheek!!.y, null)
        if (rightCheek != null) canvas.drawBitmap(imgCs, rightCheek!!.x, rightCheek!!.y, null)
        if (leftEye != null) canvas.drawBitmap(imgL, leftEye!!.x, leftEye!!.y, null)
        if (leftEar != null) canvas.drawBitmap(imgL, leftEar!!.x, leftEar!!.y, null)
        if (lipBottom != null) canvas.drawBitmap(imgL, lipBottom!!.x, lipBottom!!.y, null)
        if (lipLeft != null) canvas.drawBitmap(imgCs, lipLeft!!.x, lipLeft!!.y, null)
        if (lipRight != null) canvas.drawBitmap(imgCs, lipRight!!.x, lipRight!!.y, null)
        if (nosBase != null) canvas.drawBitmap(imgN, nosBase!!.x, nosBase!!.y, null)
        if (mouthLeft != null) canvas.drawBitmap(imgN, mouthLeft!!.x, mouthLeft!!.y, null)
        if (rightEye != null) canvas.drawBitmap(imgL, rightEye!!.x, rightEye!!.y, null)
        if (rightEar != null) canvas.drawBitmap(imgL, rightEar!!.x, rightEar!!.y, null)
    }

    /**
     * Runs once per redraw and is the only caller of the check methods. A null face clears the
     * canvas and resets the probabilities but leaves landmark positions and flow flags untouched.
     */
    override fun draw(canvas: Canvas) {
        val faceResult = this.faceResult
        if (faceResult == null) {
            // draw nothing
            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            nseL = -1f
            nseR = -1f
            ntme = -1f
            return
        }

        val m = 4f
        // Worked example: a width of 50 gives faceWidth 200. The centre is then shifted by a
        // quarter of that (50) before translation.
        faceWidth = m * faceResult!!.width
        faceHeight = m * faceResult!!.height
        val c = faceResult!!.position

        // The offset is one eighth of the scaled size, added before mirrorX and toOverlayY convert
        // the point.
        faceCenter = PointF(mirrorX(c.x + faceWidth / 8), toOverlayY(c.y + faceHeight / 8))
        nseL = faceResult!!.isSmilingProbability
        nseR = faceResult!!.isRightEyeOpenProbability
        ntme = faceResult!!.isLeftEyeOpenProbability
        // Average of the two eye-open probabilities; gestureAction reads only this value.
        ntme0 = (nseR + ntme) / 2

        // Only types 0 to 11 are used. A type absent from this face leaves its field holding the
        // previous face's point.
        for (lm in faceResult!!.landmarks) {
            when (lm.type) {
                0 -> leftEye = PointF(mirrorX(lm.position.x), toOverlayY(lm.position.y))
                1 -> {
                    rightEye = PointF(mirrorX(lm.position.x), toOverlayY(lm.position.y))
                    rightEyeX = rightEye!!.x
                }
                2 -> nosBase = PointF(mirrorX(lm.position.x), toOverlayY(lm.position.y))
                3 -> {
                    lipLeft = PointF(mirrorX(lm.position.x), toOverlayY(lm.position.y))
                    lipL = lipLeft!!.x
                }
                4 -> leftCheek = PointF(mirrorX(lm.position.x), toOverlayY(lm.position.y))
                5 -> leftEar = PointF(mirrorX(lm.position.x), toOverlayY(lm.position.y))
                6 -> {
                    noseTip = PointF(mirrorX(lm.position.x), toOverlayY(lm.position.y))
                    nseX = noseTip!!.x
                }
                7 -> {
                    rightEar = PointF(mirrorX(lm.position.x), toOverlayY(lm.position.y))
                    earR = rightEar!!.x
                }
                8 -> mouthLeft = PointF(mirrorX(lm.position.x), toOverlayY(lm.position.y))
                9 -> {
                    lipRight = PointF(mirrorX(lm.position.x), toOverlayY(lm.position.y))
                    lipR = lipRight!!.x
                }
                10 -> rightCheek = PointF(mirrorX(lm.position.x), toOverlayY(lm.position.y))
                11 -> lipBottom = PointF(mirrorX(lm.position.x), toOverlayY(lm.position.y))
            }
        }

        // drawShape runs only once FaceFlags.livenessPassed is set; the checks below run
        // regardless.
        if (FaceFlags.livenessPassed) drawShape(canvas, faceResult!!)

        // checkExact and checkMoveHead must run first, because the later checks read the present,
        // userIsRight and isStillJitter values they write.
        checkExact()
        checkMoveHead()
        // The lip x spread as a truncated percentage of canvas width: lipL 700, lipR 300 and width
        // 1080 give 37, which enables the flow. With both lips still at -9999 the value is 0.
        val faceRate = (100 * (lipL - lipR) / (canvas.width)).toInt()

        if (faceRate > 30) {
            humanityOverlay.setEnabled(true)
            checkStatus()
            checkGetEyeOpen()
            checkRedress()
        } else {
            humanityOverlay.setEnabled(false)
        }
    }

    /**
     * Stores the face read by the next draw, then calls invalidateOverlay; passing null makes that
     * draw clear the canvas.
     */
    fun setFaceResult(face: Face?) {
        faceResult = face
        invalidateOverlay()
    }

    companion object

}
