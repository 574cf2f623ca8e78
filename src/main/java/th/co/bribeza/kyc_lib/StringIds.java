package th.co.bribeza.kyc_lib;

/**
 * Exposes the string ids of the messages the capture screens, the form and the close handler show.
 */
public final class StringIds {

    public static final int FAILED_CLOSE_SESSION = R.string.failed_close_session;
    public static final int cameraUnavailable = R.string.cannot_open_camera;
    public static final int negativeEffectUnsupported = R.string.no_negative_template;
    public static final int exceedLimitMessage = R.string.exceed_limit_message;
    public static final int retakeIdCardMessage = R.string.retake_id_card_message;
    public static final int serviceErrorMessage = R.string.service_error_message;
    public static final int verify_manual_fail = R.string.verify_manual_fail;
    public static final int empty_response = R.string.empty_response;
    public static final int verify_manual_exhausted = R.string.verify_manual_exhausted;
}
