/*
 * Holds one promotional activity's settings as read from JSON, with each field bound to its key
 * through Gson's SerializedName, and extends AbTestResult so it also carries the inherited
 * experiment data. Most accessors return fields as stored, but several derive their result. The
 * activity name falls back to the experiment name, the holiday and status strings become enum
 * constants, and the home banner URL gets a device-specific suffix. The isMcActivityApi flag is
 * not read from JSON; once set, it points the deluxe canvas and deluxe burst getters at the plain
 * has_free and burst_end_time values.
 */
package com.zalrolix.screens.mydeals.upsell.mc;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.account.abtest.AbTestResult;

public class McActivityModel extends AbTestResult {
    /**
     * Values getHolidayName can return; each constant other than unknown is matched
     * case-insensitively against the holiday_name string.
     */
    public enum HolidayNameEnum {
        unknown,
        holiday,
        new_year,
        black_friday,
        cyber_monday,
        cyber_week
    }
    /**
     * Values getStatus can return; claim and redeem come from a case-insensitive match on the
     * status string, and anything else gives unknown.
     */
    public enum StatusEnum {
        unknown,
        claim,
        redeem
    }

    @SerializedName("activity_name")
    private String activityName = null;

    @SerializedName("left_drawer_title")
    private String leftDrawerTitle = null;

    @SerializedName("has_free")
    private boolean hasFree = false;

    @SerializedName("deeplink_url")
    private String deepLinkUrl = null;

    /**
     * Initialised to an empty string, unlike the other string fields, which start as null.
     */
    @SerializedName("experiment_id")
    private String experimentId = "";

    @SerializedName("banner_type")
    private String bannerType;

    @SerializedName("burst_type")
    private String burstType;

    /**
     * Returned by getBurstEndTime, and also by getDeluxeBurstEndTime while isMcActivityApi is
     * true.
     */
    @SerializedName("burst_end_time")
    private long burstEndTime;

    @SerializedName("deluxe_burst_end_time")
    private long deluxeBurstEndTime;

    @SerializedName("external_url")
    private String externalUrl = null;

    @SerializedName("shipping_method")
    private String shippingMethod = null;

    @SerializedName("holiday_name")
    private String holidayName = null;

    @SerializedName("status")
    private String status = null;

    /**
     * Raw URL template from home_graphic; getHomeBannerUrl overwrites this field the first time it
     * finds the "%@" placeholder.
     */
    @SerializedName("home_graphic")
    private String homeBannerUrl = null;

    @SerializedName("has_free_deluxe_canvas")
    private boolean hasFreeDeluxeCanvas = false;

    @SerializedName("animation_burst")
    private String animationBurst = null;

    @SerializedName("animation_second_banner")
    private String animationSecondBanner = null;

    /**
     * These two fields have no JSON key, and their Expose flags keep them out of Gson only when
     * the Gson instance is built to honour Expose; within this class they change only through
     * their setters.
     */
    @Expose(serialize = false, deserialize = false)
    private String jsonString;

    /**
     * False by default, so the deluxe getters read their own fields until setMcActivityApi(true)
     * is called.
     */
    @Expose(serialize = false, deserialize = false)
    private boolean isMcActivityApi = false;

    @SerializedName("open_by_push")
    private boolean openByPush;

    @SerializedName("source")
    private String source;

    @SerializedName("is_birthday")
    private boolean isBirthday;

