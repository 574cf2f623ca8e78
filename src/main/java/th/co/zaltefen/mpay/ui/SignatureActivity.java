/*
 * Collects a hand-drawn signature and uploads it for the current session's customer. Touching the
 * drawing view sets signed and enables Confirm, and the refresh layout clears the canvas and
 * disables Confirm again. Confirm sets uploading, then submitSignature snapshots the view into a
 * bitmap, PNG-encodes and Base64-encodes it, and uploadSignature sends it on a worker thread with
 * the customer id and mobile number from SessionManager. A status of 0 returns RESULT_OK with the
 * status and description. Any other status, a null result or an exception shows a message dialog
 * and keeps the screen open. A session-timeout broadcast, Back and the home button all finish the
 * activity.
 */
package th.co.zaltefen.mpay.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;

import java.io.ByteArrayOutputStream;

import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.UploadSignature;
import th.co.zaltefen.mpay.ui.base.BaseActivity;

public class SignatureActivity extends BaseActivity {

    /**
     * Created in onCreate, shown while an upload runs and dismissed from the UI thread once the
     * upload returns or throws.
     */
    private ProgressMessageDialog progressDialog;
    private DrawingView drawingView;
    private LinearLayout refreshLayout;
    private TextView titleView, signHereView, tryAgainView, confirmView;
    /**
     * Registered in onCreate and set to null once unregistered, either by the receiver itself on
     * timeout or in onDestroy, so it is not unregistered twice.
     */
    private BroadcastReceiver sessionTimeoutReceiver;
    /**
     * Holds the latest result message dialog so onDestroy can dismiss it if it is still showing.
     */
    private Dialog alertDialog;

    /**
     * True once the user has touched the drawing view since the last clear; Confirm ignores taps
     * while it is false.
     */
    private boolean signed;
    /**
     * Set when Confirm starts a submission and cleared when it ends, so repeated taps during an
     * upload are ignored. It is written from the upload thread and read on the UI thread.
     */
    private boolean uploading;

