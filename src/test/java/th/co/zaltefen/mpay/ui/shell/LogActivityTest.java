/*
 * Checks the debug log viewer against the LogBuffer singleton: its text view mirrors the buffer,
 * the copy button puts the same text on the clipboard, and clear acts only after a confirmation.
 */
package th.co.zaltefen.mpay.ui.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.brirotec.mpay.R;
import com.brirotec.util.LogBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import th.co.zaltefen.mpay.ui.LogActivity;

/** The debug log viewer shows the shared log, copies it to the clipboard and clears it after a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    @Test
    public void showsCopiesAndClearsTheLog() {
        // The singleton's field is reset directly so text left by earlier tests in the same
        // process does not leak in. Expected values below are read back from the buffer, not
        // hard-coded.
        LogBuffer.getInstance().log = "";
        LogBuffer.getInstance().append("token truncated");
        LogActivity activity = Robolectric.setupActivity(LogActivity.class);
        TextView logView = (TextView) activity.findViewById(R.id.txtLog);
        assertEquals(LogBuffer.getInstance().log, logView.getText().toString());

        activity.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must hold the whole buffer, not just the appended line.
        assertEquals(LogBuffer.getInstance().log, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.btnClear).performClick();
        // The latest alert dialog is the confirmation opened by the clear click.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel keeps the log; Ok clears the shared buffer and the screen
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs posted dialog work before the checks, so a clear done late would still be caught.
        ShadowLooper.idleMainLooper();
        assertTrue(LogBuffer.getInstance().log.contains("token truncated"));
        assertEquals(LogBuffer.getInstance().log, logView.getText().toString());

        activity.findViewById(R.id.btnClear).performClick();
        // A second clear click opens a new confirmation; its positive button empties both the
        // shared buffer and the view.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", LogBuffer.getInstance().log);
        assertEquals("", logView.getText().toString());
    }
}
