/*
 * Previews one wallpaper chosen by number and returns the user's decision to the caller through
 * setResult. The number arrives and leaves under the same extra key, and the result data is the
 * incoming intent itself with that extra overwritten.
 */
package th.co.zaltefen.mpay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.brirotec.mpay.R;

public class PreviewWallpaperActivity extends th.co.zaltefen.mpay.ui.base.BaseActivity implements View.OnClickListener {

    private Intent wallpaperIntent;
    /**
     * Index from the caller: 1 to 3 pick a drawable, and apply sends it back unchanged.
     */
    private int selectedWallpaper;

    @Override
    public void onClick(View v) {
        // Cancel returns -1 with RESULT_CANCELED and apply returns the index with RESULT_OK. Any
        // click, even from a view matching neither case, ends the screen.
        int id = v.getId();
        switch (id) {
            case R.id.button_cancel:
                wallpaperIntent.putExtra("th.co.zaltefen.mpay.extra_selected_wallpaper", -1);
                setResult(RESULT_CANCELED, wallpaperIntent);
                break;

            case R.id.button_apply:
                wallpaperIntent.putExtra("th.co.zaltefen.mpay.extra_selected_wallpaper", selectedWallpaper);
                setResult(RESULT_OK, wallpaperIntent);
                break;
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_wallpaper);

        wallpaperIntent = getIntent();
        if (wallpaperIntent != null) {
            selectedWallpaper = wallpaperIntent.getIntExtra("th.co.zaltefen.mpay.extra_selected_wallpaper", -1);
            // An index of zero or less leaves the image untouched. An index above 3 falls through
            // the switch and keeps the default background_mpay.
            if (selectedWallpaper > 0) {
                ImageView imageView = (ImageView) findViewById(R.id.image_wallpaper);
                int resId = R.drawable.background_mpay;
                switch (selectedWallpaper) {
                    case 1:
                        resId = R.drawable.background_mpay;
                        break;

                    case 2:
                        resId = R.drawable.background_aunjai;
                        break;

                    case 3:
                        resId = R.drawable.background_beat;
                        break;
                }
                imageView.setBackgroundResource(resId);
            }
        }

        findViewById(R.id.button_cancel).setOnClickListener(this);
        findViewById(R.id.button_apply).setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.mpay_wallpapers));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Up closes without calling setResult, so the caller receives RESULT_CANCELED with no
            // data, unlike the cancel button, which sends -1.
            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
