/*
 * Maps each piece of the alert dialog (title, message, custom view, list, button panel, single
 * button and the divider between buttons) to its layout resource id as a public constant.
 */
package app.dialog;

import com.brirotec.mpay.R;

public final class DialogLayouts {
    /**
     * Layouts inflated by AlertDialogFragment.AlertBuilder.
     */
    public static final int title = R.layout.alert_dialog_title;
    public static final int message = R.layout.alert_dialog_message;
    public static final int customView = R.layout.alert_dialog_custom_view;
    public static final int list = R.layout.alert_dialog_list;
    public static final int buttonPanel = R.layout.alert_dialog_button_panel;
    public static final int buttonDivider = R.layout.alert_dialog_button_divider;
    public static final int button = R.layout.alert_dialog_button;
}
