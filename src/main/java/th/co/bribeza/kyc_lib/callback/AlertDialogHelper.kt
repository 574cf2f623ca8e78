/*
 * Builds and shows a one-button alert dialog from the dialogAlert layout. Each method inflates a
 * fresh layout, sets the title, hides the divider and cancel button, and wires the buttons. It
 * then blocks back-key and outside dismissal, makes the window background transparent and shows
 * the dialog. Two variants report the tap to a BooleanCallback and one finishes the activity;
 * nothing is kept between calls, so two calls show two dialogs.
 */
package th.co.bribeza.kyc_lib.callback

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import th.co.bribeza.kyc_lib.LayoutIds
import th.co.bribeza.kyc_lib.ViewIds

/**
 * Tiny helper to show a confirmation dialog with callbacks and a "finish activity" dialog.
 */
class AlertDialogHelper {

    /**
     * Shows a dialog with an OK button; the cancel button is hidden.
     * @param callback receives true when OK is pressed, false when cancel is pressed.
     */
    @SuppressLint("SetTextI18n")
    fun showDialogWithCallback(activity: Activity, title: String, callback: BooleanCallback) {
        // create() builds the dialog without showing it; the click listeners capture this instance
        // so they can test isShowing and dismiss it.
        val dialog = AlertDialog.Builder(activity).create()
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(LayoutIds.dialogAlert, null)
        val parentDialog = view.findViewById<LinearLayout>(ViewIds.parentDialog)
        val textViewTitle = view.findViewById<TextView>(ViewIds.textViewTitle)
        val cancel = view.findViewById<TextView>(ViewIds.buttonCancel)
        val ok = view.findViewById<TextView>(ViewIds.buttonOk)
        val view1 = view.findViewById<View>(ViewIds.divider)

        textViewTitle.text = "$title"
        view1.visibility =  View.GONE
        // With cancel GONE the user sees only OK, so in practice the callback receives true; the
        // cancel listener below stays wired to a hidden button.
        cancel.visibility = View.GONE
        ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The isShowing check stops a second tap that lands after dismiss() from calling
                // the callback again.
                if (dialog.isShowing) {
                    callback.onResult(true)
                    dialog.dismiss()
                }
            }
        })
        // An empty listener makes the root layout clickable, so taps on the dialog body are
        // consumed and do nothing.
        parentDialog.setOnClickListener({ })

        cancel.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                if (dialog.isShowing) {
                    callback.onResult(false)
                    dialog.dismiss()
                }
            }
        })

        // With both flags off, neither the back key nor an outside tap can close the dialog, so it
        // leaves only through a button.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false) // Prevent dismissal by touching outside the dialog
        dialog.setView(view)
        // A dialog from create() normally has a window; if not, this throws before show() and
        // nothing is displayed.
        val window = dialog.window ?: throw NullPointerException()
        // A zero-alpha colour makes the window background fully transparent, so only the inflated
        // layout's own background shows.
        window.setBackgroundDrawable(ColorDrawable(0x00000000))
        // Any exception from show(), such as a BadTokenException for an activity whose window is
        // gone, is swallowed; the dialog then doesn't appear and no callback runs.
        try {
            if (!dialog.isShowing) dialog.show()
        } catch (e: Exception) {
        }
    }

    /**
     * Shows a confirmation dialog that on "OK" finishes the given [activity].
     */
    @SuppressLint("SetTextI18n")
    fun showDialogFinishingActivity(activity: Activity, title: String) {
        val dialog = AlertDialog.Builder(activity).create()
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(LayoutIds.dialogAlert, null)
        val parentDialog = view.findViewById<LinearLayout>(ViewIds.parentDialog)
        val textViewTitle = view.findViewById<TextView>(ViewIds.textViewTitle)
        val cancel = view.findViewById<TextView>(ViewIds.buttonCancel)
        val ok = view.findViewById<TextView>(ViewIds.buttonOk)
        val view1 = view.findViewById<View>(ViewIds.divider)

        textViewTitle.text = "$title"
        view1.visibility =  View.GONE
        cancel.visibility = View.GONE
        ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (dialog.isShowing) {
                    // Dismissing before finish() removes the dialog window while the activity
                    // still exists, so the finishing activity does not leak it.
                    dialog.dismiss()
                    activity.finish()
                }
            }
        })
        parentDialog.setOnClickListener({ })
        // Cancel behaves exactly like OK here and also finishes the activity, though the button is
        // hidden above.
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (dialog.isShowing) {
                    dialog.dismiss()
                    activity.finish()
                }
            }
        })
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false) // Prevent dismissal by touching outside the dialog
        dialog.setView(view)
        val window = dialog.window ?: throw NullPointerException()
        window.setBackgroundDrawable(ColorDrawable(0x00000000))
        try {
            if (!dialog.isShowing) dialog.show()
        } catch (e: Exception) {
        }
    }

    /**
     * Same steps and behaviour as showDialogWithCallback: one visible OK button reporting true,
     * with the hidden cancel wired to false.
     */
    @SuppressLint("SetTextI18n")
    fun showDialogWithCallbackV2(activity: Activity, title: String, callback: BooleanCallback) {
        val dialog = AlertDialog.Builder(activity).create()
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(LayoutIds.dialogAlert, null)
        val parentDialog = view.findViewById<LinearLayout>(ViewIds.parentDialog)
        val textViewTitle = view.findViewById<TextView>(ViewIds.textViewTitle)
        val cancel = view.findViewById<TextView>(ViewIds.buttonCancel)
        val ok = view.findViewById<TextView>(ViewIds.buttonOk)
        val view1 = view.findViewById<View>(ViewIds.divider)

        textViewTitle.text = "$title"
        view1.visibility =  View.GONE
        cancel.visibility = View.GONE
        ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (dialog.isShowing) {
                    callback.onResult(true)
                    dialog.dismiss()
                }
            }
        })
        parentDialog.setOnClickListener({ })

        cancel.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                if (dialog.isShowing) {
                    callback.onResult(false)
                    dialog.dismiss()
                }
            }
        })

        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false) // Prevent dismissal by touching outside the dialog
        dialog.setView(view)
        val window = dialog.window ?: throw NullPointerException()
        window.setBackgroundDrawable(ColorDrawable(0x00000000))
        try {
            if (!dialog.isShowing) dialog.show()
        } catch (e: Exception) {
        }
    }
}
