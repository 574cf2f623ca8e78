/*
 * Hosts a swipeable home screen whose pages are the HOME and MY_SERVICES positions, with page
 * titles read from a string array and shown by a tab indicator. The inner adapter creates each
 * page's fragment, picking stub fragments in a demo session, and keeps a position-to-fragment map
 * so this fragment can forward activity results, options-menu creation and menu clicks to
 * whichever page is current. onCreateView must run first because it builds the pager and adapter;
 * before that the forwarding methods do nothing and the current position reads as 0. Selecting a
 * page toggles the host MainActivity's barcode and rebuilds the options menu.
 */
package th.co.zaltefen.mpay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import th.co.zaltefen.mpay.SessionManager;

import java.util.HashMap;

public class HomeTabFragment extends Fragment implements ViewPager.OnPageChangeListener {

  private ViewPager pager;
  private PageAdapter pagerAdapter;
  /**
   * Filled in onCreateView; its length is the adapter's page count, so the adapter must not be
   * queried before the view exists.
   */
  private String[] tabTitles;

  /**
   * Home page positions
   */
  public enum HomeTab {

    HOME(0), MY_SERVICES(1);

    private int value;

    private HomeTab(int value) {
      this.value = value;
    }

    public int getPosition() {
      return value;
    }

    /**
     * Only 1 maps to MY_SERVICES; every other value, including out-of-range ones such as 5 or -1,
     * falls back to HOME.
     */
    public static HomeTab fromPosition(int position) {
      switch (position) {
        case 1:
          return MY_SERVICES;
      }

      return HOME;
    }
  }

  class PageAdapter extends FragmentPagerAdapter {

    /**
     * Holds only pages that getItem has created; getFragment returns null for a position that has
     * no entry yet.
     */
    private HashMap<Integer, Fragment> pages = new HashMap<>();

    public PageAdapter(FragmentManager fm) {
      super(fm);
    }

    // Page count
    @Override
    public int getCount() {
      return tabTitles.length;
    }

    // Page title
    @Override
    public CharSequence getPageTitle(int position) {
      return tabTitles[position];
    }

    // Creates the fragment for a page and remembers it by position
    @Override
    public Fragment getItem(int position) {
      FLog.b("position: " + position);

      Fragment fragment;

      // Both branches pick a stub fragment when the session is a demo, otherwise the real page.
      switch (HomeTab.fromPosition(position)) {
        case MY_SERVICES:
          if (SessionManager.getInstance().isRabbitDemo()) {
            fragment = new ServicesFragmentStub();
          } else {
            fragment = new MyServicesFragment();
          }
          break;
        default:
          if (SessionManager.getInstance().isRabbitDemo()) {
            fragment = new HomeFragmentStub();
          } else {
            fragment = new HomeFragment();
          }
          break;
      }

      // Recording the page here is what lets the host fragment forward menu and activity-result
      // callbacks to it later.
      pages.put(position, fragment);

      return fragment;
    }

    public void clearPages() {
      pages.clear();
    }

    public Fragment getFragment(int position) {
      return pages.get(position);
    }
  }

  // Page selected
  @Override
  public synchronized void onPageSelected(int position) {
    FLog.b("position: %d", position);

    // The barcode is shown on every page except My Services; the adapter check guards calls that
    // arrive before onCreateView.
    if (position == HomeTab.MY_SERVICES.getPosition() && (pagerAdapter != null)) {
      FLog.b("Refresh My Services");

      MyServicesFragment instance = (MyServicesFragment) pagerAdapter.getFragment(HomeTab.MY_SERVICES.getPosition());
      if (instance != null) {
        instance.refreshServices();
      }

      ((MainActivity) getActivity()).setBarcodeVisible(false);
    } else {
      ((MainActivity) getActivity()).setBarcodeVisible(true);
    }

    FLog.b("Invalidate options menu");
    // Invalidating makes the system call onCreateOptionsMenu again, which rebuilds the menu from
    // the newly current page.
    getActivity().supportInvalidateOptionsMenu();
  }

  // Page scrolled
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  // Scroll state changed
  @Override
  public void onPageScrollStateChanged(int state) {
  }

  /**
   * Falls back to 0, the HOME position, while the pager has not been created.
   */
  public int getCurrentPosition() {
    if (pager != null) {
      return pager.getCurrentItem();
    }

    return 0;
  }

  public void setCurrentPosition(int position) {
    if (pager != null) {
      pager.setCurrentItem(position);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    FLog.l("ENTER");

    // Only the current page receives the result; pages that are not current, or not yet created,
    // never see it.
    if (pager != null) {
      Fragment fragment = pagerAdapter.getFragment(pager.getCurrentItem());
      if (fragment != null) {
        fragment.onActivityResult(requestCode, resultCode, data);
      }
    }

    FLog.l("EXIT");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this the fragment would not receive onCreateOptionsMenu and so could not forward it
    // to the current page.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    FLog.l("ENTER");

    if (pagerAdapter != null && pager != null) {
      Fragment fragment = pagerAdapter.getFragment(pager.getCurrentItem());
      if (fragment != null) {
        FLog.l("Forward to child fragment");
        fragment.onCreateOptionsMenu(menu, inflater);
      }
    }

    FLog.l("EXIT");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FLog.b("ENTER");
    // The saved language is applied before inflating and reading the title array, so the tab
    // titles come out in that language.
    SessionManager.getInstance().applySavedLanguage(getActivity());

    View view = inflater.inflate(R.layout.layout_home_tab, null);
    tabTitles = getResources().getStringArray(R.array.list_home_menu);

    // The child fragment manager keeps the pages nested inside this fragment's lifecycle.
    pagerAdapter = new PageAdapter(getChildFragmentManager());
    pager = (ViewPager) view.findViewById(R.id.pager);
    pager.setAdapter(pagerAdapter);

    com.viewpagerindicator.TabPageIndicator indicator = (MPayTabPageIndicator) view.findViewById(R.id.indicator);
    indicator.setViewPager(pager);
    // Page changes are received through the indicator's listener, so onPageSelected depends on
    // this registration.
    indicator.setOnPageChangeListener(this);

    Bundle bundle = getArguments();

    if (bundle != null) {
      // When the arguments lack the key, the pager opens on HOME (position 0).
      int defaultItem = bundle.getInt("th.co.zaltefen.mpay.extra_default_viewpager_item", HomeTab.HOME.getPosition());
      pager.setCurrentItem(defaultItem);
    }

    FLog.b("EXIT");
    return view;
  }

  @Override
  public void onDestroy() {
    FLog.b("ENTER");

    if (pagerAdapter != null) {
      FLog.b("clearPageReferenceMap");
      pagerAdapter.clearPages();
    }

    super.onDestroy();
    FLog.b("EXIT");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns false when the current page has not been created yet, leaving the item unhandled.
    Fragment fragment = pagerAdapter.getFragment(pager.getCurrentItem());
    if (fragment != null) {
      return fragment.onOptionsItemSelected(item);
    }

    return false;
  }

  @Override
  public void onResume() {
    // After resuming, the barcode is shown only when the current position is HOME, which includes
    // the case where the pager does not exist yet.
    super.onResume();
    ((MainActivity) getActivity()).setBarcodeVisible(getCurrentPosition() == HomeTab.HOME.getPosition());
  }
}
