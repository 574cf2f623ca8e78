/*
 * Describes one service inside a group, built from a JSON reply or a database row and written back
 * as ContentValues. fromJson takes the group id from its caller and turns relative icon and url
 * values into absolute ones by prefixing the session platform. favoriteOrder is read by fromCursor
 * from a favorite_order column that toContentValues never writes. Equality needs both groupId and
 * id to match, while hashCode uses id alone, which keeps equal objects on equal hashes.
 */
package th.co.zaltefen.mpay.protocol.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import th.co.zaltefen.mpay.SessionManager;

public class MPayServiceInfo implements Serializable {

    private static final long serialVersionUID = 2594054661920116513L;

    // Stored in DB
    private int groupId;
    private int itemOrder;
    private String id;
    private String serviceId;
    private String serviceGroup;
    private String nameEn;
    private String nameTh;
    private String nameMy;
    private String nameZhCn;
    private String icon;
    private String url;
    /**
     * Read from the JSON key cimbt and stored as show_cimbt_user.
     */
    private boolean showCimbtUser;

    // Read from DB only
    private int favoriteOrder;

    /**
     * Null strings other than id are replaced by "" on this object itself; id is written as it
     * stands and may be null.
     */
    public ContentValues toContentValues() {
        if (serviceId == null) {
            serviceId = "";
        }
        if (serviceGroup == null) {
            serviceGroup = "";
        }
        if (nameEn == null) {
            nameEn = "";
        }
        if (nameTh == null) {
            nameTh = "";
        }
        if (nameMy == null) {
            nameMy = "";
        }
        if (nameZhCn == null) {
            nameZhCn = "";
        }
        if (icon == null) {
            icon = "";
        }
        if (url == null) {
            url = "";
        }
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("group_id", groupId);
        values.put("item_order", itemOrder);
        values.put("service_id", serviceId);
        values.put("service_group", serviceGroup);
        values.put("name_en", nameEn);
        values.put("name_th", nameTh);
        values.put("name_my", nameMy);
        values.put("name_zh_cn", nameZhCn);
        values.put("icon", icon);
        values.put("url", url);
        // Stored through ContentValues as a boolean, which SQLite keeps as 1 or 0; fromCursor
        // treats any value above zero as true.
        values.put("show_cimbt_user", showCimbtUser);

        return values;
    }

    public int getFavoriteOrder() {
        return favoriteOrder;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MPayServiceInfo) {
            MPayServiceInfo otherObject = (MPayServiceInfo) o;
            // Example: id "5" in group 1 and id "5" in group 2 are not equal, yet they share a
            // hash code. Two null ids in one group are equal.
            return groupId == otherObject.getGroupId()
                    && (id == null ? otherObject.getId() == null : id.equals(otherObject.getId()));
        }
        return false;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameMy() {
        return nameMy;
    }

    public String getNameTh() {
        return nameTh;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public String getNameZhCn() {
        return nameZhCn;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * optString gives "" for missing keys, so id, icon and url are never null after this call.
     */
    public void fromJson(JSONObject jsonData, int groupId) {
        setGroupId(groupId);
        id = jsonData.optString("id");
        itemOrder = jsonData.optInt("order");
        serviceId = jsonData.optString("service_id");
        serviceGroup = jsonData.optString("group");
        nameEn = jsonData.optString("name_en_us");
        nameTh = jsonData.optString("name_th");
        nameMy = jsonData.optString("name_my");
        nameZhCn = jsonData.optString("name_zh_cn");
        icon = jsonData.optString("icon");
        url = jsonData.optString("url");
        showCimbtUser = jsonData.optBoolean("cimbt");

        // Example: with platform P and icon "/img/a.png" the result is P followed by "/img/a.png",
        // joined with no separator added. Values starting with "http", including "https", and
        // blank values are left as they are.
        if (icon != null && icon.trim().length() > 0 && !icon.startsWith("http")) {
            icon = String.format("%s%s", SessionManager.getInstance().getPlatform(), icon);
        }

        if (url != null && url.trim().length() > 0 && !url.startsWith("http")) {
            url = String.format("%s%s", SessionManager.getInstance().getPlatform(), url);
        }
    }

    /**
     * Expects a row with every column written by toContentValues plus favorite_order. icon and url
     * are taken as stored, with no platform prefix added.
     */
    public void fromCursor(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("id"));
        groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
        itemOrder = cursor.getInt(cursor.getColumnIndex("item_order"));
        serviceId = cursor.getString(cursor.getColumnIndex("service_id"));
        serviceGroup = cursor.getString(cursor.getColumnIndex("service_group"));
        nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
        nameTh = cursor.getString(cursor.getColumnIndex("name_th"));
        nameMy = cursor.getString(cursor.getColumnIndex("name_my"));
        nameZhCn = cursor.getString(cursor.getColumnIndex("name_zh_cn"));
        icon = cursor.getString(cursor.getColumnIndex("icon"));
        url = cursor.getString(cursor.getColumnIndex("url"));
        favoriteOrder = cursor.getInt(cursor.getColumnIndex("favorite_order"));
        showCimbtUser = cursor.getInt(cursor.getColumnIndex("show_cimbt_user")) > 0;
    }

    public void setFavoriteOrder(int favoriteOrder) {
        this.favoriteOrder = favoriteOrder;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        return getNameEn();
    }
}
