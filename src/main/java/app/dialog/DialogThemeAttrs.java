/*
 * Holds the theme attribute whose style supplies the dialog's styled values.
 */
package app.dialog;

public final class DialogThemeAttrs {

    public static final int dialogStyleAttr = 2130969164;
}
