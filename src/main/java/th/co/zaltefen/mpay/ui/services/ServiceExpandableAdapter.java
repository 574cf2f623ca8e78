/*
 * Two-level list of service groups and their services, in which every service row carries a
 * favorite toggle. Group and row titles use the language from ActivityUtil.getLanguage, with an
 * English fallback. Toggling a favorite writes a new favoriteOrder into the MPayServiceInfo and
 * saves it at once through the catalog taken from SessionManager. It also sets the changed flag,
 * which callers read through isChanged.
 */
package th.co.zaltefen.mpay.ui.services;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;
import com.brirotec.util.ActivityUtil.Language;

import java.util.ArrayList;
import java.util.List;

import th.co.zaltefen.mpay.MPayCacheDao;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.model.MPayServiceGroupInfo;
import th.co.zaltefen.mpay.protocol.model.MPayServiceInfo;

public class ServiceExpandableAdapter extends BaseExpandableListAdapter {

	private List<MPayServiceGroupInfo> groups;
	private Context context;
	private Resources resources;
	private LayoutInflater inflater;
	/**
	 * Running counter for favorite orders. It starts at 1000, moves by one on every toggle and
	 * lives only as long as the adapter; it is not seeded from existing favorite orders.
	 */
	private int checkedCount = 1000;
	/**
	 * Set by any toggle and never cleared, so it reports whether at least one favorite changed
	 * during this adapter's life.
	 */
	private boolean changed = false;

	/**
	 * Catalog taken once in the constructor. Each toggle persists the service through it
	 * immediately, not when editing ends.
	 */
	private MPayCacheDao favoriteManager;

	public ServiceExpandableAdapter(List<MPayServiceGroupInfo> groups,
			LayoutInflater inflater, Context context, Resources resources) {
		this.groups = groups;
		this.inflater = inflater;
		this.context = context;
		this.resources = resources;
		favoriteManager = SessionManager.getInstance().getServiceCatalog();
	}
	
	public boolean isChanged() {
		return changed;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object group = getGroup(groupPosition);
		if (group != null && group instanceof MPayServiceGroupInfo) {
			MPayServiceGroupInfo mGroup = (MPayServiceGroupInfo) group;
			ArrayList<MPayServiceInfo> services = mGroup.getServices();
			if (services != null && services.size() > childPosition) {
				return services.get(childPosition);
			}
		}
		return null;
	}

	/**
	 * Ids come from the hash of the service id, or -1 for a missing child. hasStableIds returns
	 * true, so the list relies on these ids following the service rather than its position.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		Object child = getChild(groupPosition, childPosition);
		return (child != null && child instanceof MPayServiceInfo) ? ((MPayServiceInfo) child)
				.getId().hashCode() : -1;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChildFlag, View convertView, ViewGroup parent) {
		final MPayServiceInfo child = (MPayServiceInfo) getChild(groupPosition,
				childPosition);

		if (convertView == null || convertView.getTag() == null) {
			// Same row layout as ServiceListAdapter, but here the favorite toggle stays visible
			// and is bound below.
			convertView = inflater.inflate(R.layout.layout_service_item, null);

			ChildHolder holder = new ChildHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);
			holder.name = (TextView) convertView.findViewById(R.id.text_name);
			holder.divider = (View) convertView
					.findViewById(R.id.view_bottom_divider);
			holder.favoriteToggle = (ToggleButton) convertView
					.findViewById(R.id.toggle_favorite);

			ActivityUtil.setFont(context, holder.name, FontStyle.NORMAL);
			convertView.setTag(holder);

		}

		Language language = ActivityUtil.getLanguage(resources);
		String name = null;
		switch (language) {
		case EN:
			name = child.getNameEn();
			break;
		case TH:
			name = child.getNameTh();
			break;
		case MY:
			name = child.getNameMy();
			break;
		case ZH_CN:
			name = child.getNameZhCn();
			break;
		}

		if (TextUtils.isEmpty(name)) {
			name = child.getNameEn();
		}

		ChildHolder holder = (ChildHolder) convertView.getTag();
		holder.name.setText(name);
		// The listener is removed before setChecked because a recycled row still holds the
		// previous service's listener. Without this, setting the state would count a toggle, mark
		// changed and save the old service.
		holder.favoriteToggle.setOnCheckedChangeListener(null);
		holder.favoriteToggle.setChecked(child.getFavoriteOrder() > 0);
		holder.favoriteToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						changed = true;
						if (isChecked) {
							// Trace from the start value: checking A gives A 1001 and checking B
							// gives B 1002. Unchecking B then sets B to 0 and the counter back to
							// 1001, so the next service checked also gets 1002.
							checkedCount++;
						} else {
							checkedCount--;
						}
						// A favorited service gets the running order value, 0 clears it
						child.setFavoriteOrder(isChecked ? checkedCount : 0);

						favoriteManager.setFavorite(child);

					}
				});

		// The divider is hidden only on the last child of a group that is not the final group.
		// With three groups, the last row of group 0 hides it while the last row of group 2 still
		// shows it.
		boolean isLastGroup = groupPosition == getGroupCount() - 1;
		boolean isLastChild = childPosition == getChildrenCount(groupPosition) - 1;
		boolean hideDivider = !isLastGroup && isLastChild;
		holder.divider.setVisibility(hideDivider ? View.GONE : View.VISIBLE);

		String iconUrl = child.getIcon();
		if (iconUrl != null && iconUrl.trim().length() > 0) {
			Glide.with(context).load(iconUrl)
					.placeholder(R.drawable.mock_service_icon)
					.error(R.drawable.mock_service_icon)
					.diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(holder.icon);

		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Object group = getGroup(groupPosition);
		if (group != null && group instanceof MPayServiceGroupInfo) {
			ArrayList<MPayServiceInfo> services = ((MPayServiceGroupInfo) group)
					.getServices();
			return services != null ? services.size() : 0;
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups != null && groups.size() > groupPosition ? groups
				.get(groupPosition) : null;
	}

	@Override
	public int getGroupCount() {
		return groups == null ? 0 : groups.size();
	}

	/**
	 * Uses the group's own id, and -1 only when there are no groups at all.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return getGroupCount() > 0 ? groups.get(groupPosition).getGroupId() : -1;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.layout_service_group, null);
			GroupHolder holder = new GroupHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.text_group_title);
			holder.toggle = (ImageView) convertView
					.findViewById(R.id.image_group_toggle);

			ActivityUtil.setFont(context, holder.title, FontStyle.NORMAL);
			convertView.setTag(holder);
		}

		MPayServiceGroupInfo group = (MPayServiceGroupInfo) getGroup(groupPosition);

		Language language = ActivityUtil.getLanguage(resources);
		String name = null;
		switch (language) {
		case EN:
			name = group.getNameEn();
			break;
		case TH:
			name = group.getNameTh();
			break;
		case MY:
			name = group.getNameMy();
			break;
		case ZH_CN:
			name = group.getNameZhCn();
			break;
		}

		if (TextUtils.isEmpty(name)) {
			name = group.getNameEn();
		}

		GroupHolder holder = (GroupHolder) convertView.getTag();

		holder.title.setText(name);
		// Arrow up marks an expanded group and arrow down a collapsed one. It is set on every
		// bind, so recycled headers stay correct.
		holder.toggle
				.setImageResource(isExpanded ? R.drawable.icon_arrow_up
						: R.drawable.icon_arrow_down);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public class ChildHolder {
		ImageView icon;
		TextView name;
		ToggleButton favoriteToggle;
		View divider;
	}

	private class GroupHolder {
		TextView title;
		ImageView toggle;
	}

}