    /**
     * Falls back to the inherited experiment name when activity_name is null or empty, so ""
     * behaves like a missing value.
     */
    public String getActivityName() {
        if (TextUtils.isEmpty(activityName)) {
            return getExperimentName();
        }
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public boolean isHasFree() {
        return hasFree;
    }

    public void setHasFree(boolean hasFree) {
        this.hasFree = hasFree;
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    public String getLeftDrawerTitle() {
        return leftDrawerTitle;
    }

    public void setLeftDrawerTitle(String leftDrawerTitle) {
        this.leftDrawerTitle = leftDrawerTitle;
    }

    public void setDeepLinkUrl(String deepLinkUrl) {
        this.deepLinkUrl = deepLinkUrl;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public void setExperimentId(String experimentId) {
        this.experimentId = experimentId;
    }

    public String getBannerType() {
        return bannerType;
    }

    public void setBannerType(String bannerType) {
        this.bannerType = bannerType;
    }

    public String getBurstType() {
        return burstType;
    }

    public void setBurstType(String burstType) {
        this.burstType = burstType;
    }

    public long getBurstEndTime() {
        return burstEndTime;
    }

    public void setBurstEndTime(long burstEndTime) {
        this.burstEndTime = burstEndTime;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    public void setShippingMethod(String shippingMethod) {
        this.shippingMethod = shippingMethod;
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    /**
     * With isMcActivityApi true the result is hasFree, so has_free true and has_free_deluxe_canvas
     * false gives true.
     */
    public boolean isHasFreeDeluxeCanvas() {
        if (isMcActivityApi) {
            return hasFree;
        }
        return hasFreeDeluxeCanvas;
    }

    public void setHasFreeDeluxeCanvas(boolean hasFreeDeluxeCanvas) {
        this.hasFreeDeluxeCanvas = hasFreeDeluxeCanvas;
    }

    public String getAnimationBurst() {
        return animationBurst;
    }

    public void setAnimationBurst(String animationBurst) {
        this.animationBurst = animationBurst;
    }

    public String getAnimationSecondBanner() {
        return animationSecondBanner;
    }

    public void setAnimationSecondBanner(String animationSecondBanner) {
        this.animationSecondBanner = animationSecondBanner;
    }

    /**
     * With isMcActivityApi true, any deluxe_burst_end_time sent alongside is ignored in favour of
     * burstEndTime.
     */
    public long getDeluxeBurstEndTime() {
        if (isMcActivityApi) {
            return burstEndTime;
        }
        return deluxeBurstEndTime;
    }

    public void setDeluxeBurstEndTime(long deluxeBurstEndTime) {
        this.deluxeBurstEndTime = deluxeBurstEndTime;
    }

    /**
     * Matches without regard to case, so "Black_Friday" gives black_friday, while null, empty or
     * unmatched text such as "christmas" gives unknown, never null.
     */
    public HolidayNameEnum getHolidayName() {
        if (!TextUtils.isEmpty(holidayName)) {
            if (holidayName.equalsIgnoreCase("holiday")) {
                return HolidayNameEnum.holiday;
            } else if (holidayName.equalsIgnoreCase("new_year")) {
                return HolidayNameEnum.new_year;
            } else if (holidayName.equalsIgnoreCase("black_friday")) {
                return HolidayNameEnum.black_friday;
            } else if (holidayName.equalsIgnoreCase("cyber_monday")) {
                return HolidayNameEnum.cyber_monday;
            } else if (holidayName.equalsIgnoreCase("cyber_week")) {
                return HolidayNameEnum.cyber_week;
            }
        }
        return HolidayNameEnum.unknown;
    }

    /**
     * Uses the same matching as getHolidayName: "REDEEM" gives redeem, while null, "" or "expired"
     * give unknown.
     */
    public StatusEnum getStatus() {
        if (!TextUtils.isEmpty(status)) {
            if (status.equalsIgnoreCase("claim")) {
                return StatusEnum.claim;
            } else if (status.equalsIgnoreCase("redeem")) {
                return StatusEnum.redeem;
            }
        }
        return StatusEnum.unknown;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setHolidayName(String holidayName) {
        this.holidayName = holidayName;
    }

    /**
     * Replaces every "%@" with a suffix chosen by screen type: PAD_3x4 gets "_android_pad",
     * PHONE_1x2 gets "_android_aspect_ratio_2", and any other type gets "_android_normal". For
     * example, "hero%@.png" on a PHONE_1x2 device becomes "hero_android_aspect_ratio_2.png".
     */
    public String getHomeBannerUrl() {
        if (!TextUtils.isEmpty(homeBannerUrl)) {
            if (homeBannerUrl.contains("%@")) {
                String replaceSymbol;
                CommonUtils.ScreenType screenType = CommonUtils.checkDeviceType(AppConfig.getApplication());
                if (screenType == CommonUtils.ScreenType.PAD_3x4) {
                    replaceSymbol = "_android_pad";
                } else if (screenType == CommonUtils.ScreenType.PHONE_1x2) {
                    replaceSymbol = "_android_aspect_ratio_2";
                } else {
                    replaceSymbol = "_android_normal";
                }
                // The result is stored back into the field, so later calls find no placeholder and
                // keep the first suffix; setHomeBannerUrl with a new template starts over.
                homeBannerUrl = homeBannerUrl.replace("%@", replaceSymbol);
            }
        }
        return homeBannerUrl;
    }

    public void setHomeBannerUrl(String homeBannerUrl) {
        this.homeBannerUrl = homeBannerUrl;
    }

    public boolean isMcActivityApi() {
        return isMcActivityApi;
    }

    public void setMcActivityApi(boolean mcActivityApi) {
        isMcActivityApi = mcActivityApi;
    }

    public boolean isOpenByPush() {
        return openByPush;
    }

    public void setOpenByPush(boolean openByPush) {
        this.openByPush = openByPush;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isBirthday() {
        return isBirthday;
    }

    public void setBirthday(boolean birthday) {
        isBirthday = birthday;
    }
}
