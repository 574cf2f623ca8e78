/*
 * Drives a face check through an ordered list of DetectionState steps, where the head of
 * faceEventList is the step the camera callbacks are waiting for. Each of onStop, onStart,
 * onRetry, onDone, onReset and onFinish moves the list forward only when the head's frameIndex
 * equals its own number, 0 to 5. advanceEvent then reports the next head, or a completion state,
 * to the listener. Separately, setRecording combines three flags into an onAccepted report.
 * reset() must seed the list before any step callback has an effect.
 */
package th.co.bribeza.kyc_lib.facecheck

import java.util.Random
import th.co.bribeza.kyc_lib.facecheck.callbacks.ControlCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.EmptyCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.MarkerCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.ProgressCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.RetryCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.StartCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.StatusCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.StopCallback
import th.co.bribeza.kyc_lib.facecheck.callbacks.SwitchCallback

class FaceCaptureController :
    RetryCallback,
    StopCallback,
    StartCallback,
    SwitchCallback,
    ProgressCallback,
    ControlCallback,
    StatusCallback,
    EmptyCallback,
    MarkerCallback,
    DetectionTracker.Listener {

    /**
     * Together with stable and faceInFrame, read only by notifyReadiness.
     */
    private var cameraReady   = false
    private var stable        = false
    private var faceInFrame   = false
    private var listener: DetectionListener? = null
    /**
     * Remembers the last setBusy value so pendingLiveness is rewritten only when it changes.
     */
    private var lastLiveness  = false
    private var pendingLiveness = false
    private val eventHistory  = ArrayList<DetectionState>()
    private val eventQueue   = ArrayList<DetectionState>()
    private var currentEvent = DetectionState(3, 1)
    /**
     * Pending steps in order; index 0 is the step the callbacks compare against.
     */
    private val faceEventList = ArrayList<DetectionState>()

    // Consumes one occurrence of the head event; reports the next event or, when none is left, a final state.
    private fun advanceEvent(event: DetectionState) {
        // A step with faceCount 2 needs two matching callbacks: the first lowers it to 1 and keeps
        // it at the head, and the second removes it.
        if (event.faceCount > 1) {
            event.faceCount -= 1
            // Callers pass faceEventList[0], so this writes back the same object.
            faceEventList[0] = event
        } else {
            // The size check keeps an empty eventQueue from throwing while the step list shrinks.
            if (eventQueue.size > 0) eventQueue.removeAt(0)
            faceEventList.removeAt(0)
        }
        // Example: the list holds one step with frameIndex 3 and faceCount 1, and onDone removes
        // it, so the listener gets a state with enabled false, blinkDetected true and
        // smileDetected copied from FaceFlags.faceDetected.
        if (faceEventList.size <= 0) {
            val evt = DetectionState()
            evt.enabled = false
            evt.blinkDetected = true
            if (event.frameIndex == 3) {
                evt.smileDetected = FaceFlags.faceDetected
            }
            listener?.onStateChanged(evt)
        } else {
            listener?.onStateChanged(faceEventList[0])
        }
    }

    /**
     * Reports true only when all three flags are set, and false otherwise, on every call, even
     * when the value has not changed.
     */
    private fun notifyReadiness() {
        if (faceInFrame && stable && cameraReady) {
            listener?.onAccepted(true)
        } else {
            listener?.onAccepted(false)
        }
    }

    /**
     * Any callback whose number does not match the head is ignored, so actions out of order cannot
     * skip a step.
     */
    override fun onStop() {
        if (faceEventList.size > 0) {
            val evt = faceEventList[0]
            if (evt.frameIndex == 0) advanceEvent(evt)
        }
    }

    override fun onStart() {
        if (faceEventList.size > 0) {
            val evt = faceEventList[0]
            if (evt.frameIndex == 1) advanceEvent(evt)
        }
    }

    override fun onDone() {
        if (faceEventList.size > 0) {
            val evt = faceEventList[0]
            if (evt.frameIndex == 3) advanceEvent(evt)
        }
    }

    /**
     * Replays the stored liveness value through onAccepted, the same callback notifyReadiness
     * uses. A false argument does nothing.
     */
    override fun setEnabled(busy: Boolean) {
        if (busy) listener?.onAccepted(pendingLiveness)
    }

    override fun setRecording(busy: Boolean) {
        faceInFrame = busy
        notifyReadiness()
    }

    override fun onFinish() {
        if (faceEventList.size > 0) {
            val evt = faceEventList[0]
            if (evt.frameIndex == 5) advanceEvent(evt)
        }
    }

    override fun onReset() {
        if (faceEventList.size > 0) {
            val evt = faceEventList[0]
            if (evt.frameIndex == 4) advanceEvent(evt)
        }
    }

    override fun onRetry() {
        if (faceEventList.size > 0) {
            val evt = faceEventList[0]
            if (evt.frameIndex == 2) advanceEvent(evt)
        }
    }

    /**
     * Forwards the flag straight to the listener and yields Unit when there is no listener.
     */
    override fun setVisible(busy: Boolean) = listener?.onRejected(busy) ?: Unit

    override fun setMirrored(busy: Boolean) = listener?.onPending(busy) ?: Unit

    override fun setBusy(busy: Boolean) {
        if (lastLiveness != busy) {
            lastLiveness = busy
            pendingLiveness = busy
        }
    }

    /**
     * Returns the head event, or null when the list is empty.
     */
    fun peekFaceEvent(): DetectionState? = if (faceEventList.isNotEmpty()) faceEventList[0] else null

    /**
     * Replaces the whole step list with one DetectionState(3, 1); eventQueue and the readiness
     * flags keep their values.
     */
    fun reset() {
        val rng = Random()
        val events = ArrayList<DetectionState>()
        events.add(DetectionState(3, 1))
        faceEventList.clear()
        faceEventList.addAll(events)
    }

    /**
     * A null callback is allowed; every notification uses ?., so they are then dropped.
     */
    fun setListener(callback: DetectionListener?) {
        this.listener = callback
    }
}
