/*
 * Holds one notification entry read from JSON. fromJson fills every field from optString,
 * optBoolean or optInt, and sets badgeNumber from badge_number; setBadgeNumber can overwrite that
 * value later.
 */
package th.co.zaltefen.mpay.protocol.model;

import java.io.Serializable;

import org.json.JSONObject;

public class NotificationItem implements Serializable {

    private static final long serialVersionUID = 8644872722946537971L;

    private String icon;
    private String nameEn;
    private String nameTh;
    private String nameMy;
    private String nameZhCn;
    private String url;
    private boolean published;
    private int notifyType;
    private int badgeNumber;
    private int menuId;

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public String getIcon() {
        return icon;
    }

    public int getMenuId() {
        return menuId;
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

    public String getNameZhCn() {
        return nameZhCn;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPublished() {
        return published;
    }

    public void fromJson(JSONObject jsonData) {
        icon = jsonData.optString("icon");
        nameEn = jsonData.optString("notification_name_en_us");
        nameTh = jsonData.optString("notification_name_th");
        nameMy = jsonData.optString("notification_name_my");
        nameZhCn = jsonData.optString("notification_name_zh_cn");
        url = jsonData.optString("url");
        published = jsonData.optBoolean("is_published");
        notifyType = jsonData.optInt("notify_type");

        // has() is needed because optInt returns 0 for a missing key, which could not be told
        // apart from a real zero count. A value that is present but not numeric still reads as 0.
        if (jsonData.has("badge_number")) {
            badgeNumber = jsonData.optInt("badge_number");
        } else {
            badgeNumber = -1; // Important: -1 means no value
        }

        // A missing menu_id gives 0.
        menuId = jsonData.optInt("menu_id");
    }


    /**
     * Replaces whatever fromJson set, including the -1 marker.
     */
    public void setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
    }
}
