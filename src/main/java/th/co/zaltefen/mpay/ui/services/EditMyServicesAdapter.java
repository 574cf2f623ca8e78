/*
 * Binds the same service rows as ServiceListAdapter but with an edit layout: only createView is
 * overridden, so the inherited getView still fills each row's name and icon, and each row also
 * carries a remove label.
 */
package th.co.zaltefen.mpay.ui.services;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;

import java.util.List;

import th.co.zaltefen.mpay.protocol.model.MPayServiceInfo;

public class EditMyServicesAdapter extends ServiceListAdapter {

    public EditMyServicesAdapter(List<MPayServiceInfo> services, LayoutInflater inflater, Context context, Resources resources) {
        super(services, inflater, context, resources);
    }

    /**
     * The holder set as the tag is what lets the inherited getView reuse this row instead of
     * rebuilding it. removeLabel is filled only here and stays null in base-class rows.
     */
    @Override
    protected View createView() {
        View view = inflater.inflate(R.layout.layout_edit_my_services_item, null);
        ServiceHolder holder = new ServiceHolder();
        holder.icon = (ImageView) view.findViewById(R.id.image_icon);
        holder.name = (TextView) view.findViewById(R.id.text_name);
        holder.removeLabel = (TextView) view.findViewById(R.id.click_remove);

        ActivityUtil.setFont(context, holder.name, FontStyle.NORMAL);
        ActivityUtil.setFont(context, holder.removeLabel, FontStyle.NORMAL);
        view.setTag(holder);
        return view;
    }
}
