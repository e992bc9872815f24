/*
 * Lists the product kinds the upsell screens handle, each tied to a fixed lowercase-style string
 * key returned by getValue. Callers switch on the constants directly, as
 * MDBasePCUActivity.postChoice does. They use the string where a text key is needed. ALL is a
 * constant like the others and carries its own key "all".
 */
package com.zalrolix.screens.mydeals.upsell;

public enum ProductType {
    NORMAL_PRINT("print"), FRAME("frame"), EASEL("easel"), GIFTBOX("giftbox"), HOLIDAY_CARD("holiday_card"), CANVAS_SHIP("canvas_ship"), PHOTOBOOK("photobook"),
    PHOTOBOOK_GIF("photobook_gif"), TSHIRT("tshirt"), PILLOW("pillow"), PILLOW_OLD("pillow_old"), PLATE("plate"), WALLFRAME("wallframe"),
    POSTER("poster"), TOTE("tote"), WALLET("wallet"), MUG("mug"), ACRYLIC("acrylic"), ORNAMENT("ornament"), JOURNAL("journal"),
    GROCERY("grocery"), PUZZLE("puzzle"), MAGNET("magnet"), BLANKET("blanket"), MASK("mask"), POPSOCKET("popsocket"), WOODENHEART("woodenheart"),
    PHOTOBUNDLE("photobundle"), DYNAMIC("dynamic"), PCA("pca"), PHOTOTILE("PhotoTile"), PHOTOTILES_GIF("phototiles_gif"), COMBO_PB_PT_PCA("combo_pb_pt_pca"),
    INK("ink"), TILE("tile"), FC("fc"), GIFT("gift"), GIFT_VIDEO("gift_video"), GIFT_GIF("gift_gif"), STAMP("stamp"), ALL("all");


    /**
     * Set once per constant from the constructor argument; it holds the string key, not a color.
     */
    private String colorLayout;

    ProductType(String layout) {
        this.colorLayout = layout;
    }

    /**
     * Returns the key exactly as declared, so case matters: PHOTOTILE yields "PhotoTile", while
     * every other constant is lowercase.
     */
    public String getValue() {
        return colorLayout;
    }

}
