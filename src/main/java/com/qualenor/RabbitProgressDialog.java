/*
 * Shows progress in a custom layout as a message, a percentage, a bar and a "current of total"
 * step count. setMax, setMessage and setProgress store their values in fields and also update the
 * views once onCreate has looked them up. Before that the view fields are null, so only the fields
 * change, and onCreate later copies the stored values into the views. percent is worked out from
 * progress and max only when setProgress runs, so calling setMax after setProgress leaves the
 * shown percentage unchanged until the next setProgress.
 */
package com.qualenor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;

/**
 * Progress dialog.  
 */
public class RabbitProgressDialog extends ProgressDialog {

    private Context context;
    private int percent;
    private ProgressBar progressBar;
    private TextView percentView;
    private TextView messageView;
    private int max;
    private int progress;
    private String message;
    private TextView currentStepView;
    private TextView totalStepView;

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     */
    public RabbitProgressDialog(Context context) {
        // max starts at 100, so if setProgress is called before setMax, progress is read directly
        // as a percentage.
        super(context, R.style.TranslucentDialog);
        this.context = context;
        this.max = 100;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_progress_rabbit);
        messageView = (TextView) findViewById(R.id.text_message);
        messageView.setText(message == null ? context.getResources().getString(R.string.message_progress) : message);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        percentView = (TextView) findViewById(R.id.text_percent);
        currentStepView = (TextView) findViewById(R.id.text_step_current);
        totalStepView = (TextView) findViewById(R.id.text_step_total);
        TextView separatorView = (TextView) findViewById(R.id.text_step_separator);
        ActivityUtil.applyFont(context, messageView, FontStyle.NORMAL);
        ActivityUtil.applyFont(context, percentView, FontStyle.NORMAL);
        ActivityUtil.applyFont(context, currentStepView, FontStyle.NORMAL);
        ActivityUtil.applyFont(context, totalStepView, FontStyle.NORMAL);
        ActivityUtil.applyFont(context, separatorView, FontStyle.NORMAL);
        // The bar always uses a 0 to 100 scale, because percent is already scaled against max. The
        // step count views show the raw progress and max instead.
        progressBar.setMax(100);
        // percent holds the value worked out by the last setProgress call, on the 0 to 100 scale.
        progressBar.setProgress(percent);
        messageView.setText(message == null ? context.getString(R.string.message_progress) : message);
        percentView.setText(String.format("%d%%", percent));
        currentStepView.setText(String.valueOf(progress));
        totalStepView.setText(String.valueOf(max));
    }

    @Override
    public void setMax(int max) {
        super.setMax(max);
        this.max = max;
        if (totalStepView != null) {
            totalStepView.setText(String.valueOf(max));
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        super.setMessage(message);
        // Any CharSequence is kept as its plain string form.
        this.message = message == null ? null : message.toString();
        // messageView is null until onCreate runs; onCreate then shows the stored message, or the
        // default string if it is null.
        if (messageView != null) {
            messageView.setText(this.message);
        }
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        this.progress = progress;
        // Floating-point division runs before the round. For example, progress 2 of max 3 gives
        // 67. A max of 0 gives 0.
        percent = max == 0 ? 0 : Math.round(progress * 100f / max);
        // Each view update is guarded because this may run before onCreate. In that case only the
        // fields are set.
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
        if (percentView != null) {
            // Only the text clamps a negative percent to 0; the bar receives the value unchanged.
            percentView.setText(String.format("%d%%", percent < 0 ? 0 : percent));
        }
        if (currentStepView != null) {
            currentStepView.setText(String.valueOf(this.progress));
        }
    }

}
