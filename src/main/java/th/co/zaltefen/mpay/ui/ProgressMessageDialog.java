/*
 * Progress dialog with a custom layout whose text view shows either a caller-supplied message or a
 * default progress string. The message is stored in a field, so setMessage works both before
 * onCreate, when the view does not exist yet, and after it, when the view is updated directly.
 */
package th.co.zaltefen.mpay.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;

public class ProgressMessageDialog extends ProgressDialog {

    private TextView messageView;
    private String message;
    private Context context;

    public ProgressMessageDialog(Context context) {
        super(context, R.style.TranslucentDialog);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_progress_mpay);
        messageView = (TextView) findViewById(R.id.text_message);
        // A message set before the dialog was created is applied here; otherwise
        // R.string.message_progress is shown.
        messageView.setText(message == null
                ? context.getResources().getString(R.string.message_progress) : message);

        // Apply font :)
        ActivityUtil.applyFont(context, messageView, ActivityUtil.FontStyle.NORMAL);
    }

    @Override
    public void setMessage(CharSequence message) {
        super.setMessage(message);
        this.message = (String) message;

        if (messageView != null) {
            messageView.setText((String) message);
        }
    }
}
