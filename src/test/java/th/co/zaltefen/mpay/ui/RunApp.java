package th.co.zaltefen.mpay.ui;

import static org.robolectric.Shadows.shadowOf;
import static th.co.zaltefen.mpay.ui.WebTestSupport.base;
import static th.co.zaltefen.mpay.ui.WebTestSupport.lastLoaded;
import static th.co.zaltefen.mpay.ui.WebTestSupport.pageLoaded;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.brirotec.mpay.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import th.co.zaltefen.mpay.ui.WebTestSupport.Browser;

/**
 * The README's start command (not part of the test suite; run it with -Dtest=RunApp): runs the real
 * Application and the launcher activity in the host, Robolectric, follows the screens the app opens
 * and prints each screen's class and visible texts. Where a screen waits for the user, it does what
 * a user does: keeps the offered language, pages through the quick start, signs in on the login page
 * the local server serves, and on the home opens the second tab.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private static final String MOBILE_NO = "0812345678";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Servers: " + base());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Browser browser = new Browser();
        for (int step = 0; intent != null && step < 10; step++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            intent = settle(screen);
            print(screen);
            if (intent == null) intent = act(screen, browser);
        }
    }

    /** Runs the screen's work (its threads, timers, server calls) until it opens another screen or 5 s pass. */
    private static Intent settle(Activity screen) throws InterruptedException {
        Dialog shown = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) return next;
            if (ShadowDialog.getLatestDialog() != shown) break;
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return null;
    }

    /** The user's step on a screen that waits for one; null where the tour ends. */
    private static Intent act(Activity screen, Browser browser) throws Exception {
        if (screen instanceof SelectLanguageActivity) {
            System.out.println("  > OK");
            screen.findViewById(R.id.button_ok).performClick();
        } else if (screen instanceof QuickStartActivity) {
            for (int i = 0; i < 5 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
                System.out.println("  > Next");
                screen.findViewById(R.id.button_next).performClick();
                ShadowLooper.idleMainLooper();
            }
        } else if (screen instanceof LoginActivity) {
            WebViewFragment login = (WebViewFragment) ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentByTag("content");
            String page = lastLoaded(login);
            System.out.println("  page: " + page);
            String home = browser.signIn(MOBILE_NO, "123456");
            System.out.println("  > sign in as " + MOBILE_NO + ", the server sends the page to " + home);
            pageLoaded(login, home);
        } else if (screen instanceof MainActivity) {
            ViewPager tabs = screen.findViewById(R.id.pager);
            System.out.println("  > tab 2");
            tabs.setCurrentItem(1, false);
            settle(screen);
            print(screen);
            return null;
        } else {
            return null;
        }
        return settle(screen);
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getName() + (screen.getTitle() == null ? "" : "  [" + screen.getTitle() + "]"));
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("   " + String.join(" | ", texts));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == screen) {
            List<String> dialogTexts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("   dialog: " + String.join(" | ", dialogTexts));
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim().replaceAll("\\s+", " ");
            if (!text.isEmpty()) texts.add(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
