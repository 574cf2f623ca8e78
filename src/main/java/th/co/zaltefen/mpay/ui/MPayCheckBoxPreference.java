/*
 * Checkbox preference that sets the NORMAL app font on its title and summary text views each time
 * it is bound. A view that is missing or is not a TextView is skipped, and each view gets a
 * non-null tag after styling so that later binds of the same view do not style it again.
 */
package th.co.zaltefen.mpay.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brirotec.util.ActivityUtil;

public class MPayCheckBoxPreference extends CheckBoxPreference {

	@SuppressWarnings("javadoc")
	public MPayCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("javadoc")
	public MPayCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("javadoc")
	public MPayCheckBoxPreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View v) {
		super.onBindView(v);

		View titleView = v.findViewById(android.R.id.title);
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
}
