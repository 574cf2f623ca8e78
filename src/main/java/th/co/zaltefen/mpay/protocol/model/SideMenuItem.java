/*
 * Holds one side-menu entry, filled either from JSON by fromJson or field by field through its
 * setters. fromJson reads every key with optInt, optString or optBoolean, so missing keys leave 0,
 * "" or false rather than failing.
 */
package th.co.zaltefen.mpay.protocol.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape. Adding, removing
 * or retyping a field changes it, and instances serialized with the older shape then fail to
 * deserialize.
 */
public class SideMenuItem implements Serializable {

    private int menuId;
    private String icon;
    private String nameEn;
    private String nameTh;
    private String nameMy;
    private String nameZhCn;
    private String walletId;
    private String url;
    private boolean enableLink;
    private boolean published;
    private int order;

    public String getIcon() {
        return icon;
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

    public String getWalletId() {
        return walletId;
    }

    public boolean isEnableLink() {
        return enableLink;
    }

    public boolean isPublished() {
        return published;
    }

    /**
     * Unlike MPayServiceInfo.fromJson, this adds no platform prefix to icon or url, so relative
     * values stay relative.
     */
    public void fromJson(JSONObject jsonData) {
        menuId = jsonData.optInt("menu_id");
        nameEn = jsonData.optString("name_en_us");
        nameTh = jsonData.optString("name_th");
        nameMy = jsonData.optString("name_my");
        nameZhCn = jsonData.optString("name_zh_cn");
        walletId = jsonData.optString("wallet_id");
        url = jsonData.optString("url");
        enableLink = jsonData.optBoolean("enable_link");
        published = jsonData.optBoolean("is_published");
        order = jsonData.optInt("order");
        icon = jsonData.optString("icon");
    }

    /**
     * Setters let an item be built without JSON. Fields left unset keep Java defaults: null for
     * strings, false and 0 otherwise.
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setEnableLink(boolean enableLink) {
        this.enableLink = enableLink;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setNameMy(String nameMy) {
        this.nameMy = nameMy;
    }

    public void setNameTh(String nameTh) {
        this.nameTh = nameTh;
    }

    public void setNameZhCn(String nameZhCn) {
        this.nameZhCn = nameZhCn;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }
}
