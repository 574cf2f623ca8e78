/*
 * Tab indicator that builds each tab with its own TabView, which sets the NORMAL app font as soon
 * as it is constructed, so every tab title uses that font without further styling.
 */
package th.co.zaltefen.mpay.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.brirotec.util.ActivityUtil;

public class MPayTabPageIndicator extends com.viewpagerindicator.TabPageIndicator {

	@SuppressWarnings("javadoc")
	public MPayTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public class TabView extends com.viewpagerindicator.TabPageIndicator.TabView {

		@SuppressWarnings("javadoc")
		public TabView(Context context) {
			super(context);
			ActivityUtil.setFont(context, this, ActivityUtil.FontStyle.NORMAL);
		}
	}

	// Creates the view for a single tab
	@Override
	protected com.viewpagerindicator.TabPageIndicator.TabView createTabView(Context context) {
		return new MPayTabPageIndicator.TabView(context);
	}
}
