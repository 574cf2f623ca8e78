/*
 * Shows the wallet home screen: the user's name and balance, service shortcuts, a promotional
 * banner, and a profile picture and wallpaper that the user can change. onCreateView reads the
 * session and preferences, moves the per-user image files to hashed names, loads the saved images
 * or a bundled wallpaper, and either shows a cached banner or waits for one by broadcast. Each
 * onResume fetches the user information on a worker thread and posts the name, balance and any
 * low-balance or status dialog back to the UI thread. Image edits go through ImageCropHelper,
 * whose callbacks are routed by the tag set in showImageOptions. Those edits are written to files
 * in the no_media folder, and profile images are also uploaded.
 */
package th.co.zaltefen.mpay.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;
import com.brirotec.util.ActivityUtil.Language;
import com.brirotec.util.BitmapUtils;
import com.brirotec.util.FilePathResolver;
import com.qualenor.CryptoUtil;

import eu.janmuller.android.simplecropimage.ImageCropHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.SslPinIntentService;
import th.co.zaltefen.mpay.protocol.ProtocolResponse;
import th.co.zaltefen.mpay.protocol.UploadUserAvatar;
import th.co.zaltefen.mpay.protocol.UserInformationProtocol;
import th.co.zaltefen.mpay.protocol.model.BannerInfo;

/**
 * Most fields are filled in onCreateView, so the other methods assume it has already run. The two
 * receivers are registered on the application context and are unregistered in onDestroyView.
 */
