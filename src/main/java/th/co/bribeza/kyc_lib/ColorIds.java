package th.co.bribeza.kyc_lib;

/**
 * Exposes the two humanity-check text colour resource ids as constants.
 */
public final class ColorIds {

    public static final int resIdFirst = R.color.kyc_humanity_check_text_default_color;
    public static final int resIdSecond = R.color.kyc_humanity_check_text_status_color;
    // The form writes editable text in the default colour and text read from the card in the status colour
    public static final int input_text = resIdFirst;
    public static final int filled_text = resIdSecond;
}
