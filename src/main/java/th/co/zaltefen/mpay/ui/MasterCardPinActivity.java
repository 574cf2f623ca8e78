/*
 * Collects a four-character card PIN and sends it in encrypted, URL-encoded form through
 * GetMastercardInfo on a worker thread, along with the session's customer id and mobile number. On
 * success it opens MyMasterCardActivity with the returned card details. The TextWatcher callbacks
 * enable the confirm button based on input length, and the keyboard's Next action runs the same
 * click listener. The progress dialog also serves as the in-flight flag: it is shown before the
 * thread starts and dismissed on the UI thread from the thread's finally block. A failed lookup
 * shows the server's description in a dialog kept in errorDialog, so a newer error replaces an
 * older one.
 */
package th.co.zaltefen.mpay.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;

import java.net.URLEncoder;

import crypto.lib.cipher.core.util.Encrypter;
import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.GetMastercardInfo;
import th.co.zaltefen.mpay.protocol.model.CardBalanceInfo;
import th.co.zaltefen.mpay.text.ByteConstants;
import th.co.zaltefen.mpay.ui.base.BaseActivity;

public class MasterCardPinActivity extends BaseActivity implements TextWatcher{

    /**
     * Created once in onCreate and not cancelable; while it is showing, further confirm taps are
     * ignored.
     */
    private ProgressDialog progressDialog;
    /**
     * Enabled only while the PIN field holds exactly four characters; see afterTextChanged.
     */
    private Button confirmButton;
    /**
     * Holds the last error dialog shown, so it can be dismissed before the next one appears.
     */
    private Dialog errorDialog;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SessionManager session_ = SessionManager.getInstance();
        session_.applySavedLanguage(this);

        setContentView(R.layout.activity_mastercard_pin);

        final EditText editText = (EditText) findViewById(R.id.edit_pin);
        // The activity itself is the watcher, and afterTextChanged toggles the confirm button.
        editText.addTextChangedListener(this);

        TextView textViewHeader = (TextView) findViewById(R.id.textViewHeader);
        TextView textViewMycard = (TextView) findViewById(R.id.textViewMycard);
        TextView textView1 = (TextView) findViewById(R.id.textView1);

        confirmButton = (Button) findViewById(R.id.buttonOk);
        // Starts disabled because the field begins empty; typing four characters enables it.
        confirmButton.setEnabled(false);

        ActivityUtil.setFontStyle(this, textViewHeader, FontStyle.HEADER);
        ActivityUtil.setFontStyle(this, textViewMycard, FontStyle.NORMAL);
        ActivityUtil.setFontStyle(this, textView1, FontStyle.NORMAL);
        ActivityUtil.setFontStyle(this, editText, FontStyle.NORMAL);
        ActivityUtil.setFontStyle(this, confirmButton, FontStyle.NORMAL);

        // Progress Dialog
        progressDialog = new ProgressMessageDialog(this);
        progressDialog.setMessage(getString(R.string.message_progress));
        progressDialog.setCancelable(false);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean rc = false;

                // The keyboard's Next action hides the keyboard and triggers the same path as
                // tapping confirm, so both routes share one request flow. performClick runs the
                // listener even when the button is disabled, so the enabled state is checked
                // first.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    if (confirmButton.isEnabled()) {
                        confirmButton.performClick();
                    }
                    // Returning true consumes the Next action even when the button was disabled
                    // and nothing was sent.
                    rc = true;
                }
                return rc;
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The isShowing check ignores a second tap while a request is already running.
                if (progressDialog != null && progressDialog.isShowing()) {
                    return;
                }
                if (progressDialog != null) {
                    // Shown on the UI thread before the worker starts, so a quick second tap
                    // already sees isShowing as true.
                    progressDialog.show();
                }
                new Thread(new Runnable()
                {
                    @Override
                    public void run() {
                        // Stays null if the lookup throws, in which case neither navigation nor an
                        // error dialog follows.
                        CardBalanceInfo info = null;

                        try {
                            String customerId = SessionManager.getInstance().getSessionCustomerId();
                            String mobileNumber = SessionManager.getInstance().getSessionMobileNumber();

                            String pin = "";
                            // Encryption and URL encoding share one try block: if either throws,
                            // the PIN becomes an empty string and the request is still sent with
                            // it.
                            try {
                                pin = editText.getText().toString();

                                Encrypter encrypter = new Encrypter();
                                String encrypted = encrypter.encrypt(pin, ByteConstants.EMPTY_A);
                                FLog.l("encrypted: %s", encrypted);
                                pin = URLEncoder.encode(encrypted, "UTF-8");
                                FLog.l("encoded: %s", pin);
                            } catch (Exception ex) {
                                FLog.n("Encrypt Error: %s", ex.toString());
                                pin = "";
                            }

                            // Runs on this worker thread with the session customer id, mobile
                            // number and encoded PIN; the result's success flag decides the branch
                            // below.
                            info = GetMastercardInfo.getMastercardInfo(MasterCardPinActivity.this,
                                    customerId, mobileNumber, pin);
                        } catch (Exception ex) {
                            FLog.n("Error: %s", ex.toString());
                            // The finally block still runs after this return, so the progress
                            // dialog is dismissed even when the lookup throws; nothing else is
                            // shown to the user.
                            return;
                        } finally {
                            // Dialogs must be touched from the UI thread, so the dismissal is
                            // posted there; the isShowing check skips a dialog that is already
                            // gone.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            });
                        }

                        // A null result shows nothing; only the progress dialog goes away.
                        if (info != null) {
                            if (info.success == true) {
                                openMyCard(info);
                            } else {
                                // Copied into a final local so the UI-thread runnable can capture
                                // it.
                                final String message = info.desc;
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Closing the previous error first keeps at most one error
                                        // dialog on screen after repeated failures.
                                        if (errorDialog != null && errorDialog.isShowing()) {
                                            errorDialog.dismiss();
                                        }

                                        errorDialog = DialogHelper.showSimpleDialog(MasterCardPinActivity.this, message);
                                        errorDialog.show();
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }
        });

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Passes the card fields under the extra keys MyMasterCardActivity reads. No lock extra is
     * set, so that screen falls back to unlocked. Finishing removes the PIN screen, so leaving the
     * card screen goes back past it.
     */
    private void openMyCard(CardBalanceInfo info) {
        Intent intent = new Intent(this, MyMasterCardActivity.class);
        intent.putExtra("th.co.zaltefen.mpay.extra_card_number", info.cardNumber);
        intent.putExtra("th.co.zaltefen.mpay.extra_card_name", info.cardName);
        intent.putExtra("th.co.zaltefen.mpay.extra_card_expire", info.cardExpiry);
        intent.putExtra("th.co.zaltefen.mpay.extra_card_cvc", info.cardCvv);
        intent.putExtra("th.co.zaltefen.mpay.extra_card_balance", info.balance);

        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {
            // The action-bar Up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean hasText = false;

        // Only the length is checked, not which characters were typed: "123" or "12345" disables
        // confirm, while "1234" enables it.
        if(s != null && s.length() == 4){
            hasText = true;
        }

        confirmButton.setEnabled(hasText);
    }

}
