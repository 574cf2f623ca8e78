/*
 * Collects the colour resource ids of the alert dialog's parts as public static constants taken
 * from the app's R.color, giving title, message, button and divider colours short names in one
 * place.
 */
package app.dialog;

import com.brirotec.mpay.R;

public final class DialogColors {
    /**
     * Default colours, used where the theme sets none.
     */
    public static final int title = R.color.alert_dialog_title;
    public static final int titleDivider = R.color.alert_dialog_title_divider;
    public static final int message = R.color.alert_dialog_message;
    public static final int buttonText = R.color.alert_dialog_button_text;
    public static final int buttonDivider = R.color.alert_dialog_button_divider;
    /**
     * Normal, pressed and focused are separate ids, one for each button state.
     */
    public static final int buttonNormal = R.color.alert_dialog_button_normal;
    public static final int buttonPressed = R.color.alert_dialog_button_pressed;
    public static final int buttonFocused = R.color.alert_dialog_button_focused;
    public static final int listDivider = R.color.alert_dialog_list_divider;
}
