/*
 * Flat list adapter for MPayServiceInfo rows, each showing the service name in the language from
 * ActivityUtil.getLanguage and an icon loaded from its URL through Glide. createView builds a row
 * and is the hook subclasses override to change the layout. getView binds data through the
 * ServiceHolder stored as the view's tag. The list is kept by reference, so count and binding
 * always read its current contents.
 */
package th.co.zaltefen.mpay.ui.services;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;
import com.brirotec.util.ActivityUtil.Language;

import java.util.List;

import th.co.zaltefen.mpay.protocol.model.MPayServiceInfo;

public class ServiceListAdapter extends BaseAdapter {

	protected List<MPayServiceInfo> services;
	protected Context context;
	protected Resources resources;
	protected LayoutInflater inflater;

	public ServiceListAdapter(List<MPayServiceInfo> services,
			LayoutInflater inflater, Context context, Resources resources) {
		this.context = context;
		this.services = services;
		this.inflater = inflater;
		this.resources = resources;
	}

	/**
	 * layout_service_item is the same row ServiceExpandableAdapter binds with its favorite toggle.
	 * Here the toggle is hidden because nothing in this adapter binds it.
	 */
	protected View createView() {

		View view = inflater.inflate(R.layout.layout_service_item, null);
		ServiceHolder holder = new ServiceHolder();
		holder.icon = (ImageView) view.findViewById(R.id.image_icon);
		holder.name = (TextView) view.findViewById(R.id.text_name);
		View toggle_pin = view.findViewById(R.id.toggle_favorite);
		toggle_pin.setVisibility(View.GONE);
		ActivityUtil.setFont(context, holder.name, FontStyle.NORMAL);

		view.setTag(holder);
		return view;
	}

	@Override
	public int getCount() {
		return services == null ? 0 : services.size();
	}

	/**
	 * Returns null for an index at or past the end instead of throwing.
	 */
	@Override
	public Object getItem(int position) {
		return services != null && services.size() > position ? services
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MPayServiceInfo service = (MPayServiceInfo) getItem(position);
		View v = convertView;
		// A view without a tag was not built by createView, so it is replaced rather than cast to
		// ServiceHolder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = createView();
			v = convertView;
		}

		Language language = ActivityUtil.getLanguage(resources);
		String name = null;
		switch (language) {
		case EN:
			name = service.getNameEn();
			break;
		case TH:
			name = service.getNameTh();
			break;
		case MY:
			name = service.getNameMy();
			break;
		case ZH_CN:
			name = service.getNameZhCn();
			break;
		}

		// Empty localized names fall back to English. For example, a TH user sees getNameEn when
		// getNameTh is empty or null.
		if (TextUtils.isEmpty(name)) {
			name = service.getNameEn();
		}

		ServiceHolder holder = (ServiceHolder) convertView.getTag();
		holder.name.setText(name);
		// A null or blank URL skips the load entirely.
		String iconUrl = service.getIcon();
		if (iconUrl != null && iconUrl.trim().length() > 0) {
			Glide.with(context).load(iconUrl)
					.placeholder(R.drawable.mock_service_icon)
					.error(R.drawable.mock_service_icon)
					.diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(holder.icon);

		}

		return v;

	}

	public class ServiceHolder {
		ImageView icon;
		TextView name;
		TextView removeLabel;
	}
}
