/*
 * Mutable holder with plain getters and setters and no checks on any value. The strings start null
 * and quantity and retailPrice start at zero until they are set. The fields are protected so
 * subclasses can fill them directly.
 */
package com.zalrolix.screens.mydeals.upsell.base.holiday;

/**
 * Common part of a holiday card and a self-ink stamp cart item: the design, its photo, die cut,
 * quantity and the retail price last shown for it.
 */
public class MDBaseHolidayItem {
    protected String templateId;
    protected String photoItemId;
    protected String dieCutId;
    protected int quantity;
    protected double retailPrice;

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getPhotoItemId() {
        return photoItemId;
    }

    public void setPhotoItemId(String photoItemId) {
        this.photoItemId = photoItemId;
    }

    public String getDieCutId() {
        return dieCutId;
    }

    public void setDieCutId(String dieCutId) {
        this.dieCutId = dieCutId;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Any int is accepted, including zero or a negative number.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setRetailPrice(double retailPrice) {
        this.retailPrice = retailPrice;
    }
}
