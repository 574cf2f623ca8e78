/*
 * Gathers the view ids the alert dialog code uses: ids from the app's own dialog layouts for
 * title, content, message, custom view and button panel, plus the platform's button ids for the
 * three buttons.
 */
package app.dialog;

import com.brirotec.mpay.R;

public final class DialogIds {
    /**
     * View ids looked up in the dialog layouts, and the ids given to the buttons.
     */
    public static final int title = R.id.alert_title;
    public static final int titleDivider = R.id.alert_title_divider;
    public static final int contentLayout = R.id.alert_content;
    public static final int message = R.id.alert_message;
    public static final int customContent = R.id.alert_custom_content;
    public static final int buttonPanelDivider = R.id.alert_button_panel_divider;
    public static final int buttonLayout = R.id.alert_button_layout;
    public static final int buttonDivider = R.id.alert_button_divider;
    /**
     * The platform ids map as positive button1, negative button2 and neutral button3, so they do
     * not follow the order of the names.
     */
    public static final int negativeButton = android.R.id.button2;
    public static final int neutralButton = android.R.id.button3;
    public static final int positiveButton = android.R.id.button1;
}
