/*
 * Holds the app type and a set of per-app service identifiers, filled in through the nested
 * builder and copied into final fields when build() runs. A caller creates AppConfigBuilder,
 * chains the setters it needs, then calls build(); any setter not called leaves its field null.
 * Once built, the object cannot change. LibManager reads it at startup, and isSAApp groups four
 * app types into the branch that picks its image-loader decoder, downloader and V2 picker mode.
 */
package com.zalrolix.fplib;

public final class AppConfig {

    /**
     * The chosen value steers LibManager's setup: isSAApp decides the decoder, downloader and V2
     * mode, and GIFTS alone adds a 240x240 memory-cache limit.
     */
    public enum AppType {UNKNOWN, FREEPRINTS, PHOTOBOOKS, PHOTOTILES, EASYTILES, GIFTS, FCUK, INK, POSTGRAM, VERIZOZN}


    /**
     * May be null when setAppType was never called; isSAApp then returns false and getAppType() ==
     * GIFTS checks simply fail, so a null type behaves like any type outside the four.
     */
    private final AppType appType;
    private final String facebookId;
    private final String dropboxId;
    private final String googleId;
    /**
     * Passed together with googleId and googleRedirectUrl to GoogleAPIProvider.init during
     * LibManager startup, so all three must be set before LibManager.init runs.
     */
    private final String googleSecret;
    private final String googleRedirectUrl;
    private final String instagramId;
    private final String instagramSecret;
    private final String instagramUrl;
    private final String onedriveId;
    private final String snapfishId;
    private final String snapfishIdStage;
    private final String snapfishUrl;
    private final String extraStringN;
    private final String extraStringO;
    private final String extraStringP;

    /**
     * Copies each builder field by reference. Builder setters reassign their own fields and
     * strings are immutable, so reusing the builder for another build() leaves this instance
     * unchanged.
     */
    public AppConfig(AppConfigBuilder builder){
        appType = builder.appType;
        facebookId = builder.facebookId;
        dropboxId = builder.dropboxId;
        googleId = builder.googleId;
        googleSecret = builder.googleSecret;
        googleRedirectUrl = builder.googleRedirectUrl;
        instagramId = builder.instagramId;
        instagramSecret = builder.instagramSecret;
        instagramUrl = builder.instagramUrl;
        onedriveId = builder.onedriveId;
        snapfishId = builder.snapfishId;
        snapfishIdStage = builder.snapfishIdStage;
        snapfishUrl = builder.snapfishUrl;
        extraStringN = builder.extraStringN;
        extraStringO = builder.extraStringO;
        extraStringP = builder.extraStringP;
    }

    public AppType getAppType() {
        return appType;
    }

    /**
     * True for exactly GIFTS, FCUK, INK and POSTGRAM; every other value, including UNKNOWN and
     * null, gives false. For example, PHOTOBOOKS gives false, so LibManager uses BaseImageDecoder
     * and PurpleRainImageDownloader and turns V2 mode off.
     */
    public boolean isSAApp() {
        return appType == AppType.GIFTS || appType == AppType.FCUK || appType == AppType.INK || appType == AppType.POSTGRAM;
    }

    public String getDropboxID() {
        return dropboxId;
    }

    public String getGoogleID() {
        return googleId;
    }

    public String getGoogleSecret() {
        return googleSecret;
    }

    public String getGoogleRedirectUrl() {
        return googleRedirectUrl;
    }

    public String getInstagramID() {
        return instagramId;
    }

    public String getInstagramSecret() {
        return instagramSecret;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    public String getOnedriveID() {
        return onedriveId;
    }

    public String getSnapfishID() {
        return snapfishId;
    }

    public String getSnapfishIDStage() {
        return snapfishIdStage;
    }

    public String getSnapfishUrl() {
        return snapfishUrl;
    }


    /**
     * Mutable collector. Each setter returns the same builder so calls can be chained, and calling
     * a setter again overwrites the earlier value.
     */
    public static class AppConfigBuilder {
        private AppType appType;
        private String facebookId;
        private String dropboxId;
        private String googleId;
        private String googleSecret;
        private String googleRedirectUrl;
        private String instagramId;
        private String instagramSecret;
        private String instagramUrl;
        private String onedriveId;
        private String snapfishId;
        private String snapfishIdStage;
        private String snapfishUrl;
        private String extraStringN;
        private String extraStringO;
        private String extraStringP;

        public AppConfigBuilder () {

        }

        public AppConfigBuilder setAppType(AppType appType) {
            this.appType = appType;
            return this;
        }

        public AppConfigBuilder setFacebookID(String facebookId) {
            this.facebookId = facebookId;
            return this;
        }

        public AppConfigBuilder setDropboxID(String dropboxId) {
            this.dropboxId = dropboxId;
            return this;
        }

        public AppConfigBuilder setGoogleID(String googleId) {
            this.googleId = googleId;
            return this;
        }

        public AppConfigBuilder setGoogleSecret(String googleSecret) {
            this.googleSecret = googleSecret;
            return this;
        }

        public AppConfigBuilder setGoogleRedirectUrl(String googleRedirectUrl) {
            this.googleRedirectUrl = googleRedirectUrl;
            return this;
        }

        public AppConfigBuilder setInstagramID(String instagramId) {
            this.instagramId = instagramId;
            return this;
        }

        public AppConfigBuilder setInstagramSecret(String instagramSecret) {
            this.instagramSecret = instagramSecret;
            return this;
        }

        public AppConfigBuilder setInstagramUrl(String instagramUrl) {
            this.instagramUrl = instagramUrl;
            return this;
        }

        public AppConfigBuilder setOnedriveID(String onedriveId) {
            this.onedriveId = onedriveId;
            return this;
        }

        public AppConfigBuilder setSnapfishID(String snapfishId) {
            this.snapfishId = snapfishId;
            return this;
        }

        public AppConfigBuilder setSnapfishIDStage(String snapfishIdStage) {
            this.snapfishIdStage = snapfishIdStage;
            return this;
        }

        public AppConfigBuilder setSnapfishUrl(String snapfishUrl) {
            this.snapfishUrl = snapfishUrl;
            return this;
        }

        /**
         * No validation happens here: missing identifiers stay null. Each call makes a new
         * AppConfig from the builder's current values, so build() can be called more than once.
         */
        public AppConfig build() {
        return new AppConfig(this);

        }
    }
}
