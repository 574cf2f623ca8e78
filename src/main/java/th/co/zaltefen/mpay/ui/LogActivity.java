/*
 * Shows the text held by the shared LogBuffer in a scrollable view and offers two actions: copying
 * that text to the clipboard and clearing it after a confirmation dialog. onCreate wires both
 * buttons and fills the view once, so text added to the buffer later appears only when the
 * activity is created again. Clearing writes to the shared buffer itself, so the log is emptied
 * for every reader, not just this screen.
 */
package th.co.zaltefen.mpay.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotec.mpay.R;
import com.brirotec.util.LogBuffer;

public class LogActivity extends Activity {

  TextView logView;
  ScrollView scrollView;
  Button copyButton, clearButton;
  LogBuffer logStore;

  /**
   * The buffer and the view are emptied only when Ok is pressed; Cancel uses the no-op listener
   * that showDialog supplies for null.
   */
  public void showClearLogDialog() {
    showDialog(this, "Clear Log?", "", new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface arg0, int arg1) {
            logStore.log = "";
            logView.setText("");
          }

        }, null
    );
  }

  public void copyLog() {
    // ClipboardManager and ClipData are used only from API 11 onward; on older devices the method
    // returns silently with no toast.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
      return;

    ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("pci log", this.logStore.log);
    clipboard.setPrimaryClip(clip);
    showToast("Copy Log Success", true);
  }

  /**
   * A null listener is replaced by a no-op, so both buttons always appear and dismiss the dialog.
   * The dialog is not cancelable, so the user must press one of them. A null message leaves out
   * the message area, while an empty string still sets it.
   */
  public void showDialog(Activity activity, String title, String message, DialogInterface.OnClickListener okLis,
      DialogInterface.OnClickListener cancelLis) {
    AlertDialog.Builder alert = new AlertDialog.Builder(activity);

    alert.setTitle(title);
    alert.setCancelable(false);

    if (message != null)
      alert.setMessage(message);

    if (okLis != null) {
      alert.setPositiveButton("Ok", okLis);
    } else {
      alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        }
      });
    }

    if (cancelLis != null) {
      alert.setNegativeButton("Cancel", cancelLis);
    } else {
      alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        }
      });
    }

    alert.show();
  }

  public void showToast(String msg, boolean longScale) {
    Toast.makeText(this, msg, longScale ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_log);

    logStore = LogBuffer.getInstance();
    logView = (TextView) findViewById(R.id.txtLog);
    scrollView = (ScrollView) findViewById(R.id.scrollLog);

    copyButton = (Button) findViewById(R.id.btnCopy);
    copyButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        copyLog();
      }
    });

    clearButton = (Button) findViewById(R.id.btnClear);
    clearButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showClearLogDialog();
      }
    });

    logView.setText(logStore.log);
    // Jumps to the end of the text after it is loaded.
    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
  }

}
