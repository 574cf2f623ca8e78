/*
 * Builds a paged guide from two parallel resource arrays. onCreate reads the image and text ids,
 * and the pager's adapter turns each position into a QuickStartFragment with both ids as
 * arguments. The Next button moves one page forward or, past the last page, opens login and closes
 * this screen. The page count comes from the text array, so the image array must have at least as
 * many entries.
 */
package th.co.zaltefen.mpay.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.ui.base.BaseActivity;

/**
 * The quick start guide: pages through QuickStartFragment, one page per entry of the arrays
 * quick_start_images / quick_start_texts. Next on the last page opens login.
 */
public class QuickStartActivity extends BaseActivity implements View.OnClickListener {
	private ViewPager pager;
	private int[] images;
	private int[] texts;

	/**
	 * An entry that is not a resource reads as 0. The typed array is recycled only after every id
	 * is copied out, because it can't be read after recycling.
	 */
	private int[] readResourceIds(int arrayResId) {
		TypedArray array = getResources().obtainTypedArray(arrayResId);
		int[] ids = new int[array.length()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = array.getResourceId(i, 0);
		}
		array.recycle();
		return ids;
	}

	@Override
	public void onClick(View view) {
		// With three texts, pages 0 and 1 move forward. On page 2, next is 3, which fails the
		// check and opens login instead.
		int next = pager.getCurrentItem() + 1;
		if (next < texts.length) {
			pager.setCurrentItem(next);
		} else {
			FLog.l("Open Login");
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Apply saved language
		SessionManager.getInstance().applySavedLanguage(this);

		// The saved language is applied before the activity is created and its layout inflated, so
		// the inflated texts can use it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_start);

		images = readResourceIds(R.array.quick_start_images);
		texts = readResourceIds(R.array.quick_start_texts);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return texts.length;
			}

			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				args.putInt("th.co.zaltefen.mpay.extra_drawable_res_id", images[position]);
				args.putInt("th.co.zaltefen.mpay.extra_text_res_id", texts[position]);
				Fragment fragment = new QuickStartFragment();
				fragment.setArguments(args);
				return fragment;
			}
		});
		findViewById(R.id.button_next).setOnClickListener(this);
	}
}
