/*
 * Serializable holder for one banner. Plain getters and setters cover the fields, and a second set
 * of accessors from getLogoUrl onward returns other fields under banner names. The logo is id, the
 * default text is titleEn, the Th text is actionUrl, the My text is descriptionEn and the ZhCn
 * text is imageUrl. The default click text is titleTh, and the click texts are descriptionTh,
 * titleMy and titleZhCn. Code that fills a banner must therefore call the setter of the field each
 * accessor reads, not the one its name suggests.
 */
package th.co.zaltefen.mpay.protocol.model;

import java.io.Serializable;

public class BannerInfo implements Serializable {

    /**
     * While this stays the same, serialized instances keep deserializing across compatible field
     * changes; changing it makes them fail with InvalidClassException.
     */
    private static final long serialVersionUID = -6021037987863359644L;

    private String titleTh;
    private String descriptionTh;
    private String titleMy;
    private String descriptionMy;
    private String titleZhCn;
    private String descriptionEn;
    private String titleEn;
    private String id;
    private String actionUrl;
    private String imageUrl;
    private boolean active;
    private String sortOrder;
    private boolean visible;
    private String linkType;
    private String targetUrl;
    private boolean enabled;
    private String startDate;
    private String endDate;

    public String getActionUrl() {
        return actionUrl;
    }

    /**
     * A value set here is also what getTextTh returns.
     */
    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * getTargetUrl reads this field, so the banner's target comes from setSortOrder.
     */
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getId() {
        return id;
    }

    public String getTitleTh() {
        return titleTh;
    }

    public String getTitleMy() {
        return titleMy;
    }

    public String getDescriptionTh() {
        return descriptionTh;
    }

    public String getTitleZhCn() {
        return titleZhCn;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public String getDescriptionEn() {
        return descriptionEn;
    }

    public boolean isActive() {
        return active;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setDescriptionMy(String descriptionMy) {
        this.descriptionMy = descriptionMy;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * Stored in targetUrl, which getTargetUrl does not read; that accessor returns sortOrder.
     */
    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTitleTh(String titleTh) {
        this.titleTh = titleTh;
    }

    public void setTitleMy(String titleMy) {
        this.titleMy = titleMy;
    }

    public void setDescriptionTh(String descriptionTh) {
        this.descriptionTh = descriptionTh;
    }

    public void setTitleZhCn(String titleZhCn) {
        this.titleZhCn = titleZhCn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public void setDescriptionEn(String descriptionEn) {
        this.descriptionEn = descriptionEn;
    }

    // The home screen reads the banner under the names of what GetBanner stores in each field
    // (e.g. banner_text_th is kept in actionUrl, the banner's url in sortOrder).
    public String getLogoUrl() {
        // Example: after setId(v), getLogoUrl() returns v. Every alias below delegates the same
        // way with no fallback, so an unset field yields null.
        return getId();
    }

    public String getDefaultText() {
        return getTitleEn();
    }

    public String getTextTh() {
        return getActionUrl();
    }

    public String getTextMy() {
        return getDescriptionEn();
    }

    public String getTextZhCn() {
        return getImageUrl();
    }

    public String getDefaultClickText() {
        return getTitleTh();
    }

    public String getClickTextTh() {
        return getDescriptionTh();
    }

    public String getClickTextMy() {
        return getTitleMy();
    }

    public String getClickTextZhCn() {
        return getTitleZhCn();
    }

    public String getTargetUrl() {
        return getSortOrder();
    }
}
