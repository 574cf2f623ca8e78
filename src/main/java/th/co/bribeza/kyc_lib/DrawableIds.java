package th.co.bribeza.kyc_lib;

/**
 * Exposes the bitmap ids the face overlay draws on its landmarks; bitmaps, since they are decoded.
 */
public final class DrawableIds {

    public static final int landmarkDot = R.drawable.kyc_landmark_dot;
    public static final int frameCorner = R.drawable.kyc_frame_corner;
    public static final int cheekDot = R.drawable.kyc_cheek_dot;
    public static final int centerDot = R.drawable.kyc_center_dot;
    public static final int noseDot = R.drawable.kyc_nose_dot;
}
