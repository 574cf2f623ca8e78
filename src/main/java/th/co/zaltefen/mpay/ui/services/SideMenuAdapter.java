/*
 * Adapter for the side drawer menu built from SideMenuItem entries. Each row shows a title chosen
 * by the SessionManager language, with the item's URL added on a second line when present. Its
 * icon URL is the SessionManager platform prefix plus the item's icon path. The constructor runs
 * setupImageLoader before any row is drawn.
 */
package th.co.zaltefen.mpay.ui.services;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;
import com.brirotec.util.ActivityUtil.Language;
import com.brirotec.util.PublicKeyPinningTrustManager;

import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.SslPinIntentService;
import th.co.zaltefen.mpay.protocol.model.SideMenuItem;

public class SideMenuAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<SideMenuItem> menuItems;

	public SideMenuAdapter(Activity activity,
			ArrayList<SideMenuItem> menuItems) {
		this.activity = activity;
		this.menuItems = menuItems;
		setupImageLoader();
	}

	/**
	 * Called from the constructor, so every new adapter repeats this setup on matching devices.
	 * Outside that range nothing is changed.
	 */
	private void setupImageLoader() {
		// On API 14-20 the image loader goes through an OkHttp client using the pinned socket factory
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= 14 && sdkVersion <= 20) {
			OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
			builder.sslSocketFactory(
					SslPinIntentService.createPinnedSocketFactory(null),
					new PublicKeyPinningTrustManager(null));
			OkHttpClient client = builder.build();
			Glide.get(activity)
				    .getRegistry()
					.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
		}

	}

	/**
	 * Swaps the list reference without notifying, so the caller must call notifyDataSetChanged for
	 * the drawer to redraw.
	 */
	public void setMenuItems(ArrayList<SideMenuItem> menuItems) {
		this.menuItems = menuItems;
	}

	@Override
	public int getCount() {
		return menuItems == null ? 0 : menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions throw from ArrayList.get; only a null list returns null.
		return menuItems == null ? null : menuItems.get(position);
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
			// The badge in drawer_list_item, which NotificationAdapter uses for counts, is hidden
			// once when the row is built, since this adapter never shows one.
			convertView.findViewById(R.id.text_badge).setVisibility(
					View.GONE);
			MenuHolder holder = new MenuHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);
			holder.title = (TextView) convertView
					.findViewById(R.id.text_menu_item_name);
			holder.titleColors = holder.title.getTextColors();
			ActivityUtil.setFont(activity, holder.title, FontStyle.NORMAL);
			convertView.setTag(holder);
			v = convertView;
		}

		Object item = getItem(position);

		if (item instanceof SideMenuItem) {

			SideMenuItem sideMenuItem = (SideMenuItem) item;
			MenuHolder holder = (MenuHolder) convertView.getTag();

			Language lang = SessionManager.getInstance().getLanguage();
			String title = null;
			switch (lang) {
			// default comes first, so EN and any language without its own case use the English
			// name. Unlike the other adapters here, an empty localized name is not replaced by
			// English.
			default:
				title = sideMenuItem.getNameEn();
				break;
			case ZH_CN:
				title = sideMenuItem.getNameZhCn();
				break;
			case MY:
				title = sideMenuItem.getNameMy();
				break;
			case TH:
				title = sideMenuItem.getNameTh();
				break;
			}

			String url = sideMenuItem.getUrl();
			// An item titled Help with a URL shows two lines, Help and then the URL, in white
			// text.
			if (!TextUtils.isEmpty(url)) {
				title += "\n" + url;
				holder.title.setTextColor(Color.WHITE);
			} else {
				holder.title.setTextColor(holder.titleColors);
			}
			holder.title.setText(title);
			String icon = sideMenuItem.getIcon();
			if (!TextUtils.isEmpty(icon)) {
				String iconUrl = SessionManager.getInstance().getPlatform()
						+ icon;
				Glide.with(activity).load(iconUrl)
				.diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(holder.icon);

				holder.icon.setVisibility(View.VISIBLE);
			} else {
				// Without an icon, the image is cleared and hidden so a recycled row drops the
				// previous item's icon.
				holder.icon.setImageBitmap(null);
				holder.icon.setVisibility(View.GONE);
			}

		}

		return v;
	}

	private class MenuHolder {
		ImageView icon;
		TextView title;
		ColorStateList titleColors;
	}

}
