/*
 * A TextureView that, once given an aspect ratio, measures itself to fill one full dimension of
 * the screen while keeping that ratio. setAspectRatio stores the ratio and requests a new layout,
 * and onMeasure then reads the display metrics and picks whether the screen height or the screen
 * width fixes the size. With no ratio set, it takes the size its parent offers.
 */
package th.co.bribeza.kyc_lib.humanity_check.camera_control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.TextureView;
import android.view.WindowManager;

//  custom view you can programmatically set the camera preview's aspect ratio
public class AutoFitTextureView extends TextureView {

    /**
     * Both zero until setAspectRatio is called; either one being zero makes onMeasure use the
     * parent's size as is.
     */
    private int aspectWidth = 0;
    private int aspectHeight = 0;

    public DisplayMetrics metrics = new DisplayMetrics();

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // set the camera preview's aspect ratio
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    // Scales the view to the screen size while keeping the set aspect ratio
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == aspectWidth || 0 == aspectHeight) {
            setMeasuredDimension(width, height);
        } else {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);       // get the width and height of the screen
            // aspect ratio depend on display
            double heightTTW = (double) aspectWidth / aspectHeight * height;
            double widthTTH = (double) aspectHeight / aspectWidth * width;
            // Simplifies to heightPixels * aspectWidth / aspectHeight, and pixel_h below to
            // widthPixels * aspectHeight / aspectWidth.
            double pixel_w = width * (metrics.heightPixels / widthTTH);
            double pixel_h = metrics.widthPixels / heightTTW * height;

            // Example: ratio 4:3 in a 1080x1920 slot gives 1080 < 2560, so the view takes the full
            // screen height and a width of that height times 4/3; a wider slot takes the full
            // screen width instead.
            if (width < height * aspectWidth / aspectHeight) {
                setMeasuredDimension((int) pixel_w, metrics.heightPixels);
            } else {
                setMeasuredDimension(metrics.widthPixels, (int) pixel_h);
            }
        }
    }
}
