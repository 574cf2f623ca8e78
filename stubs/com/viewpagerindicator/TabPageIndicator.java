/*
 * Stand-in for ViewPagerIndicator's TabPageIndicator (com.viewpagerindicator, published only as an
 * apklib, which no registry here serves). Written from its callers (MPayTabPageIndicator,
 * HomeTabFragment): a row of tabs, one per page of a ViewPager, titled by the adapter's
 * getPageTitle; a tap selects the page, the selected page's tab is marked, and page changes are
 * handed on to the listener set with setOnPageChangeListener. Tab views come from createTabView,
 * which a subclass may override.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /** The view of one tab. */
    public static class TabView extends TextView {
        private int index;

        public TabView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setPadding(16, 16, 16, 16);
        }

        public int getIndex() {
            return index;
        }
    }

    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int selectedIndex;

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            TabView tab = (TabView) view;
            viewPager.setCurrentItem(tab.getIndex());
        }
    };

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabLayout = new LinearLayout(context);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Makes the view of one tab. */
    protected TabView createTabView(Context context) {
        return new TabView(context);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            TabView tab = createTabView(getContext());
            tab.index = i;
            tab.setFocusable(true);
            tab.setOnClickListener(tabClickListener);
            tab.setText(title == null ? "" : title);
            tabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        if (selectedIndex >= count) selectedIndex = Math.max(0, count - 1);
        setCurrentItem(selectedIndex);
        requestLayout();
    }

    public void setCurrentItem(int item) {
        selectedIndex = item;
        viewPager.setCurrentItem(item);
        int count = tabLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = tabLayout.getChildAt(i);
            boolean selected = i == item;
            child.setSelected(selected);
            // the selected tab is marked by its colours
            child.setBackgroundColor(selected ? 0xFF1565C0 : 0xFFE0E0E0);
            ((TextView) child).setTextColor(selected ? 0xFFFFFFFF : 0xFF212121);
            if (selected) smoothScrollTo(child.getLeft() - (getWidth() - child.getWidth()) / 2, 0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
