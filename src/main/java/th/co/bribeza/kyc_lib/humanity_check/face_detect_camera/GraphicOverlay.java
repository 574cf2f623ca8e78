/*
 * A custom view that draws a set of overlay items over a camera preview, scaling coordinates from
 * the camera frame size to the size of the view's canvas. Callers first report the frame size and
 * facing through setCameraInfo, then add, remove or clear items, and each change calls
 * postInvalidate so that onDraw runs again on the UI thread. onDraw works out the scale factors
 * and then asks every item to draw itself. Items read those factors back through scaleWidth,
 * scaleHeight and mirrorX. One lock guards the item set and the camera info, so updates from
 * another thread do not race with drawing.
 */
package th.co.bribeza.kyc_lib.humanity_check.face_detect_camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GraphicOverlay extends View {
    /**
     * Guards graphics, viewWidth, viewHeight and facing, and also the scale fields that onDraw
     * writes.
     */
    private final Object lock = new Object();
    private int viewWidth;
    private int viewHeight;
    private float widthScale = 1.0F;
    private float heightScale = 1.0F;
    private int facing = 0;
    /**
     * As a HashSet, adding the same item twice keeps only one entry, and the order in which items
     * are drawn is not defined.
     */
    private Set<OverlayItem> graphics = new HashSet();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addGraphic(GraphicOverlay.OverlayItem graphic) {
        synchronized(this.lock) {
            this.graphics.add(graphic);
        }

        this.postInvalidate();
    }

    public void clear() {
        synchronized(this.lock) {
            this.graphics.clear();
        }

        this.postInvalidate();
    }

    public void removeGraphic(GraphicOverlay.OverlayItem graphic) {
        synchronized(this.lock) {
            this.graphics.remove(graphic);
        }

        this.postInvalidate();
    }

    public void setCameraInfo(int width, int height, int facing) {
        synchronized(this.lock) {
            this.viewWidth = width;
            this.viewHeight = height;
            this.facing = facing;
        }

        this.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized(this.lock) {
            // With no camera info set, one of the sizes is zero, so the scales keep their last
            // values (1.0 at first). For example, a 1080-pixel-wide canvas over a 480-pixel frame
            // gives a widthScale of 2.25.
            if (this.viewWidth != 0 && this.viewHeight != 0) {
                this.widthScale = (float)canvas.getWidth() / (float)this.viewWidth;
                this.heightScale = (float)canvas.getHeight() / (float)this.viewHeight;
            }

            // Items draw while the lock is held, so a thread calling addGraphic or removeGraphic
            // blocks until the whole frame is drawn.
            Iterator iterator = this.graphics.iterator();

            while(iterator.hasNext()) {
                GraphicOverlay.OverlayItem graphic = (GraphicOverlay.OverlayItem)iterator.next();
                graphic.draw(canvas);
            }

        }
    }

    public abstract static class OverlayItem {
        private GraphicOverlay overlay;

        public OverlayItem(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public void invalidateOverlay() {
            this.overlay.postInvalidate();
        }

        /**
         * Gives the unscaled value until onDraw has run at least once with the camera info set.
         */
        public float scaleWidth(float value) {
            return value * this.overlay.widthScale;
        }

        public float scaleHeight(float value) {
            return value * this.overlay.heightScale;
        }

        // Facing 1 is the front camera, whose preview is mirrored horizontally.
        public float mirrorX(float x) {
            // The mirror uses the view width, not the canvas width. Example: a view width of 1080,
            // a widthScale of 2.25 and x = 100 scale to 225, which facing 1 turns into 855.
            return this.overlay.facing == 1 ? (float)this.overlay.getWidth() - this.scaleWidth(x) : this.scaleWidth(x);
        }

        public float toOverlayY(float y) {
            return this.scaleHeight(y);
        }
    }
}
