/*
 * Copies resource ids from the library's R class into public static final ints, grouped by screen:
 * front card capture, alert dialog and card form. Callers use the field names, so renaming an id
 * in a layout means changing only the right-hand side here. Several names differ from their
 * resources: buttonCancel is R.id.buttonLeft, buttonOk is R.id.buttonRight, autoFocusButton is
 * R.id.btnAutofocuss, negativeToggle is R.id.toggleButton.
 */
package th.co.bribeza.kyc_lib;

/**
 * Exposes the view ids that the front card capture, the card form and the alert dialog look up.
 */
public final class ViewIds {

    // Card capture (front)
    public static final int showImageRelativeLayout = R.id.show_image_RelativeLayout;
    public static final int linearButton = R.id.linearButton;
    public static final int previewImage = R.id.imgPreview;
    public static final int subtitleTextView = R.id.subtitle_TextView;
    public static final int guidingVideoView = R.id.guiding_videoView;
    public static final int useImageTextView = R.id.useImage_TextView;
    public static final int progressBackground = R.id.progressBackground;
    public static final int takePictureImageView = R.id.takepicture_ImageView;
    public static final int textureViewCamera = R.id.textureViewCamera;
    public static final int frameIdcard = R.id.frame_idcard;
    public static final int baseFrameRelativeLayout = R.id.base_frame_RelativeLayout;
    public static final int frameIdcardPicture = R.id.frame_idcard_picture;
    public static final int autoFocusButton = R.id.btnAutofocuss;
    /**
     * The field is named retake, but the view id it reads is reCapture_TextView.
     */
    public static final int retakeTextView = R.id.reCapture_TextView;
    public static final int negativeToggle = R.id.toggleButton;
    public static final int countdownText = R.id.tvCountdown;
    public static final int progressBackgroundVideo = R.id.progressBackground_video;
    public static final int videoRelativeLayout = R.id.video_RelativeLayout;

    // Alert dialog
    public static final int parentDialog = R.id.layoutAlert;
    public static final int textViewTitle = R.id.titleAlert;
    /**
     * In the dialog layout the left button is the cancel one and the right button the OK one, with
     * lineBetweenButton between them.
     */
    public static final int buttonCancel = R.id.buttonLeft;
    public static final int buttonOk = R.id.buttonRight;
    public static final int divider = R.id.lineBetweenButton;

    // Card form
    public static final int birth_date_EditText = R.id.birth_date_EditText;
    public static final int first_name_EditText = R.id.first_name_EditText;
    public static final int last_name_EditText = R.id.last_name_EditText;
    public static final int idcard_no_EditText = R.id.idcard_no_EditText;
    /**
     * The back number and the front number are separate fields of the form, each with its own id.
     */
    public static final int idcard_back_no_EditText = R.id.idcard_back_no_EditText;
    public static final int ok_button = R.id.ok_button;
}
