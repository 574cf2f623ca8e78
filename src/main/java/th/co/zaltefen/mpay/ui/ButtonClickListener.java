/*
 * Builds an intent for MainActivity and adds either a page name or a platform URL depending on the
 * clicked view's id. It then starts that intent, with MasterCardPinActivity stacked on top for the
 * MasterCard links, and finishes the current activity.
 */
package th.co.zaltefen.mpay.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brirotec.mpay.R;

import th.co.zaltefen.mpay.SessionManager;

/**
 * The registration screen's buttons and service links: each enters the app (the home), opening
 * the page it stands for above it, and closes the registration screen.
 */
public class ButtonClickListener implements View.OnClickListener {

    private final Activity activity;

    public ButtonClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The platform base URL is read on every click and prefixes the account, rabbit and CIMBT
        // paths.
        String platform = SessionManager.getInstance().getPlatform();
        Intent home = new Intent(activity, MainActivity.class);
        Intent page = null;
        int id = view.getId();
        if (id == R.id.buttonHowtoTopup) {
            home.putExtra("th.co.zaltefen.mpay.extra_page_name", "mcash");
        } else if (id == R.id.buttonEditProfile) {
            home.putExtra("th.co.zaltefen.mpay.extra_url", platform + "/my_account");
        } else if (id == R.id.textViewServiceRabbit || id == R.id.imageViewServiceRabbit) {
            home.putExtra("th.co.zaltefen.mpay.extra_url", platform + "/rabbit/check");
        } else if (id == R.id.textViewServiceCimbt || id == R.id.imageViewServiceCimbt) {
            home.putExtra("th.co.zaltefen.mpay.extra_url", platform + "/my_wallet/cimbt");
        } else if (id == R.id.textViewServiceMasterCard || id == R.id.imageViewServiceMasterCard) {
            page = new Intent(activity, MasterCardPinActivity.class);
        }
        // An id that matches none of the branches still opens the home, with no extra.
        if (page == null) {
            activity.startActivity(home);
        } else {
            // The home sits beneath the PIN screen, so going back from the PIN screen reaches the
            // home.
            activity.startActivities(new Intent[]{home, page});
        }
        activity.finish();
    }
}
