package com.alnoro.wrenda.commonlibrary.model;

public enum ServerKind {


    STAGE, PRE, LIVE, CUSTOM;

    /**
     * Matching is exact and case-sensitive, so null, "live" or any unknown text falls back to
     * CUSTOM.
     */
    public static ServerKind getServerKind(String from) {
        if (STAGE.name().equals(from)) {
            return STAGE;
        } else if (PRE.name().equals(from)) {
            return PRE;
        } else if (LIVE.name().equals(from)) {
            return LIVE;
        } else if (CUSTOM.name().equals(from)) {
            return CUSTOM;
        } else {
            return CUSTOM;
        }
    }


}
