/*
 * Drawer list of NotificationItem rows, each with a localized title, an icon and an optional count
 * badge. setItems copies the given items into the adapter's own list. getView reads the language
 * from SessionManager on every bind and falls back to the English name when the localized one is
 * empty.
 */
package th.co.zaltefen.mpay.ui.services;

import android.app.Activity;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.List;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.model.NotificationItem;

public class NotificationAdapter extends BaseAdapter {

	private Activity activity;
	private List<NotificationItem> notifications;

	public NotificationAdapter(Activity activity) {
		this.activity = activity;
		notifications = new ArrayList<NotificationItem>();
	}

	/**
	 * Replaces the contents rather than the list, so later changes to the caller's list don't
	 * reach the rows. A null argument throws from addAll. Nothing here notifies the view, so the
	 * caller must call notifyDataSetChanged to redraw.
	 */
	public void setItems(List<NotificationItem> items) {
		notifications.clear();
		notifications.addAll(items);
	}

	@Override
	public int getCount() {
		return notifications == null ? 0 : notifications.size();
	}

	/**
	 * The list is created in the constructor and never reassigned, so the null check never
	 * triggers. position must be below getCount, or ArrayList.get throws.
	 */
	@Override
	public Object getItem(int position) {
		return notifications == null ? null : notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null || convertView.getTag() == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.drawer_list_item, null);

			NotificationHolder holder = new NotificationHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.image_icon);
			holder.title = (TextView) convertView
					.findViewById(R.id.text_menu_item_name);
			holder.badgeText = (TextView) convertView
					.findViewById(R.id.text_badge);
			ActivityUtil.setFont(activity, holder.title, FontStyle.NORMAL);
			convertView.setTag(holder);
			v = convertView;
		}

		Object item = getItem(position);

		if (item != null && item instanceof NotificationItem) {

			Language lang = SessionManager.getInstance().getLanguage();
			String title = null;
			NotificationItem notice = (NotificationItem)item;
			switch(lang) {
			case EN:
				title = notice.getNameEn();
				break;
			case ZH_CN:
				title = notice.getNameZhCn();
				break;
			case MY:
				title = notice.getNameMy();
				break;
			case TH:
				title = notice.getNameTh();
				break;
			}
			
			if (TextUtils.isEmpty(title)) {
				title = notice.getNameEn();
			}
			NotificationHolder holder = (NotificationHolder) convertView
					.getTag();

			holder.title.setText(title);
			// The URL is the platform prefix from SessionManager with the item's icon path
			// appended.
			String iconUrl = SessionManager.getInstance().getPlatform()
					+ notice.getIcon();
			Glide.with(activity).load(iconUrl)
				.diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(holder.icon);

			// Both branches set visibility, so a recycled row never keeps the badge of the item it
			// showed before.
			if (notice.getBadgeNumber() > 0) {
				holder.badgeText.setText(String.valueOf(notice.getBadgeNumber()));
				holder.badgeText.setVisibility(View.VISIBLE);
			}
			else {
				holder.badgeText.setVisibility(View.GONE);
			}
		}
		return v;
	}

	private class NotificationHolder {
		ImageView icon;
		TextView title;
		TextView badgeText;
	}
}