    /**
     * Acts only when the dialog exists and is on screen, so it can be called both after an upload
     * and again in onDestroy.
     */
    private void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            FLog.l("Dismiss progress dialog (%s)", progressDialog);
        }
    }

    /**
     * Runs on the UI thread from the Confirm handler, which has already set uploading; it
     * snapshots the drawing view, encodes it and hands the text to uploadSignature.
     */
    private void  submitSignature()
    {
        Bitmap bitmap = captureViewBitmap(drawingView);
        // captureViewBitmap returns null when the drawing cache cannot be built; nothing is sent
        // then and Confirm accepts taps again.
        if (bitmap == null)
        {
            uploading = false;
            return;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

        // Base64.DEFAULT wraps the output with line breaks, so the string sent is multi-line.
        String encodedImage = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        /*Img Upload*/
        uploadSignature(encodedImage);
    }

    /**
     * Renders the view through its drawing cache and returns an independent copy, restoring the
     * view's cache flag and background colour afterwards; returns null if the cache bitmap cannot
     * be built.
     */
    private Bitmap captureViewBitmap(View view)
    {
        // Clear focus and pressed state before capturing the view
        view.clearFocus();
        view.setPressed(false);

        // Enable the drawing cache temporarily
        boolean willNotCacheDrawing = view.willNotCacheDrawing();
        view.setWillNotCacheDrawing(false);

        // Capture image to the bitmap
        int color = view.getDrawingCacheBackgroundColor();
        view.setDrawingCacheBackgroundColor(0);
        // With a background colour of 0 the cache is transparent outside the strokes. If the
        // previous colour was nonzero, any existing cache was built with that colour, so it is
        // destroyed before rebuilding.
        if (color != 0)
        {
            view.destroyDrawingCache();
        }
        view.buildDrawingCache();
        Bitmap cacheBitmap = view.getDrawingCache();
        if (cacheBitmap == null)
        {
            FLog.c("failed getViewBitmap("+view+")", new RuntimeException());
            return null;
        }
        // Copied because the cache bitmap is released by destroyDrawingCache just below.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

        // Restore view settings
        view.destroyDrawingCache();
        view.setWillNotCacheDrawing(willNotCacheDrawing);
        view.setDrawingCacheBackgroundColor(color);

        return bitmap;
    }

    /**
     * Finishes this screen when the app-wide session-timeout action is broadcast.
     */
    private void registerSessionTimeoutReceiver()
    {
        IntentFilter filter = new IntentFilter("th.co.zaltefen.mpay.action_session_timeout");
        sessionTimeoutReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                FLog.b( "Session Timeout!!");
                try
                {
                    // The receiver unregisters itself and clears the field so onDestroy skips a
                    // second unregister; a failure here is ignored.
                    unregisterReceiver(this);
                    sessionTimeoutReceiver = null;
                } catch (Exception e) {}

                // finish is posted to the UI thread and skipped if the activity is already
                // finishing.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (!isFinishing())
                        {
                            FLog.b( "onReceive # Finish");
                            finish();
                        }
                    }
                });
            }
        };

        // From API 33 a receiver for app-private actions must state whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sessionTimeoutReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sessionTimeoutReceiver, filter);
        }
    }

    /**
     * Shows the dialog created in onCreate unless the activity is finishing or the dialog is
     * already on screen.
     */
    private void showProgressDialog() {
        if (isFinishing())
        {
            return;
        }

        if (progressDialog != null && !progressDialog.isShowing())
        {
            if (progressDialog == null)
            {
                progressDialog = new ProgressMessageDialog(this);
                progressDialog.setCancelable(false);
            }
            progressDialog.show();

            FLog.l("Show progress dialog (%s)", progressDialog);
        }
    }


    /**
     * Called on the UI thread. The network call runs on a new thread, and dialog changes after it
     * are posted back with runOnUiThread.
     */
    private void uploadSignature(final String encodedImage){

        FLog.b("encodedImage: %s", encodedImage);

        // A null image returns before the progress dialog is shown or a thread is started.
        if (encodedImage == null)
        {
            return;
        }


        //show progress
        showProgressDialog();
        new Thread()
        {
            public void run()
            {
                try
                {
                    FLog.l("Uploading..");

                    String customerId = SessionManager.getInstance().getSessionCustomerId();
                    String mobileNumber = SessionManager.getInstance().getSessionMobileNumber();

                    // Blocking call. A null result is handled as a connection failure below, and a
                    // thrown exception goes to the catch block.
                    final UploadSignature.UploadSignatureResult uploadResult = UploadSignature.uploadSignature(customerId, mobileNumber, encodedImage);

                    // uploading is cleared here on a returned result; after an exception the catch
                    // block clears it, so Confirm accepts taps again.
                    uploading = false;

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            dismissProgressDialog();
                        }
                    });

                    if (uploadResult != null)
                    {
                        // Status 0 is the only value handled as success; the status and
                        // description go back to the caller in the result intent under the two
                        // extra keys below.
                        if (uploadResult.status == 0)
                        {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("th.co.zaltefen.mpay.extra_status", uploadResult.status);
                            returnIntent.putExtra("th.co.zaltefen.mpay.extra_description", uploadResult.desc);
                            setResult(RESULT_OK,returnIntent);
                            finish();
                        }
                        else
                        {
                            // A non-zero status shows the returned description in a dismiss-only
                            // dialog and leaves the signature in place so the user can confirm
                            // again.
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    // Needed because the dialog is shown after the upload returns,
                                    // by which time Back or a session timeout may have started
                                    // finishing the activity.
                                    if (isFinishing())
                                    {
                                        return;
                                    }

                                    String message = uploadResult.desc;

                                    alertDialog = DialogHelper.showMessageDialog(SignatureActivity.this, message, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            });
                        }
                    }
                    else
                    {
                        // A null upload result shows the generic connection-failed message.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if (isFinishing())
                                {
                                    return;
                                }

                                String message = getString(R.string.connection_failed);

                                alertDialog = DialogHelper.showMessageDialog(SignatureActivity.this, message, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });

                                alertDialog.show();
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    // An exception from the session lookup or the upload clears uploading, hides
                    // the progress dialog and shows the connection-failed message.
                    FLog.n("Upload failed!! %s", e.toString());
                    uploading = false;

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            dismissProgressDialog();

                            if (isFinishing())
                            {
                                return;
                            }

                            String message = getString(R.string.connection_failed);

                            alertDialog = DialogHelper.showMessageDialog(SignatureActivity.this, message, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });

                            alertDialog.show();
                        }
                    });
                }
            }
        }.start();
    }


    @Override
    public void onBackPressed() {
        // Back returns RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FLog.l( "ENTER");
        super.onCreate(savedInstanceState);

        // Apply saved language
        SessionManager.getInstance().applySavedLanguage(this);

        setContentView(R.layout.activity_sign);

        // Made non-cancelable so the user cannot dismiss it while the upload thread runs.
        progressDialog = new ProgressMessageDialog(this);
        progressDialog.setCancelable(false);

        drawingView = (DrawingView) findViewById(R.id.drawing);
        refreshLayout = (LinearLayout) findViewById(R.id.linRefresh);
        titleView = (TextView) findViewById(R.id.txtTitle);
        signHereView = (TextView) findViewById(R.id.txtSignHere);
        tryAgainView = (TextView) findViewById(R.id.txtTryAgain);
        confirmView = (TextView) findViewById(R.id.txtConfirm);

        ActivityUtil.setFontStyle(this, titleView, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFontStyle(this, signHereView, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFontStyle(this, tryAgainView, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFontStyle(this, confirmView, ActivityUtil.FontStyle.BOLD);

        signed = false;
        uploading = false;

        // Confirm starts disabled, and onTouchDown enables it after the first touch.
        confirmView.setEnabled(false);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both flags are checked again here as a guard beside the disabled state: a tap on
                // an unsigned canvas or during an upload does nothing.
                if (!signed)
                {
                    return;
                }

                if (uploading)
                {
                    return;
                }

                // Set before submitSignature so a second tap that arrives before the upload thread
                // starts is rejected.
                uploading = true;

                submitSignature();
            }
        });

        drawingView.setTouchListenner(new DrawingView.DrawingTouchListener() {
            @Override
            public void onTouchDown() {
                // Any touch-down on the canvas counts as signed, even a single tap.
                signed = true;

                confirmView.setEnabled(signed);
            }
        });
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing resets signed and disables Confirm until the next touch.
                signed = false;
                confirmView.setEnabled(signed);

                drawingView.clearCanvas();
            }
        });

        /** Session Timeout */
        FLog.l( "Set session timeout receiver");
        registerSessionTimeoutReceiver();

        FLog.l( "EXIT");
    }

    @Override
    public void onDestroy()
    {
        // Dismisses any open dialogs before the window goes away, then unregisters the timeout
        // receiver unless the receiver already did so; unregister failures are ignored.
        if (alertDialog != null && alertDialog.isShowing())
        {
            alertDialog.dismiss();
        }
        dismissProgressDialog();

        if (sessionTimeoutReceiver != null)
        {
            try
            {
                unregisterReceiver(sessionTimeoutReceiver);
            }
            catch (Throwable e)
            {
			/* ignore */
            }
            sessionTimeoutReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        FLog.l( "ID: %d", id);

        // The toolbar home button cancels the same way Back does.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