public class HomeFragment extends Fragment
    implements ViewTreeObserver.OnGlobalLayoutListener, ImageCropHelper.OnImageCropListener, View.OnClickListener {

  private ImageView profileImage, backgroundImage;
  private TextView nameTitleView, nameView, balanceView;
  private View balanceLayout, backgroundView, bannerView;

  /**
   * The customer id from the session; every per-user preference key and image file name is built
   * from it.
   */
  private String userId;
  private String msisdn;
  /**
   * The no_media folder that holds the profile and background image files; it is set in
   * onCreateView just before the files are copied.
   */
  private String imageDir;

  /**
   * Holds the status dialog from the last failed information request, so the next request can
   * dismiss it first.
   */
  private Dialog statusDialog;
  /**
   * Built once and reused; onDestroyView sets it back to null so the next view builds a new one
   * bound to the current activity.
   */
  private Dialog lowBalanceDialog;

  private ImageCropHelper imageCropHelper;

  /**
   * Read from preferences in onCreateView; it changes the default wallpaper, the money transfer
   * target and several labels.
   */
  private boolean isCimbtUser;

  private Context appContext;
  private SharedPreferences prefs;

  private BroadcastReceiver bannerReceiver, profileSyncReceiver;

  /**
   * Measured size of the background image view, captured once in onGlobalLayout and used as the
   * crop output size for wallpapers.
   */
  private int backgroundWidth, backgroundHeight;

  /** Check if user has been selected wallpaper */
  private String cimbtWallpaperKey() {
    // The userId is appended straight after the dot, so user "42" gets
    // "th.co.zaltefen.mpay.pref_is_cimbt_user_select_wallpaper.42".
    return String.format("%s%s", "th.co.zaltefen.mpay.pref_is_cimbt_user_select_wallpaper.", userId);
  }

  /** Key of the selected wallpaper */
  private String wallpaperPrefKey() {
    return String.format("%s%s", "th.co.zaltefen.mpay.pref_wallpaper.", userId);
  }

  /**
   * For user "42" this gives "pref_profile_42"; clearImagePrefs removes this key along with the
   * two wallpaper keys.
   */
  private String profilePrefKey() {
    return String.format("pref_profile_%s", userId);
  }

  /**
   * The stored file name is the md5String of "background_<userId>" plus ".png", so the file name
   * does not contain the user id in plain text.
   */
  private String backgroundFileName() {
    String name = String.format("background_%s", userId);
    CryptoUtil.getInstance();
    return CryptoUtil.md5String(name) + ".png";
  }

  /**
   * Static so that other classes can find a user's profile image without an instance. For user
   * "42" the name is md5String("profile_42") + ".png".
   */
  public static String profileFileName(String userId) {
    String name = String.format("profile_%s", userId);
    CryptoUtil.getInstance();
    return CryptoUtil.md5String(name) + ".png";
  }

  /**
   * commit() writes synchronously, so the three keys are already gone when onCreateView goes on to
   * copy the files and set the wallpaper.
   */
  private void clearImagePrefs() {
    FLog.b("START");
    Editor editor = prefs.edit();
    editor.remove(profilePrefKey());
    editor.remove(wallpaperPrefKey());
    editor.remove(cimbtWallpaperKey());
    editor.commit();
  }

  /** Copy all image files from no_media folder */
  private void copyImageFiles() {
    FLog.b("START");
    String fileName = String.format("profile_%s.png", userId);
    String newFileName = profileFileName(userId);
    FilePathResolver.copyFile(imageDir, fileName, newFileName);

    fileName = String.format("background_%s.png", userId);
    newFileName = backgroundFileName();
    FilePathResolver.copyFile(imageDir, fileName, newFileName);
  }

  /** Set background/wallpaper resource */
  private void applyBackgroundResource(int id) {
    // Ids 1 to 3 pick a bundled wallpaper. Any other id, such as -1 from a reset or 0, falls back
    // to the beat wallpaper for cimbt users and the mpay wallpaper for others. The session then
    // gets the id actually shown. For example, -1 for a cimbt user shows background_beat, stores
    // account type 3 and records the wallpaper flag as false.
    if (backgroundView != null) {
      // the original id is still needed for the wallpaper selection flag below
      int wallpaperId = id;
      switch (id) {
        case 1:
          backgroundView.setBackgroundResource(R.drawable.background_mpay);
          break;
        case 2:
          backgroundView.setBackgroundResource(R.drawable.background_aunjai);
          break;
        case 3:
          backgroundView.setBackgroundResource(R.drawable.background_beat);
          break;
        default:
          if (isCimbtUser) {
            backgroundView.setBackgroundResource(R.drawable.background_beat);
            wallpaperId = 3;
          } else {
            backgroundView.setBackgroundResource(R.drawable.background_mpay);
            wallpaperId = 1;
          }
          break;
      }

      SessionManager.getInstance().setAccountTypeCode(wallpaperId); // set account type
      // The selection flag depends on the requested id, not on the fallback, so a fallback is
      // recorded as "not selected by the user".
      if (isCimbtUser) SessionManager.getInstance().setCimbtUserSelectWallpaper(id > 0);
    }
  }

  /** Update profile information from CRM */
  private void updateProfileInfo() {
    // With no name in the session yet, the mobile-number title is shown; after a successful fetch
    // the session value holds the user name returned by the server.
    if (TextUtils.isEmpty(SessionManager.getInstance().getMsisdn())) {
      nameTitleView.setText(getString(R.string.name_title_mobile));
    } else {
      nameTitleView.setText(getString(R.string.name_title));
    }

    if (SessionManager.getInstance().isRabbitDemo()) {
      nameView.setText(getString(R.string.sample_name));
    } else {
      // Before the first successful fetch, the mobile number from the session stands in for the
      // name.
      String name = msisdn;
      if (!TextUtils.isEmpty(SessionManager.getInstance().getMsisdn())) {
        name = SessionManager.getInstance().getMsisdn();
      }
      nameView.setText(name);
    }
    // "--" stays visible until a request succeeds; a failure hides the whole balance layout
    // instead.
    balanceLayout.setVisibility(View.VISIBLE);
    balanceView.setText("--");

    // dismiss previously dialog (in case issue)
    if (statusDialog != null && statusDialog.isShowing()) {
      statusDialog.dismiss();
    }

    // The network call runs off the main thread, and every view update is posted back through
    // ActivityUtil.runOnUiThread. Each onResume starts a new request.
    new Thread() {

      @Override
      public void run() {
        try {
          FLog.l("Requesting..(get.user.information)");
          final UserInformationProtocol.UserInformationResult result =
              UserInformationProtocol.getUserInformation(appContext, userId, msisdn);

          if (result != null) {
            FLog.l("Response: %s", result.desc);
            // A NaN balance counts as a failure and goes to the else branch, which hides the
            // balance.
            if (result.success && !Double.isNaN(result.currentBalance)) {
              // A US number format is used so grouping and decimals do not follow the device
              // locale; for example, 1234.5 becomes "1,234.50".
              DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
              format.applyPattern("#,###,##0.00");
              final String currentBalance = format.format(result.currentBalance);

              Editor editor = prefs.edit();
              editor.putString("th.co.zaltefen.mpay.pref_customer_firstname", result.firstName);
              editor.putString("th.co.zaltefen.mpay.pref_customer_lastname", result.lastName);
              editor.putBoolean("th.co.zaltefen.mpay.pref_is_anonymous", result.anonymous);
              editor.apply();

              // Storing the returned name here means the next updateProfileInfo shows it and the
              // normal title straight away.
              SessionManager.getInstance().setMsisdn(result.name); // user name
              ActivityUtil.runOnUiThread(HomeFragment.this, new Runnable() {

                @Override
                public void run() {
                  FLog.l("Set text views");
                  // getString throws if the fragment is no longer attached when the runnable runs;
                  // that case is swallowed and the other views are still set.
                  try {
                    nameTitleView.setText(getString(R.string.name_title));
                  } catch (Throwable t) {
                  }

                  if (SessionManager.getInstance().isRabbitDemo()) {
                    nameView.setText(getString(R.string.sample_name));
                  } else {
                    nameView.setText(result.name);
                  }
                  balanceView.setText(currentBalance);

                  // showLowBalanceDialog itself checks the stored dismissed flag and whether the
                  // activity is alive.
                  if (result.lowValue) {
                    FLog.l("User has low balance");
                    showLowBalanceDialog(currentBalance);
                  }
                }
              });
            } else {
              // This branch handles both an unsuccessful result and a NaN balance. If the result
              // is null, neither branch runs and the "--" placeholder stays.
              ActivityUtil.runOnUiThread(HomeFragment.this, new Runnable() {

                @Override
                public void run() {
                  // hide balance
                  balanceLayout.setVisibility(View.INVISIBLE);

                  final Activity activity = getActivity();
                  if (activity != null && !activity.isFinishing()) {
                    if (!TextUtils.isEmpty(result.desc)) {
                      statusDialog = DialogHelper.showSimpleDialog(activity, result.desc);

                      // A result with status 2 logs the user out once the status dialog is
                      // dismissed, if the host is MainActivity.
                      if (result.status == 2) {
                        statusDialog.setOnDismissListener(
                            new DialogInterface.OnDismissListener() {

                              @Override
                              public void onDismiss(DialogInterface dialog) {
                                dialog.dismiss();
                                statusDialog = null;

                                // do logout
                                if (activity != null && activity instanceof MainActivity) {
                                  ((MainActivity) activity).logout(false);
                                }
                              }
                            });
                      }
                      statusDialog.show();
                    }
                  }
                }
              });
            }
          }
        } catch (Exception ex) {
          // Failures are only logged, so the balance keeps its "--" placeholder.
          FLog.n("Error: %s", ex.toString());
        }
      }
    }.start();
  }

  /** Upload profile image to backend */
  private void uploadProfileImage(final String path) {
    // The upload runs on its own thread with a 300 x 300 size, the same size the profile crop
    // produces. Its outcome is only logged.
    new Thread() {

      @Override
      public void run() {
        try {
          FLog.l("Uploading..");
          ProtocolResponse response =
              UploadUserAvatar.uploadAvatar(appContext, userId, msisdn, path, 300, 300);
          if (response != null) {
            FLog.l("Response: %s", response.desc);
          }
        } catch (Exception ex) {
          FLog.n("Upload failed!! %s", ex.toString());
        }
      }
    }.start();
  }

  /**
   * The option strings are compared with localized resources, so menu item titles from
   * onOptionsItemSelected reach the same branches. The tag set here is what onImageCrop and
   * onImageReset use to tell profile and background apart. Only the background branch checks the
   * camera permission; without it, the settings dialog is shown instead of the picker.
   */
  private void showImageOptions(String options) {
    FLog.l("ENTER (options = %s)", options);

    if (options != null && options.equals(getString(R.string.set_profile_image))) {
      imageCropHelper.setImageView(null);
      imageCropHelper.setTag("profile");
      imageCropHelper.setDialogTitle(getString(R.string.set_profile_image));
      imageCropHelper.setOutput(300, 300);
      imageCropHelper.showMainDialog(R.array.list_image_options);
    } else if (options != null && options.equals(getString(R.string.set_background))) {
      if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
          != PackageManager.PERMISSION_GRANTED) {
        showCameraPermissionDialog();
      } else {
        imageCropHelper.setImageView(null);
        imageCropHelper.setTag("background");
        imageCropHelper.setDialogTitle(getString(R.string.set_background));
        // Output size comes from the measured background view; both values stay 0 until
        // onGlobalLayout has run.
        imageCropHelper.setOutput(backgroundWidth, backgroundHeight);
        imageCropHelper.showMainDialog(R.array.list_wallpaper_options);
      }
    }

    FLog.l("ENTER");
  }

  /**
   * The dismissed flag is stored without a user key and is set by clicking any of the dialog's
   * buttons. After that, this method shows nothing again. A positive click also opens the terms
   * page.
   */
  private void showLowBalanceDialog(String balance) {
    final boolean isDismissed =
        prefs.getBoolean("th.co.zaltefen.mpay.pref_is_low_balance_dialog_dismissed", false);
    FLog.l("isLowBalanceDialogDismissed: %s", isDismissed);

    final Activity activity = isAdded() ? getActivity() : null;
    if (activity != null && !activity.isFinishing() && !isDismissed) {
      // The dialog is built once per view and shown again later only if it is not already showing,
      // so repeated resumes do not stack copies of it.
      if (lowBalanceDialog == null) {
        lowBalanceDialog =
            DialogHelper.showLowBalanceDialog(
                activity,
                balance,
                isCimbtUser,
                new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // set do not show
                    prefs
                        .edit()
                        .putBoolean("th.co.zaltefen.mpay.pref_is_low_balance_dialog_dismissed", true)
                        .apply();

                    // dismiss dialog
                    dialog.dismiss();

                    if (which == Dialog.BUTTON_POSITIVE) { // Confirmed
                      Intent i = new Intent(appContext, WebViewActivity.class);
                      i.putExtra(
                          "th.co.zaltefen.mpay.extra_url",
                          SessionManager.getInstance().getPlatform() + "/mcash/condition/main");
                      startActivity(i);
                    }
                  }
                });
      }

      if (lowBalanceDialog != null && !lowBalanceDialog.isShowing()) {
        lowBalanceDialog.show();
      }
    }
  }

  /**
   * Opens the same condition page as the positive button of the low-balance dialog.
   */
  private void openTermsPage() {
    Intent i = new Intent(appContext, WebViewActivity.class);
    i.putExtra(
        "th.co.zaltefen.mpay.extra_url",
        SessionManager.getInstance().getPlatform() + "/mcash/condition/main");
    startActivity(i);
  }

  /**
   * Every result, including request code 101 from the app settings screen, is handed to the crop
   * helper, which delivers the crop callbacks.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    FLog.l("ENTER");

    if (imageCropHelper != null) {
      imageCropHelper.onActivityResult(requestCode, resultCode, data);
    }

    FLog.l("EXIT");
  }

  /**
   * Dispatches the shortcut buttons, the profile and wallpaper buttons, and the banner views. The
   * banner views get this listener only after showBanner has shown a banner.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.button_bill_payments:
        {
          Intent i = new Intent(appContext, AllServicesActivity.class);
          i.putExtra("th.co.zaltefen.mpay.extra_servlist_title", getString(R.string.bill_payments));
          i.putExtra("th.co.zaltefen.mpay.extra_servlist_group", "bill_payment");
          startActivity(i);
          break;
        }
      case R.id.button_money_transfer:
        {
          // Cimbt users open a web page for money transfer instead of the service list used by
          // others.
          if (isCimbtUser) {
            Intent i = new Intent(appContext, WebViewActivity.class);
            i.putExtra(
                "th.co.zaltefen.mpay.extra_url",
                SessionManager.getInstance().getPlatform() + "/my_wallet/cimbt");
            startActivity(i);
          } else {
            Intent i = new Intent(appContext, AllServicesActivity.class);
            i.putExtra("th.co.zaltefen.mpay.extra_servlist_title", getString(R.string.money_transfer));
            i.putExtra("th.co.zaltefen.mpay.extra_servlist_group", "money_transfer");
            startActivity(i);
          }
          break;
        }
      case R.id.button_ais_services:
        {
          Intent i = new Intent(appContext, AllServicesActivity.class);
          i.putExtra("th.co.zaltefen.mpay.extra_servlist_title", getString(R.string.ais_services));
          i.putExtra("th.co.zaltefen.mpay.extra_servlist_group", "ais_service");
          startActivity(i);

          break;
        }
      case R.id.button_scan:
        {
          Intent i = new Intent(appContext, WebViewActivity.class);
          i.putExtra(
              "th.co.zaltefen.mpay.extra_url", SessionManager.getInstance().getPlatform() + "/qrcode");
          startActivity(i);
          break;
        }
      case R.id.button_my_code:
        {
          Intent i = new Intent(appContext, WebViewActivity.class);
          i.putExtra(
              "th.co.zaltefen.mpay.extra_url", SessionManager.getInstance().getPlatform() + "/mycode");
          startActivity(i);
          break;
        }
      case R.id.view_profile:
        {
          showImageOptions(getString(R.string.set_profile_image));
          break;
        }
      case R.id.button_wallpaper:
        {
          showImageOptions(getString(R.string.set_background));
          break;
        }
      case R.id.button_plus:
        {
          openTermsPage();
          break;
        }
      // The logo, text and link of the banner all lead to the same target.
      case R.id.image_banner:
      case R.id.text_banner:
      case R.id.text_banner_click:
        {
          openBanner();
          break;
        }
      case R.id.button_banner_close:
        {
          hideBanner();
          break;
        }
    }
  }

  /**
   * The saved language is applied before any strings are read or the layout is inflated, so both
   * come out in the user's language. userId, msisdn, prefs and isCimbtUser must be set before the
   * image and banner steps below, which read them.
   */
  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FLog.l("ENTER");

    SessionManager.getInstance().applySavedLanguage(getActivity());

    appContext = getActivity().getApplicationContext();

    prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

    userId = SessionManager.getInstance().getSessionCustomerId();
    msisdn = SessionManager.getInstance().getSessionMobileNumber();

    isCimbtUser = prefs.getBoolean("th.co.zaltefen.mpay.pref_is_cimbt_user", false);

    View root = inflater.inflate(R.layout.layout_home, null);

    nameTitleView = (TextView) root.findViewById(R.id.text_name_title);
    nameView = (TextView) root.findViewById(R.id.text_name);

    balanceView = (TextView) root.findViewById(R.id.text_balance_value);

    root.findViewById(R.id.button_bill_payments).setOnClickListener(this);
    root.findViewById(R.id.button_money_transfer).setOnClickListener(this);
    root.findViewById(R.id.button_ais_services).setOnClickListener(this);
    root.findViewById(R.id.button_scan).setOnClickListener(this);
    root.findViewById(R.id.button_my_code).setOnClickListener(this);

    root.findViewById(R.id.view_profile).setOnClickListener(this);
    root.findViewById(R.id.button_wallpaper).setOnClickListener(this);
    root.findViewById(R.id.button_plus).setOnClickListener(this);

    ImageView moneyTransferImage = (ImageView) root.findViewById(R.id.image_money_transfer);
    ImageView majorImage = (ImageView) root.findViewById(R.id.image_mastercard);

    TextView accountBalanceTitle = (TextView) root.findViewById(R.id.text_balance_title);
    TextView accountBalanceLabel = (TextView) root.findViewById(R.id.text_balance_label);
    TextView accountUnitView = (TextView) root.findViewById(R.id.text_balance_unit);

    TextView billPaymentsText = (TextView) root.findViewById(R.id.text_bill_payments);
    TextView moneyTransferText = (TextView) root.findViewById(R.id.text_money_transfer);
    TextView aisServicesText = (TextView) root.findViewById(R.id.text_ais_services);
    TextView scanText = (TextView) root.findViewById(R.id.text_scan);
    TextView majorText = (TextView) root.findViewById(R.id.text_major);
    TextView mastercardText = (TextView) root.findViewById(R.id.text_mastercard);
    TextView myCodeText = (TextView) root.findViewById(R.id.text_my_code);

    ActivityUtil.setFont(appContext, nameTitleView, FontStyle.NORMAL);
    ActivityUtil.setFont(appContext, nameView, FontStyle.NORMAL);

    ActivityUtil.setFont(appContext, accountBalanceTitle, FontStyle.NORMAL);
    ActivityUtil.setFont(appContext, accountBalanceLabel, FontStyle.NORMAL);
    ActivityUtil.setFont(appContext, balanceView, FontStyle.NORMAL);
    ActivityUtil.setFont(appContext, accountUnitView, FontStyle.NORMAL);

    ActivityUtil.setFont(appContext, billPaymentsText, FontStyle.NORMAL);
    ActivityUtil.setFont(appContext, moneyTransferText, FontStyle.NORMAL);
    ActivityUtil.setFont(appContext, aisServicesText, FontStyle.NORMAL);
    ActivityUtil.setFont(appContext, scanText, FontStyle.NORMAL);
    ActivityUtil.setFont(appContext, mastercardText, FontStyle.NORMAL);
    ActivityUtil.setFont(appContext, majorText, FontStyle.NORMAL);
    ActivityUtil.setFont(appContext, myCodeText, FontStyle.NORMAL);

    backgroundImage = (ImageView) root.findViewById(R.id.image_background);
    // The background size is read once, when the first layout pass is done, and the crop
    // output for wallpapers relies on it.
    backgroundImage.getViewTreeObserver().addOnGlobalLayoutListener(this);
    backgroundView = root.findViewById(R.id.view_background);
    balanceLayout = root.findViewById(R.id.view_balance);
    profileImage = (ImageView) root.findViewById(R.id.image_profile);

    imageCropHelper = new ImageCropHelper(getActivity());
    imageCropHelper.setOnImageCropListener(this);

    bannerView = root.findViewById(R.id.view_banner);
    bannerView.setVisibility(View.GONE);
    // Banner listeners start as null; showBanner attaches them only when it shows an active
    // banner.
    root.findViewById(R.id.image_banner).setOnClickListener(null);

    TextView bannerText = (TextView) root.findViewById(R.id.text_banner);
    bannerText.setOnClickListener(null);
    ActivityUtil.setFont(appContext, bannerText, FontStyle.NORMAL);

    TextView bannerClick = (TextView) root.findViewById(R.id.text_banner_click);
    bannerClick.setOnClickListener(null);
    bannerClick.setPaintFlags(bannerClick.getPaintFlags() | 8); //  add underline
    ActivityUtil.setFont(appContext, bannerClick, FontStyle.NORMAL);

    root.findViewById(R.id.button_banner_close).setOnClickListener(null);

    // The balance label is hidden and the money transfer shortcut shows an image without text for
    // cimbt users.
    if (isCimbtUser) {
      FLog.l("Modify UI for Partner Bank User");
      accountBalanceLabel.setVisibility(View.GONE);
      moneyTransferImage.setImageResource(R.drawable.button_home_cimbt);
      moneyTransferText.setText("");
    }

    // check whether the banner was dismissed
    boolean isBannerDismissed =
        prefs.getBoolean("th.co.zaltefen.mpay.pref_is_banner_dismissed", false);
    FLog.l("isBannerDismissed: %s", isBannerDismissed);
    // A banner hidden once by hideBanner stays hidden. Otherwise a banner saved on disk is shown
    // at once, or a receiver waits for the banner broadcast.
    if (!isBannerDismissed) {

      BannerInfo bannerInfo = loadBannerInfo();
      if (bannerInfo != null) {
        FLog.l("Show banner from serialized data");
        showBanner(bannerInfo);
      } else {
        FLog.l("Register a receiver for GetBannerInfo");
        bannerReceiver =
            new BroadcastReceiver() {

              @Override
              public void onReceive(Context context, Intent intent) {
                FLog.l("ENTER");
                BannerInfo bannerInfo = null;
                if (intent != null) {
                  bannerInfo =
                      (BannerInfo) intent.getSerializableExtra("th.co.zaltefen.mpay.extra_banner_info");
                }
                showBanner(bannerInfo);
                FLog.l("EXIT");
              }
            };

        registerAppReceiver(
            bannerReceiver, new IntentFilter("th.co.zaltefen.mpay.action_get_banner_info"));
      }
    }

    // image no_media path
    imageDir = SessionManager.getInstance().getNomediaPath();

    // Clearing the keys and then copying the files must happen before the existence checks below,
    // because the copy creates the hashed files they look for.
    clearImagePrefs();
    copyImageFiles();

    // set profile image from imageFileName
    File file = new File(imageDir, profileFileName(userId));
    // The demo session neither shows the stored profile image nor listens for sync broadcasts.
    if (!SessionManager.getInstance().isRabbitDemo()) {
      if (file.exists()) {
        FLog.l("Set existing profile image");
        profileImage.setImageBitmap(BitmapUtils.decodeSampledBitmap(file.getPath(), 300, 300));
      }

      FLog.l("Set profile image synced receiver");
      registerProfileSyncReceiver();
    }

    // set background
    file = new File(imageDir, backgroundFileName());
    // A saved custom background takes priority. The background view's drawable is cleared so the
    // image view behind it shows through.
    if (file.exists()) {
      FLog.l("Set background (file)");
      Activity activity = getActivity();
      if (backgroundImage != null && backgroundView != null && activity != null) {
        Drawable drawable = new BitmapDrawable(activity.getResources(), file.getPath());
        backgroundImage.setImageDrawable(drawable);
        ActivityUtil.setBackgroundDrawable(backgroundView, null);
      }
    } else {
      int id = SessionManager.getInstance().getAccountType();
      // Cimbt users who are not anonymous always start from the beat wallpaper (id 3) when there
      // is no custom file, whatever account type is stored.
      if (isCimbtUser && !SessionManager.getInstance().isAnonymous()) {
        FLog.b("Set Beat wallpaper as default");
        id = 3;
      }
      FLog.l("Set background (bundled resource)");
      applyBackgroundResource(id);
    }

    FLog.l("EXIT");
    return root;
  }

  @Override
  public void onDestroyView() {
    // unregisterReceiver throws if the receiver is no longer registered, for example after the
    // sync receiver has removed itself, so those errors are swallowed.
    if (profileSyncReceiver != null) {
      try {
        appContext.unregisterReceiver(profileSyncReceiver);
      } catch (Throwable t) {
      }
    }

    if (bannerReceiver != null) {
      try {
        appContext.unregisterReceiver(bannerReceiver);
      } catch (Throwable t) {
      }
    }

    if (lowBalanceDialog != null && lowBalanceDialog.isShowing()) {
      try {
        lowBalanceDialog.dismiss();
      } catch (Throwable t) {
      }
    }

    // Clearing these lets the next onCreateView register a new receiver and build a new dialog for
    // the new activity.
    profileSyncReceiver = null;
    lowBalanceDialog = null;

    super.onDestroyView();
  }

  /**
   * Runs after the layout pass that onCreateView waited for. Before it runs, both sizes are 0, and
   * a wallpaper crop started that early would get an output size of 0 by 0.
   */
  @Override
  public void onGlobalLayout() {
    FLog.l("ENTER");

    if (backgroundImage == null) {
      FLog.l("EXIT (View is null)");
      return;
    }

    backgroundWidth = backgroundImage.getWidth();
    backgroundHeight = backgroundImage.getHeight();
    FLog.l("background: %dx%d", backgroundWidth, backgroundHeight);
    // The listener removes itself so later layouts do not overwrite the size measured the
    // first time.
    backgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
  }

  /**
   * The tag comes from showImageOptions. A profile crop is saved as a circular image and the
   * original path is uploaded; a background crop is saved as it is.
   */
  @Override
  public void onImageCrop(
      final Bitmap croppedBitmap, final String path, ImageView imageView, String tag) {
    FLog.l("path: %s", path);

    if (TextUtils.equals("profile", tag)) {
      saveProfileImage(croppedBitmap);
      uploadProfileImage(path);
    } else if (TextUtils.equals("background", tag)) {
      saveBackgroundImage(croppedBitmap);
    }
  }

  /**
   * Resetting the profile deletes the file and writes the default profile drawable back to the
   * same hashed name. That file is then uploaded, so the server gets the default too. Resetting
   * the background deletes its file and applies -1, which picks the default wallpaper for the user
   * type and records that no wallpaper was selected.
   */
  @Override
  public void onImageReset(ImageView imageView, String tag) {
    if (TextUtils.equals("profile", tag)) {

      Activity activity = getActivity();
      // Without an attached activity there are no resources to decode the default image from, so
      // nothing is changed.
      if (activity == null) return;

      File file = new File(imageDir, profileFileName(userId));
      if (file.exists()) {
        boolean success = file.delete();
        FLog.b("Delete profile image file %s", success ? "success" : "failed");
      }

      Bitmap defaultBitmap =
          BitmapUtils.decodeSampledBitmapFromResource(
              activity.getResources(), R.drawable.button_profile_normal, 300, 300);
      BitmapUtils.saveBitmap(defaultBitmap, file.getPath());

      // The bitmap is recycled only after it has been saved, because saveBitmap still reads it.
      defaultBitmap.recycle();

      if (profileImage != null) {
        BitmapUtils.releaseImageView(profileImage);
        profileImage.setImageResource(R.drawable.selector_profile);
      }
      System.gc();

      uploadProfileImage(file.getPath()); // upload to backend
    } else if (TextUtils.equals("background", tag)) {
      File file = new File(imageDir, backgroundFileName());
      if (file.exists()) {
        boolean success = file.delete();
        FLog.b("Delete background file %s", success ? "success" : "failed");
      }

      if (backgroundImage != null) {
        BitmapUtils.releaseImageView(backgroundImage);
        System.gc();
      }

      FLog.b("Set wallpaper resource (-1)");
      applyBackgroundResource(-1);
    }
  }

  /**
   * The menu item title is used as the option string, so it must match one of the two localized
   * option labels to have any effect.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    showImageOptions(item.getTitle().toString());
    return super.onOptionsItemSelected(item);
  }

  /**
   * Each resume refreshes the name and balance and starts the SSL pin check service.
   */
  @Override
  public void onResume() {
    super.onResume();

    // update balance
    FLog.l("Update profile information");
    updateProfileInfo();

    Activity activity = getActivity();
    // run SSL pinning
    if (activity != null) {
      FLog.b("Fire SSL pinning check");
      activity.startService(new Intent(activity, SslPinIntentService.class));
    }

    // The crop helper's camera flag means the camera was opened. After returning, the flag is
    // reset and the host activity's session is bound again.
    if (imageCropHelper != null && imageCropHelper.isCameraClicked) { // flag is true
      // set flag to false
      imageCropHelper.isCameraClicked = false;

      // rebind application session
      if (activity != null && activity instanceof MainActivity) {
        ((MainActivity) activity).bindAppSession();
      }
    }
  }

  /**
   * Only positive ids are handled. The custom background file is deleted so the next onCreateView
   * uses the bundled resource. The wallpaper is applied before the image view is released, and
   * only if the image view still exists.
   */
  @Override
  public void onWallpaperSelect(int id) {
    FLog.l("wallpaperId: %d", id);
    if (id > 0) {
      File file = new File(imageDir, backgroundFileName());
      if (file.exists()) {
        boolean success = file.delete();
        FLog.l("Delete background file %s", success ? "success" : "failed");
      }

      if (backgroundImage != null) {
        applyBackgroundResource(id);

        BitmapUtils.releaseImageView(backgroundImage);
        System.gc();
      }
    }
  }

  /**
   * The circular bitmap is built on a worker thread, the image view is updated through post, and
   * the file is then saved on the worker thread. If the view is gone or the circular bitmap is
   * null, nothing is shown or saved.
   */
  private void saveProfileImage(final Bitmap bitmap) {
    if (bitmap == null) return;

    new Thread() {

      @Override
      public void run() {
        FLog.l("Create circular shape");
        final Bitmap circularBitmap = BitmapUtils.getCircularBitmap(bitmap);

        if (profileImage != null && circularBitmap != null) {
          profileImage.post(
              new Runnable() {

                @Override
                public void run() {
                  FLog.l("Set image bitmap");
                  profileImage.setImageBitmap(circularBitmap);
                }
              });

          // save final bitmap
          File file = new File(imageDir, profileFileName(userId));
          BitmapUtils.saveBitmap(circularBitmap, file.getPath());

          FLog.l("File is saved: %s", file.getPath());
        }
      }
    }.start();
  }

  /**
   * The bitmap is saved to the hashed background file even if the view is gone. Setting account
   * type -1 marks the background as a custom image rather than a bundled one.
   */
  private void saveBackgroundImage(final Bitmap bitmap) {
    if (bitmap == null) return;

    new Thread() {

      @Override
      public void run() {
        if (backgroundImage != null) {
          backgroundImage.post(
              new Runnable() {

                @Override
                public void run() {
                  FLog.l("Set image bitmap");
                  if (backgroundImage != null && backgroundView != null) {
                    backgroundImage.setImageBitmap(bitmap);
                    ActivityUtil.setBackgroundDrawable(backgroundView, null);

                    SessionManager.getInstance().setAccountTypeCode(-1);
                  }
                }
              });
        }

        File file = new File(imageDir, backgroundFileName());
        BitmapUtils.saveBitmap(bitmap, file.getPath());

        FLog.l("File is saved:: %s", file.getPath());
      }
    }.start();
  }

  /**
   * The dialog cannot be cancelled by tapping outside it. Confirm opens this app's system settings
   * page with request code 101, whose result onActivityResult passes to the crop helper. Cancel
   * just closes the dialog.
   */
  private void showCameraPermissionDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder
        .setMessage(R.string.permission_camera)
        .setCancelable(false)
        .setPositiveButton(
            R.string.confirm,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", appContext.getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, 101);
                dialog.dismiss();
              }
            })
        .setNegativeButton(
            R.string.cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                return;
              }
            });
    builder.show();
  }

  /** Load banner info from private storage */
  private BannerInfo loadBannerInfo() {
    File file = new File(SessionManager.getInstance().getDataDir(), "banner_info_cimbt.dat");
    if (file.exists()) {
      try {
        return (BannerInfo) FilePathResolver.readObject(file.getPath());
      } catch (Exception e) {
        FLog.n("Error: %s", e.toString());
      }
    }
    return null;
  }

  /** Show banner */
  private void showBanner(final BannerInfo bannerInfo) {
    if (bannerInfo == null || !bannerInfo.isActive()) {
      FLog.l("EXIT (no banner info)");
      return;
    }

    Runnable r =
        new Runnable() {

          @Override
          public void run() {
            // The posted runnable may run after the fragment has been detached; without an
            // activity nothing is shown.
            Activity activity = getActivity();
            if (activity == null) return;

            ImageView bannerLogo = (ImageView) bannerView.findViewById(R.id.image_banner);
            TextView bannerText = (TextView) bannerView.findViewById(R.id.text_banner);
            TextView bannerClick = (TextView) bannerView.findViewById(R.id.text_banner_click);
            View bannerClose = bannerView.findViewById(R.id.button_banner_close);

            // set localize text
            Language lang = ActivityUtil.getLanguage(activity.getResources());
            switch (lang) {
              case TH:
                bannerText.setText(bannerInfo.getTextTh());
                bannerClick.setText(bannerInfo.getClickTextTh());
                break;
              case MY:
                bannerText.setText(bannerInfo.getTextMy());
                bannerClick.setText(bannerInfo.getClickTextMy());
                break;
              case ZH_CN:
                bannerText.setText(bannerInfo.getTextZhCn());
                bannerClick.setText(bannerInfo.getClickTextZhCn());
                break;
              default:
                bannerText.setText(bannerInfo.getDefaultText());
                bannerClick.setText(bannerInfo.getDefaultClickText());
                break;
            }

            // get default text if an empty text
            if (TextUtils.isEmpty(bannerText.getText())) {
              bannerText.setText(bannerInfo.getDefaultText());
            }
            // get default text if an empty text
            if (TextUtils.isEmpty(bannerClick.getText())) {
              bannerClick.setText(bannerInfo.getDefaultClickText());
            }

            FLog.l("Load logo: %s", bannerInfo.getLogoUrl());

            // load banner logo
            com.bumptech.glide.Glide
                                .with(getContext())
                                .load(bannerInfo.getLogoUrl())
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .dontAnimate()
                .into(bannerLogo);

            // add listener to banner elements
            bannerLogo.setOnClickListener(HomeFragment.this);
            bannerText.setOnClickListener(HomeFragment.this);
            bannerClick.setOnClickListener(HomeFragment.this);
            bannerClose.setOnClickListener(HomeFragment.this);

            bannerView.setVisibility(View.VISIBLE);
          }
        };

    if (bannerView != null) {
      bannerView.post(r);
    }

    FLog.l("EXIT");
  }

  /**
   * The target URL is read again from the banner file and appended to the platform base URL. The
   * banner is hidden first, so it will not be shown again. NEW_TASK is set because the activity is
   * started from the application context, not from an activity.
   */
  private void openBanner() {
    // get banner info
    BannerInfo bannerInfo = loadBannerInfo();
    String targetUrl = bannerInfo == null ? null : bannerInfo.getTargetUrl();

    FLog.l("targetUrl: %s", targetUrl);

    hideBanner();

    Intent intent = new Intent(appContext, WebViewActivity.class);
    intent.putExtra(
        "th.co.zaltefen.mpay.extra_url", SessionManager.getInstance().getPlatform() + targetUrl);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    appContext.startActivity(intent);
  }

  /**
   * The flag is persistent, so onCreateView skips the banner on every later visit.
   */
  private void hideBanner() {
    // set do not show
    prefs.edit().putBoolean("th.co.zaltefen.mpay.pref_is_banner_dismissed", true).apply();

    if (bannerView != null) {
      bannerView.setVisibility(View.GONE);
    }
  }

  /**
   * One-shot receiver: on the first sync broadcast it unregisters itself and clears the field. It
   * then reloads the profile file on the UI thread, and saveProfileImage builds a circular
   * version, shows it and writes it back to the same file.
   */
  private void registerProfileSyncReceiver() {
    IntentFilter intentFilter = new IntentFilter("th.co.zaltefen.mpay.action_profile_image_synced");
    profileSyncReceiver =
        new BroadcastReceiver() {

          @Override
          public void onReceive(Context context, Intent intent) {
            FLog.l("Profile image is synced");

            try {
              appContext.unregisterReceiver(this);
              profileSyncReceiver = null;
            } catch (Exception e) {
            }

            ActivityUtil.runOnUiThread(
                HomeFragment.this,
                new Runnable() {

                  @Override
                  public void run() {
                    File file = new File(imageDir, profileFileName(userId));
                    if (file.exists()) {
                      Bitmap bitmap = BitmapUtils.decodeSampledBitmap(file.getPath(), 300, 300);
                      saveProfileImage(bitmap);
                    }
                  }
                });
          }
        };
    registerAppReceiver(profileSyncReceiver, intentFilter);
  }

  /**
   * From API 33 a flag is required for receivers registered at runtime; RECEIVER_NOT_EXPORTED
   * keeps other apps from sending these broadcasts to it.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      appContext.registerReceiver(receiver, filter);
    }
  }
}
