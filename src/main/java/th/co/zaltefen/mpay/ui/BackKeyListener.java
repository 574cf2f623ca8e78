package th.co.zaltefen.mpay.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Hands the back key pressed while a dialog shows to the activity beneath it, so that the
 * activity's own back handling runs; other keys stay with the dialog.
 */
public class BackKeyListener implements DialogInterface.OnKeyListener {

    private final Activity activity;

    public BackKeyListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.onKeyDown(keyCode, event);
        }
        return true;
    }
}
