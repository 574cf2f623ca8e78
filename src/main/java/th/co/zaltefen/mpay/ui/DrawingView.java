/*
 * Finger-drawing view that paints strokes onto an off-screen bitmap sized to the view. While a
 * finger is down, points go into path, and onDraw shows the bitmap with the live path on top. On
 * lift, the path is drawn into the bitmap and cleared. One Paint holds color, alpha, width and
 * erase mode for the live and committed stroke alike, so setter calls affect the stroke being
 * drawn. A listener set with setTouchListenner is told at the start of each stroke.
 */
package th.co.zaltefen.mpay.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.brirotec.mpay.R;

public class DrawingView extends View{

    //drawing path
    private Path path;
    //drawing and canvas paint
    private Paint paint, bitmapPaint;
    //initial color
    private int paintColor = 0xFF000000;
    //canvas
    private Canvas canvas;
    //bitmap
    private Bitmap bitmap;

    // transparency
    private int paintAlpha = 255;
    // last brush size
    private float lastBrushSize;
    /**
     * Stroke width in pixels; setBrushSize converts from dp, but the initial value is used as
     * given.
     */
    private float brushSize;

    // is erase mode
    private boolean erase=false;

    public DrawingView(Context context, AttributeSet attrs){
        super(context, attrs);

        setupDrawing();
    }

    private void setupDrawing(){
        //get drawing area setup for interaction
        brushSize = getResources().getInteger(R.integer.small_size);
        lastBrushSize = brushSize;

        path = new Path();
        paint = new Paint();

        paint.setColor(paintColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(brushSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

    }

    //size assigned to view
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new bitmap is made on every size change, so earlier drawing is lost when the view is
        // resized.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    //draw view
    @Override
    protected void onDraw(Canvas canvas) {
        //draw view
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, paint);
    }

    //respond to touch interaction
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        //respond to down, move and up events

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isDrawerTouchListener != null)
                    isDrawerTouchListener.onTouchDown();
                // Each touch starts a new subpath at the finger position.
                path.moveTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(touchX, touchY);
                // The finished stroke is drawn into the bitmap and the path is reset, so onDraw
                // stops drawing it separately.
                canvas.drawPath(path, paint);
                path.reset();
                break;
            default:
                // Any other action, including cancel or extra pointers, returns false and leaves
                // the path unchanged.
                return false;
        }
        //redraw
        invalidate();
        return true;

    }


    //update color
    public void setColor(String newColor){
        invalidate();

        // parseColor accepts forms like "#FF0000" and throws IllegalArgumentException on strings
        // it cannot parse.
        paintColor = Color.parseColor(newColor);
        paint.setColor(paintColor);
        // Setting a color replaces the alpha, so the saved alpha is applied again afterwards.
        paint.setAlpha(paintAlpha);
        paint.setShader(null);
    }



    //set brush (pen) size
    public void setBrushSize(float newSize){
        // Converts dp to pixels; for example, 10 dp on a density of 2 gives a 20 px stroke.
        float pixelAmount = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                newSize, getResources().getDisplayMetrics());
        brushSize = pixelAmount;
        paint.setStrokeWidth(pixelAmount);
    }

    //get and set last brush size
    public void setLastBrushSize(float lastSize){
        // Only stored for callers; it does not change the paint.
        lastBrushSize=lastSize;
    }
    public float getLastBrushSize(){
        return lastBrushSize;
    }

    // get paint alpha
    public int getPaintAlpha(){
        // Converts the 0–255 alpha to a percentage; 255 gives 100, and 128 gives round(50.2) = 50.
        return Math.round((float)paintAlpha/255*100);
    }
    // set paint alpha on slider change
    public void setPaintAlpha(int newAlpha){
        // Converts a 0–100 percentage to 0–255; 50 gives round(127.5) = 128. The color is set
        // again before the alpha so the result does not depend on the previous alpha.
        paintAlpha=Math.round((float)newAlpha/100*255);
        paint.setColor(paintColor);
        paint.setAlpha(paintAlpha);

    }

    // set erase true or false
    public void setErase(boolean isErase){
        erase=isErase;
        // CLEAR mode makes committed strokes wipe bitmap pixels to transparent instead of
        // painting.
        if (erase)
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        else paint.setXfermode(null);
    }

    // Clear Canvas
    public void clearCanvas(){
        // Clears only the bitmap; a stroke still in progress stays in path.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    // Interface for call back when touch down on canvas
    private DrawingTouchListener isDrawerTouchListener;

    public void setTouchListenner(DrawingTouchListener isDrawnListener) {
        this.isDrawerTouchListener = isDrawnListener;
    }

    // Interface declaration
    public interface DrawingTouchListener {
        void onTouchDown();

    }

}
