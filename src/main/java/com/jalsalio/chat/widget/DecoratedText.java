/*
 * Declares the contract for widgets that take one of the bundled fonts, and the enum that maps
 * each font to its asset file.
 */
package com.jalsalio.chat.widget;

/**
 * Text widget that shows its text decorated from markdown.
 */
public interface DecoratedText {

    /*************** PUBLIC ****************/

    void setCitrixTypeface(CitrixTypeface citrixTypeface);

    /**
     * Font files bundled in the assets.
     */
    public static enum CitrixTypeface {
        /**
         * Order matters: DecoratedEditText picks a constant by ordinal from an integer attribute
         * and falls back to index 5, so reordering constants changes fonts.
         */
        SANS_BOLD("citrix_sans_bold.ttf"),
        SANS_BOLD_ITALIC("citrix_sans_bold_italic.ttf"),
        SANS_ITALIC("citrix_sans_italic.ttf"),
        SANS_LIGHT("citrix_sans_light.ttf"),
        SANS_LIGHT_ITALIC("citrix_sans_light_italic.ttf"),
        SANS_REGULAR("citrix_sans_regular.ttf"),
        SANS_SEMI_BOLD("citrix_sans_semi_bold.ttf"),
        SANS_SEMI_BOLD_ITALIC("citrix_sans_semi_bold_italic.ttf");

        private final String asset;

        CitrixTypeface(final String asset) {
            this.asset = asset;
        }

        public String getAssetName() {
            return asset;
        }
    }

}
