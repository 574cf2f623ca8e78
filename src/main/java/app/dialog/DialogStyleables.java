/*
 * Attribute arrays for obtainStyledAttributes; the positions in dialogAttrs are the indices
 * AlertDialogFragment reads.
 */
package app.dialog;

public final class DialogStyleables {

    public static final int[] dialogAttrs = {
            2130968674,
            2130968675,
            2130968676,
            2130968686,
            2130968690,
            2130968813,
            2130969056,
            2130969057,
            2130969058,
            2130969060,
            2130969103,
            2130969322,
            2130969324
    };

    public static final int[] buttonAttrs = {
            2130969164,
            2130969165,
            2130969166
    };
}
