/*
 * Callback that sets the enabled and mirrored flags.
 */
package th.co.bribeza.kyc_lib.facecheck.callbacks;

public interface SwitchCallback {

    public abstract void setEnabled(boolean enabled);

    public abstract void setMirrored(boolean mirrored);
}
