package infra;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import androidx.appcompat.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmokeTest {
    @Test
    public void appCompatActivityRuns() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertEquals("mPAY", a.getString(com.brirotec.mpay.R.string.app_name));
        a.getSupportActionBar().setTitle("x");
    }
}
