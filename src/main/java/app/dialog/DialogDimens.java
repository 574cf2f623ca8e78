/*
 * Holds the dimension resource ID used for the gap between title icon and text.
 */
package app.dialog;

public final class DialogDimens {

    public static final int iconPadding = 2131165385;
}
