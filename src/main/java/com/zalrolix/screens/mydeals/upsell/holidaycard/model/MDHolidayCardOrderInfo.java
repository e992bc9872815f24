/*
 * Gson-mapped order summary for holiday cards: result flag, timestamp, ordered items, price
 * breakdown and estimated shipping methods. convertResponseToOrderInfo parses a response object,
 * copies the original subtotal into the cart, links the first item's id back to the cart item with
 * the same design id, and appends RA items parsed separately from raw entries that carry an "RA"
 * key. Nested classes hold prices, promotions, shipping methods and the edit details of an item.
 * Each class is Serializable with a fixed serialVersionUID.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayOrderItem;
import com.zalrolix.screens.mydeals.upsell.base.holiday.RAHolidayOrderItem;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDHolidayCardOrderInfo implements Serializable
{
    /**
     * A fixed ID keeps serialized objects readable across builds as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 87891223343191L;

    private boolean result;
    private int ts;
    /**
     * Gson fills this with instances of the declared base type; RA items are appended after
     * parsing.
     */
    private List<MDBaseHolidayOrderItem> items;
    private PricesEntity prices;
    /**
     * Read from the JSON key "est_shipping"; the other fields use their own names as keys.
     */
    @SerializedName("est_shipping")
    private List<ShippingMethodEntity> shippingMethods;

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setTs(int ts) {
        this.ts = ts;
    }

    public void setItems(List<MDBaseHolidayOrderItem> items) {
        this.items = items;
    }

    public void setPrices(PricesEntity prices) {
        this.prices = prices;
    }

    public boolean isResult() {
        return result;
    }

    public int getTs() {
        return ts;
    }

    public List<MDBaseHolidayOrderItem> getItems() {
        return items;
    }

    public PricesEntity getPrices() {
        return prices;
    }

    public List<ShippingMethodEntity> getShippingMethodEntities() {
        return shippingMethods;
    }

    public void setShippingMethodEntities(List<ShippingMethodEntity> est_shipping) {
        shippingMethods = est_shipping;
    }

    /**
     * Expects a non-null response that holds a "prices" object, because getPrices() is
     * dereferenced right away. The items list grows beyond the raw array when RA entries are
     * present. For example, two items where the second has "RA" give three list entries: two base
     * items from Gson and one RAHolidayOrderItem.
     */
    public static MDHolidayCardOrderInfo convertResponseToOrderInfo(JSONObject data) {
        Gson gson = new Gson();
        MDHolidayCardOrderInfo orderInfo = gson.fromJson(data.toString(), MDHolidayCardOrderInfo.class);
        // Runs before the items check, so the cart gets the original subtotal even when there are
        // no items.
        MDHolidayCardCart.getInstance().setSubTotalOrg(orderInfo.getPrices().getSubtotalorg());
        if(orderInfo.items != null && orderInfo.items.size() > 0)
        {
            // Only the first item's design id and item id are used to update the cart.
            MDBaseHolidayOrderItem baseItem = orderInfo.items.get(0);
            if(baseItem != null && !TextUtils.isEmpty(baseItem.getDesign_id()) && !TextUtils.isEmpty(baseItem.getItem_id()))
            {
                MDHolidayCardCart.CardItem cardItem =  MDHolidayCardCart.getInstance().getItemByTemplateID(baseItem.getDesign_id());
                if(cardItem != null)
                {
                    cardItem.setInternalItemId(baseItem.getItem_id());
                }
            }

            // Walks the raw JSON again because Gson's base-type items do not capture the "RA"
            // details.
            JSONArray jsonArr  = data.optJSONArray("items");
            if(jsonArr != null)
            {
                for (int i = 0; i < jsonArr.length(); i++) {
                    try {
                        JSONObject tempObj = (JSONObject) jsonArr.get(i);
                        if(tempObj.opt("RA") != null)
                        {
                            RAHolidayOrderItem raItem = RAHolidayOrderItem.fromJSON(tempObj);
                            if(raItem != null)
                            {
                                // Each RA item takes its count from the first item, not from its
                                // own entry.
                                raItem.setCount(baseItem.getCount());
                                orderInfo.items.add(raItem);
                            }
                        }
                    } catch (Exception e) {
                        // A non-object entry or a failed parse is only printed, and the loop moves
                        // on to the next entry.
                        e.printStackTrace();
                    }
                }
            }
        }

        return orderInfo;
    }

    /**
     * Field names are the JSON keys. Gson needs whole numbers for the int fields, such as discount
     * and tax_exempt, while the double fields accept fractions.
     */
    public static class PricesEntity implements Serializable
    {
        private static final long serialVersionUID = 4995776625L;

        private double total;
        private double shipping_amt;
        private int shipping_discount;
        private double sales_tax_rate;
        private double sales_tax;
        private double subtotal;
        /**
         * Copied into the cart by convertResponseToOrderInfo.
         */
        private double subtotalorg;
        private int tax_api;
        private int discount;
        private int tax_exempt;
        private int is_limits_exceeded;
        private int extra_shipping;
        private double total_without_tax;
        private String county;

        /**
         * Stays null when the response has no "promo_info".
         */
        private List<PromoInfoEntity> promo_info;

        /**
         * Stays null when the response has no "overlay_url".
         */
        private String overlay_url;

        public void setTotal(double total) {
            this.total = total;
        }

        public void setShipping_amt(double shipping_amt) {
            this.shipping_amt = shipping_amt;
        }

        public void setShipping_discount(int shipping_discount) {
            this.shipping_discount = shipping_discount;
        }

        public void setSales_tax_rate(double sales_tax_rate) {
            this.sales_tax_rate = sales_tax_rate;
        }

        public void setSales_tax(double sales_tax) {
            this.sales_tax = sales_tax;
        }

        public void setSubtotal(double subtotal) {
            this.subtotal = subtotal;
        }

        public void setTax_api(int tax_api) {
            this.tax_api = tax_api;
        }

        public void setDiscount(int discount) {
            this.discount = discount;
        }

        public void setTax_exempt(int tax_exempt) {
            this.tax_exempt = tax_exempt;
        }

        public void setIs_limits_exceeded(int is_limits_exceeded) {
            this.is_limits_exceeded = is_limits_exceeded;
        }

        public void setExtra_shipping(int extra_shipping) {
            this.extra_shipping = extra_shipping;
        }

        public void setTotal_without_tax(double total_without_tax) {
            this.total_without_tax = total_without_tax;
        }

        public void setCounty(String county) {
            this.county = county;
        }

        public double getTotal() {
            return total;
        }

        public double getShipping_amt() {
            return shipping_amt;
        }

        public int getShipping_discount() {
            return shipping_discount;
        }

        public double getSales_tax_rate() {
            return sales_tax_rate;
        }

        public double getSales_tax() {
            return sales_tax;
        }

        public double getSubtotal() {
            return subtotal;
        }

        public int getTax_api() {
            return tax_api;
        }

        public int getDiscount() {
            return discount;
        }

        public int getTax_exempt() {
            return tax_exempt;
        }

        public int getIs_limits_exceeded() {
            return is_limits_exceeded;
        }

        public int getExtra_shipping() {
            return extra_shipping;
        }

        public double getTotal_without_tax() {
            return total_without_tax;
        }

        public String getCounty() {
            return county;
        }

        public double getSubtotalorg() {
            return subtotalorg;
        }

        public void setSubtotalorg(double subtotalorg) {
            this.subtotalorg = subtotalorg;
        }

        public String getOverlay_url() {
            return overlay_url;
        }

        public void setOverlay_url(String overlay_url) {
            this.overlay_url = overlay_url;
        }

        public List<PromoInfoEntity> getPromo_info() {
            return promo_info;
        }

        public void setPromo_info(List<PromoInfoEntity> promo_info) {
            this.promo_info = promo_info;
        }
    }

    /**
     * One promotion entry from "promo_info": its type, discount amount, code and description.
     */
    public static class PromoInfoEntity implements Serializable
    {
        private static final long serialVersionUID = 49998855L;

        private String type;
        /**
         * Parsed as a double, unlike the int discount in PricesEntity.
         */
        private double discount;
        private String code;
        private String desc;

        public void setType(String type) {
            this.type = type;
        }

        public void setDiscount(double discount) {
            this.discount = discount;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getType() {
            return type;
        }

        public double getDiscount() {
            return discount;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * One entry of "est_shipping". The amount and business-day estimate arrive as strings and are
     * kept as text, not numbers.
     */
    public static class ShippingMethodEntity implements Serializable
    {
        private static final long serialVersionUID = 445432543225L;

        private int id;
        private String caption;
        private int shipping_service_level;
        private String est_business_days;
        private String amount;
        private String caption_est_business_days;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public int getShipping_service_level() {
            return shipping_service_level;
        }

        public void setShipping_service_level(int shipping_service_level) {
            this.shipping_service_level = shipping_service_level;
        }

        /**
         * These accessors read and write the est_business_days field, which is the name Gson maps.
         */
        public String getEst_bussiness_days() {
            return est_business_days;
        }

        public void setEst_bussiness_days(String est_bussiness_days) {
            this.est_business_days = est_bussiness_days;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getCaption_est_business_days() {
            return caption_est_business_days;
        }

        public void setCaption_est_business_days(String caption_est_business_days) {
            this.caption_est_business_days = caption_est_business_days;
        }
    }

    /**
     * Order item with photo and text edit details added to the base item fields.
     * convertResponseToOrderInfo does not create it, because its list is typed to the base class.
     */
    public static class ItemsEntity extends MDBaseHolidayOrderItem implements Serializable
    {
        private static final long  serialVersionUID = 123456789L;
        private PhotoEditInfoEntity photo_edit_info;
        private TextEditInfoEntity text_edit_info;

        public TextEditInfoEntity getText_edit_info() {
            return text_edit_info;
        }

        public PhotoEditInfoEntity getPhoto_edit_info() {
            return photo_edit_info;
        }

        /**
         * Text edit settings of an item: font size, font color and the text.
         */
        public static class TextEditInfoEntity implements Serializable
        {
            private static final long serialVersionUID = 49954325L;
            private int font_size;
            private String font_color;
            private String txt;

            public void setFont_size(int font_size) {
                this.font_size = font_size;
            }

            public void setFont_color(String font_color) {
                this.font_color = font_color;
            }

            public void setTxt(String txt) {
                this.txt = txt;
            }

            public int getFont_size() {
                return font_size;
            }

            public String getFont_color() {
                return font_color;
            }

            public String getTxt() {
                return txt;
            }
        }


        /**
         * Photo edit details of an item: file name with width and height.
         */
        public static class PhotoEditInfoEntity implements Serializable
        {
            private static final long serialVersionUID = 123L;
            private String fileName;
            private int photo_w;
            private int photo_h;

            public void setFileName(String fileName) {
                this.fileName = fileName;
            }

            public void setPhoto_w(int photo_w) {
                this.photo_w = photo_w;
            }

            public void setPhoto_h(int photo_h) {
                this.photo_h = photo_h;
            }

            public String getFileName() {
                return fileName;
            }

            public int getPhoto_w() {
                return photo_w;
            }

            public int getPhoto_h() {
                return photo_h;
            }
        }
    }
}
