/*
 * List preference whose title and summary get the NORMAL app font on bind, and whose choice dialog
 * lists the entries through a LanguageAdapter. The dialog matches and stores the entry labels
 * themselves rather than entry values, so the persisted string is always one of the entry texts.
 */
package th.co.zaltefen.mpay.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import th.co.zaltefen.mpay.ui.services.LanguageAdapter;

public class MPayListPreference extends ListPreference {

	public MPayListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("javadoc")
	public MPayListPreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View v) {
		super.onBindView(v);

		View titleView = v.findViewById(android.R.id.title);
		// Styling happens once per view, marked by setting a non-null tag; views already carrying
		// a tag are left alone.
		if (titleView != null && (titleView instanceof TextView)
				&& titleView.getTag() == null) {
			ActivityUtil.setFont(getContext(), (TextView) titleView,
					ActivityUtil.FontStyle.NORMAL);
			titleView.setTag(99);
		}

		View summaryView = v.findViewById(android.R.id.summary);
		if (summaryView != null && (summaryView instanceof TextView)
				&& summaryView.getTag() == null) {
			ActivityUtil.setFont(getContext(), (TextView) summaryView,
					ActivityUtil.FontStyle.NORMAL);
			summaryView.setTag(99);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Stays -1, meaning no row is preselected, when nothing is persisted or no label matches.
		int selectedItem = -1;
		String currentValue = getPersistedString(null);
		CharSequence[] listItems = getEntries();

		final String[] labels = new String[listItems.length];

		int i = 0;
		for (CharSequence l : listItems) {
			String label = l.toString();
			labels[i] = label;
			// Compares the persisted string with each label; for example, entries ["A", "B"] with
			// "B" persisted give selectedItem 1.
			if (currentValue != null && currentValue.equals(label)) {
				selectedItem = i;
			}
			i++;
		}

		LanguageAdapter listAdapter = new LanguageAdapter(getContext(),
				R.layout.layout_list_item_single_choice, labels);
		builder.setTitle("");
		builder.setSingleChoiceItems(listAdapter, selectedItem,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						FLog.l("which: %d", which);
						// Only a real row index is persisted; the dialog is dismissed in every
						// case.
						if (which >= 0) {
							persistString(labels[which]);
						}
						dialog.dismiss();
					}

				});

		super.onPrepareDialogBuilder(builder);
	}
}
