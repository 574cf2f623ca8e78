/*
 * Checks under Robolectric how the app's first screens route: the splash's choice of next screen,
 * the language screen and the quick start guide. Tests launch real activities, press their views
 * and read the next started activity from the shadow. Preferences and the session singleton hold
 * the state the splash decides on. The splash's routing is not done when setup returns, so its
 * tests go through splash() and awaitRouting, which poll until a start or a dialog appears.
 * demoBuild turns the demo flag on so the splash reaches the demo home.
 */
package th.co.zaltefen.mpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.brirotec.mpay.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import th.co.zaltefen.mpay.SessionManager;

/** The app's start: the splash's routing, the language screen and the quick start guide. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Default preferences of the test application. Robolectric gives each test a fresh
     * application, so they start empty, as on a fresh install, unless a test writes keys first.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Launches the splash and runs it until it has routed (its wait runs on two threads). */
    private static SplashScreenActivity splash() throws InterruptedException {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        awaitRouting(splash);
        return splash;
    }

    /**
     * Polls for up to 10 seconds until the splash has queued an activity start or shown a dialog,
     * idling the main looper each round so work posted back to it runs. peek leaves the intent
     * queued for next(). A timeout fails nothing here; the caller's assertion then sees null.
     */
    private static void awaitRouting(Activity splash) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(splash).peekNextStartedActivity() == null && ShadowDialog.getLatestDialog() == null
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Pops the oldest start this activity queued, so repeated calls walk through successive
     * starts; gives null when there are none.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void freshInstallOpensLanguageSelection() throws Exception {
        assertEquals(SelectLanguageActivity.class.getName(), next(splash()));
    }

    @Test
    public void choosingALanguageLeadsToTheQuickStart() throws Exception {
        SelectLanguageActivity screen = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        // OK is pressed with no option touched, yet it both opens the guide and saves the
        // selected-language flag, which a new splash then follows.
        screen.findViewById(R.id.button_ok).performClick();

        assertEquals(QuickStartActivity.class.getName(), next(screen));
        assertTrue(prefs().getBoolean("th.co.zaltefen.mpay.pref_is_language_selected", false));
        assertEquals(QuickStartActivity.class.getName(), next(splash()));
    }

    @Test
    public void rootedDeviceGetsOnlyTheExitDialog() throws Exception {
        // A test-keys tag marks the device as rooted. The splash then shows a dialog that cannot
        // be cancelled, starts nothing, and finishes when OK is pressed.
        ShadowBuild.setTags("release-keys,test-keys");
        SplashScreenActivity splash = splash();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(shadowOf(splash).getNextStartedActivity());
        TextView message = dialog.findViewById(R.id.text_message);
        assertEquals(splash.getString(R.string.root_detected_message), message.getText().toString());

        dialog.findViewById(R.id.button_ok).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashRoutesBySessionAgeAndQuickStartSetting() throws Exception {
        prefs().edit().putBoolean("th.co.zaltefen.mpay.pref_is_language_selected", true)
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_quick_start), false).commit();
        assertEquals(LoginActivity.class.getName(), next(splash()));

        // Each splash() is a new splash over the same preferences and session singleton, so only
        // the session data and its stored time differ between cases. A session one minute old
        // opens the main screen; one eleven minutes old falls back to login.
        SessionManager.getInstance().setSessionCustomerId("200000000000123");
        SessionManager.getInstance().setSessionMobileNumber("0812345678");
        prefs().edit().putLong("th.co.zaltefen.mpay.pref_session_time_ms", System.currentTimeMillis() - 60_000).commit();
        assertEquals(MainActivity.class.getName(), next(splash()));

        prefs().edit().putLong("th.co.zaltefen.mpay.pref_session_time_ms", System.currentTimeMillis() - 11 * 60_000).commit();
        assertEquals(LoginActivity.class.getName(), next(splash()));
    }

    @Test
    public void languageRadioAppliesTheLanguageAndRedrawsWithoutSaving() throws Exception {
        SelectLanguageActivity screen = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        // Tapping Thai switches the default locale at once and restarts this screen to redraw it,
        // finishing the old instance, but the flag stays unset until OK.
        screen.findViewById(R.id.optionThai).performClick();

        assertEquals("th", Locale.getDefault().getLanguage());
        assertEquals(SelectLanguageActivity.class.getName(), next(screen));
        assertTrue(screen.isFinishing());
        assertFalse(prefs().getBoolean("th.co.zaltefen.mpay.pref_is_language_selected", false));
    }

    @Test
    public void quickStartPagesThroughItsGuideThenOpensLogin() throws Exception {
        QuickStartActivity guide = Robolectric.buildActivity(QuickStartActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());

        guide.findViewById(R.id.button_next).performClick();
        guide.findViewById(R.id.button_next).performClick();
        // Two presses turn from page 0 to the last page, 2. Idling lets the pager settle before it
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertNull(shadowOf(guide).getNextStartedActivity());
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which
        // finds the last page's fragment.
        TextView text = guide.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2")
                .getView().findViewById(R.id.text_quick_start);
        assertEquals("Keep your favourite services on your home screen.", text.getText().toString());

        guide.findViewById(R.id.button_next).performClick();
        assertEquals(LoginActivity.class.getName(), next(guide));
        assertTrue(guide.isFinishing());
    }

    /** A demo build: the session reads rabbit_demo as on (the shipped value stays false). */
    private static void demoBuild() throws Exception {
        // Wraps the real resources so getBoolean is true for rabbit_demo and defers to the real
        // resources for every other id. The || short-circuits, so the real value of that flag is
        // never read. Reflection writes the wrapper into the session singleton's private resources
        // field, so its later checks see a demo build.
        Resources real = RuntimeEnvironment.getApplication().getResources();
        Resources demo = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.rabbit_demo || super.getBoolean(id);
            }
        };
        Field resources = SessionManager.class.getDeclaredField("resources");
        resources.setAccessible(true);
        resources.set(SessionManager.getInstance(), demo);
    }

    @Test
    public void aDemoBuildOpensTheDemoHomeWhoseShortcutsOpenNothing() throws Exception {
        // Even with empty preferences, the demo flag sends the splash straight to the demo home.
        demoBuild();
        Intent opened = shadowOf(splash()).getNextStartedActivity();
        assertEquals(MainDemoActivity.class.getName(), opened.getComponent().getClassName());

        MainDemoActivity main = Robolectric.buildActivity(MainDemoActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        HomeTabFragment home = (HomeTabFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        List<Class<?>> pages = new ArrayList<>();
        for (Fragment page : home.getChildFragmentManager().getFragments()) pages.add(page.getClass());
        assertEquals(List.of(HomeFragmentStub.class, ServicesFragmentStub.class), pages);

        // In the demo home, neither shortcut queues an activity start.
        main.findViewById(R.id.button_bill_payments).performClick();
        main.findViewById(R.id.button_money_transfer).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
