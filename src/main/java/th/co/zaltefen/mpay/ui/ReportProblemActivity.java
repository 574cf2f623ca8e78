/*
 * Collects a problem report from six text fields and sends it on a background thread. onClick
 * trims the fields, requires subject, message and email, disables sending and shows a progress
 * dialog. The worker thread then calls ReportProblemProtocol and posts the response back to the UI
 * thread, where onReportResult ends the wait. A thrown error reaches onReportResult as a null
 * response, so it is handled like a refusal and shows the generic failure text.
 */
package th.co.zaltefen.mpay.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;

import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.ProtocolResponse;
import th.co.zaltefen.mpay.protocol.ReportProblemProtocol;
import th.co.zaltefen.mpay.ui.base.BaseActivity;

/**
 * Form for the settings entry "Report a problem": the subject, the message, the mobile number
 * with the problem and the user's contact are sent through ReportProblemProtocol. A sent report
 * closes the screen; a refused one shows the server's description and keeps the form.
 */
public class ReportProblemActivity extends BaseActivity implements View.OnClickListener {

    private EditText titleEdit, messageEdit, problemMobileEdit, nameEdit, emailEdit, mobileEdit;
    private View sendButton;
    /**
     * Replaced on each send and dismissed in onReportResult; it is null until the first send.
     */
    private Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager.getInstance().applySavedLanguage(this);
        setContentView(R.layout.activity_report_problem);

        titleEdit = (EditText) findViewById(R.id.edit_report_title);
        messageEdit = (EditText) findViewById(R.id.edit_report_message);
        problemMobileEdit = (EditText) findViewById(R.id.edit_problem_mobile);
        nameEdit = (EditText) findViewById(R.id.edit_contact_name);
        emailEdit = (EditText) findViewById(R.id.edit_contact_email);
        mobileEdit = (EditText) findViewById(R.id.edit_contact_mobile);
        sendButton = findViewById(R.id.button_send);
        sendButton.setOnClickListener(this);

        // The mobile number of this session is the one the problem is most likely about
        problemMobileEdit.setText(SessionManager.getInstance().getSessionMobileNumber());

        getSupportActionBar().setTitle(getString(R.string.pref_report_problem));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        final String title = titleEdit.getText().toString().trim();
        final String message = messageEdit.getText().toString().trim();
        final String problemMobile = problemMobileEdit.getText().toString().trim();
        final String name = nameEdit.getText().toString().trim();
        final String email = emailEdit.getText().toString().trim();
        final String mobile = mobileEdit.getText().toString().trim();

        // Only subject, message and contact email are required. The problem number, the name and
        // the contact mobile may be empty and are then sent as empty strings.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message) || TextUtils.isEmpty(email)) {
            Toast.makeText(this, R.string.report_missing_fields, Toast.LENGTH_LONG).show();
            return;
        }

        // The button stays disabled until a result arrives, so a second tap can't send the same
        // report twice while the first is on its way.
        sendButton.setEnabled(false);
        progressDialog = new ProgressMessageDialog(this);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                // Stays null when the call throws.
                ProtocolResponse response = null;
                try {
                    response = ReportProblemProtocol.reportProblem(getApplicationContext(), title, message,
                            problemMobile, name, email, mobile);
                } catch (Exception e) {
                    FLog.n("Error: %s", e.toString());
                }
                // response is reassigned inside the try, so it is copied into a final local that
                // the UI runnable can capture.
                final ProtocolResponse result = response;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onReportResult(result);
                    }
                });
            }
        }.start();
    }

    private void onReportResult(ProtocolResponse result) {
        // The worker may finish after the user has left. A finishing activity gets no dialog or
        // toast, and its button is left as it is.
        if (isFinishing()) return;
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        sendButton.setEnabled(true);

        if (result != null && result.success) {
            FLog.l("Report sent");
            Toast.makeText(this, R.string.report_sent, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The server's description is preferred. A null result, or one with an empty desc, falls
        // back to the generic failure text. The form stays open so the user can send again.
        String desc = result != null && !TextUtils.isEmpty(result.desc) ? result.desc : getString(R.string.report_failed);
        DialogHelper.showSimpleDialog(this, desc).show();
    }
}
