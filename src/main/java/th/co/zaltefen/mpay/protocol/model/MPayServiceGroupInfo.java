/*
 * Describes a group of services that is built from a JSON reply or a database row and written back
 * as ContentValues. fromJson also builds the group's MPayServiceInfo list and hands each child the
 * group id. That list is neither written by toContentValues nor read by fromCursor, so a group
 * loaded from the database has null services until setServices is called. Equality and hash use
 * groupId alone.
 */
package th.co.zaltefen.mpay.protocol.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPayServiceGroupInfo implements Serializable {

    private static final long serialVersionUID = 3939049467750338626L;

    // Stored in DB
    private int groupId;
    private int itemOrder;
    private boolean isActive;
    private boolean isCollapsed;
    private String nameEn;
    private String nameTh;
    private String nameMy;
    private String nameZhCn;

    /**
     * Null until fromJson finds a non-empty services array or setServices assigns a list.
     */
    private ArrayList<MPayServiceInfo> services;

    /**
     * Null names are replaced by "" on this object itself before copying, so the call changes the
     * instance. Booleans go in as Boolean values, which SQLite stores as 1 or 0, and fromCursor
     * reads them back as integers above zero.
     */
    public ContentValues toContentValues() {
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
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("item_order", itemOrder);
        values.put("is_active", isActive);
        values.put("is_collapsed", isCollapsed);
        values.put("name_en", nameEn);
        values.put("name_th", nameTh);
        values.put("name_my", nameMy);
        values.put("name_zh_cn", nameZhCn);
        return values;
    }

    public int getGroupId() {
        return groupId;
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

    /**
     * Two groups with the same groupId are equal whatever their names or services, matching
     * hashCode, so sets and maps keep one entry per id.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MPayServiceGroupInfo) {
            MPayServiceGroupInfo otherObject = (MPayServiceGroupInfo) o;
            return groupId == otherObject.getGroupId();
        }
        return false;
    }

    public String getNameZhCn() {
        return nameZhCn;
    }

    public ArrayList<MPayServiceInfo> getServices() {
        return services;
    }

    @Override
    public int hashCode() {
        return groupId;
    }

    public boolean isCollapsed() {
        return isCollapsed;
    }

    /**
     * Missing keys yield 0, false or "". The services list is replaced only when the array is
     * present and non-empty, so a repeated call without services keeps the earlier list.
     */
    public void fromJson(JSONObject jsonData) {
        groupId = jsonData.optInt("id");
        itemOrder = jsonData.optInt("order");
        isActive = jsonData.optBoolean("active");
        isCollapsed = jsonData.optBoolean("collapse");
        nameEn = jsonData.optString("name_en_us");
        nameTh = jsonData.optString("name_th");
        nameMy = jsonData.optString("name_my");
        nameZhCn = jsonData.optString("name_zh_cn");

        JSONArray servicesArray = jsonData.optJSONArray("services");
        if (servicesArray != null && servicesArray.length() > 0) {
            services = new ArrayList<MPayServiceInfo>();
            for (int i = 0; i < servicesArray.length(); i++) {
                // Entries that are not JSON objects are skipped rather than failing the parse.
                JSONObject serviceJson = servicesArray.optJSONObject(i);
                if (serviceJson != null) {
                    MPayServiceInfo item = new MPayServiceInfo();
                    item.fromJson(serviceJson, groupId);
                    services.add(item);
                }
            }
        }
    }

    /**
     * The cursor must be on a row that has all eight columns written by toContentValues; services
     * is left untouched.
     */
    public void fromCursor(Cursor cursor) {
        groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
        itemOrder = cursor.getInt(cursor.getColumnIndex("item_order"));
        isActive = cursor.getInt(cursor.getColumnIndex("is_active")) > 0;
        isCollapsed = cursor.getInt(cursor.getColumnIndex("is_collapsed")) > 0;
        nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
        nameTh = cursor.getString(cursor.getColumnIndex("name_th"));
        nameMy = cursor.getString(cursor.getColumnIndex("name_my"));
        nameZhCn = cursor.getString(cursor.getColumnIndex("name_zh_cn"));
    }

    public void setServices(ArrayList<MPayServiceInfo> services) {
        this.services = services;
    }

    @Override
    public String toString() {
        return getNameEn();
    }
}
