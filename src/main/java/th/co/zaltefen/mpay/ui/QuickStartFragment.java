/*
 * Shows one quick-start page with an image and HTML-formatted text, both chosen by resource ids
 * passed in the fragment arguments.
 */
package th.co.zaltefen.mpay.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;

public class QuickStartFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Bundle args = getArguments();
		// Both ids stay 0 when there are no arguments, and getInt also returns 0 for a missing
		// key.
		int drawable = 0;
		int text = 0;
		if (args != null) {
			drawable = args.getInt("th.co.zaltefen.mpay.extra_drawable_res_id");
			text = args.getInt("th.co.zaltefen.mpay.extra_text_res_id");
		}
		
		final View root = inflater.inflate(R.layout.layout_quick_start, null);
		((ImageView)root.findViewById(R.id.image_quick_start)).setImageResource(drawable);
		TextView quick = (TextView) root.findViewById(R.id.text_quick_start);
		// The string resource is parsed as HTML, so tags in it render as formatting.
		quick.setText(Html.fromHtml(getString(text)));
		ActivityUtil.applyFont(getActivity(), quick, ActivityUtil.FontStyle.NORMAL);
		return root;
	}
}
