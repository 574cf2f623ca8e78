/*
 * Holds the theme resource passed to the Dialog constructor in onCreateDialog.
 */
package app.dialog;

public final class DialogStyles {

    public static final int dialogTheme = 2131820851;
}
