/*
 * Preference category whose title and summary text views get the BOLD app font when bound, in
 * contrast to the NORMAL font used by the other preference classes. Views that are missing or are
 * not TextViews are skipped, and a non-null tag marks each styled view so later binds do not style
 * it again.
 */
package th.co.zaltefen.mpay.ui;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brirotec.util.ActivityUtil;

public class MPayPreferenceCategory extends PreferenceCategory {

	@SuppressWarnings("javadoc")
	public MPayPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("javadoc")
	public MPayPreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("javadoc")
	public MPayPreferenceCategory(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View v) {
		super.onBindView(v);

		View titleView = v.findViewById(android.R.id.title);
		// The null-tag test limits styling to once per view; any existing tag blocks it.
		if (titleView != null && (titleView instanceof TextView)
				&& titleView.getTag() == null) {
			ActivityUtil.setFont(getContext(), (TextView) titleView,
					ActivityUtil.FontStyle.BOLD);
			titleView.setTag(99);
		}

		View summaryView = v.findViewById(android.R.id.summary);
		if (summaryView != null && (summaryView instanceof TextView)
				&& summaryView.getTag() == null) {
			ActivityUtil.setFont(getContext(), (TextView) summaryView,
					ActivityUtil.FontStyle.BOLD);
			summaryView.setTag(99);
		}
	}
}
