package th.co.bribeza.kyc_lib;

/**
 * Exposes the layout ids of the front card capture, the card form and the alert dialog.
 */
public final class LayoutIds {

    public static final int captureIdCardV2 = R.layout.capture_id_card_v2;
    public static final int dialogAlert = R.layout.dialog_alert;
    public static final int activity_form_idcard = R.layout.activity_form_idcard;
}
