package th.co.zaltefen.mpay.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.brirotec.util.ActivityUtil;

public class MPayTabPageIndicator extends com.viewpagerindicator.i {

	@SuppressWarnings("javadoc")
	public MPayTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Tab labels get the app font as soon as each tab view is built.
	 */
	public class TabView extends com.viewpagerindicator.i.d_2 {

		@SuppressWarnings("javadoc")
		public TabView(Context context) {
			super(context);
			ActivityUtil.setFont(context, this, ActivityUtil.FontStyle.NORMAL);
		}
	}

	// Creates the view for a single tab
	@Override
	protected com.viewpagerindicator.i.d_2 j(Context context) {
		return new MPayTabPageIndicator.TabView(context);
	}
}
