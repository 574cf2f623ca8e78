/*
 * Checks the layout that AlertDialogFragment builds, through a subclass that makes a titled list
 * dialog. show stores the title, attaches the dialog to a freshly set-up activity and idles the
 * main looper so the view exists. The tests then find the parts by their DialogIds. One test
 * checks the title, the list items, the click callback and the absent button panel. The other
 * checks that a null title hides both the title and its divider.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertDialogFragmentTest {
    public static class ChoiceDialog extends AlertDialogFragment {
        /**
         * Static so that build can read the title and the listener can record clicks without
         * constructor arguments. picked is never cleared, so only one test may click.
         */
        static final List<Integer> picked = new ArrayList<>();
        static CharSequence title;

        @Override
        protected AlertBuilder build(AlertBuilder builder) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_1, new String[] {"Thai", "English"});
            // Each clicked position is appended to picked.
            return builder.setTitle(title).setItems(adapter, -1, (parent, view, position, id) -> picked.add(position));
        }
    }

    private View show(CharSequence title) {
        ChoiceDialog.title = title;
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ChoiceDialog dialog = new ChoiceDialog();
        dialog.show(activity.getSupportFragmentManager(), "choice");
        // show commits the fragment asynchronously; idling the main looper runs that commit, so
        // getView is not null afterwards.
        ShadowLooper.idleMainLooper();
        return dialog.getView();
    }

    @Test
    public void listsItemsUnderTheTitleAndReportsThePick() {
        View view = show("Language");
        assertEquals("Language", ((TextView) view.findViewById(DialogIds.title)).getText().toString());
        ListView list = (ListView) ((android.view.ViewGroup) view.findViewById(DialogIds.contentLayout)).getChildAt(0);
        assertEquals(2, list.getCount());
        // Clicking position 1, the "English" row, records 1.
        list.performItemClick(null, 1, 1);
        assertEquals(List.of(1), ChoiceDialog.picked);
        // No button text was set, so no button panel was added.
        assertNull(view.findViewById(DialogIds.buttonLayout));
    }

    @Test
    public void noTitleHidesTitleAndDivider() {
        View view = show(null);
        assertEquals(View.GONE, view.findViewById(DialogIds.title).getVisibility());
        assertEquals(View.GONE, view.findViewById(DialogIds.titleDivider).getVisibility());
    }
}
