/*
 * Read-only view of shared design fields: the class exposes only getters, so the values come from
 * subclasses writing the protected fields.
 */
package com.zalrolix.screens.mydeals.upsell.base.holiday;

/**
 * Fields a holiday card and a stamp design share, filled by the subclasses' JSON parsers.
 */
public class MDBaseHolidayTemplate {
    protected String layoutTemplateID;
    protected String categoryID;
    protected String productName;
    protected String templateCaption;
    protected String optionID;
    protected String diecutID;

    /**
     * Getter names differ from their fields: this returns layoutTemplateID, and getCaption returns
     * templateCaption.
     */
    public String getTemplateID() {
        return layoutTemplateID;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public String getOptionID() {
        return optionID;
    }

    public String getProductName() {
        return productName;
    }

    public String getCaption() {
        return templateCaption;
    }
}
