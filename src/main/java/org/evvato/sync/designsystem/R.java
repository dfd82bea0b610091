package org.evvato.sync.designsystem;

/**
 * Font and drawable resource ids for the DesignSystem module.
 */
public final class R {
    private R() {}

    public static final class font {
        // Roboto
        public static int roboto_light = 2131296262;
        public static int roboto_regular = 2131296264;
        public static int roboto_medium = 2131296263;
        public static int roboto_bold = 2131296261;
        public static int roboto_black = 2131296260;

        // JetBrains Mono
        public static int jetbrains_mono_regular = 2131296258;
        public static int jetbrains_mono_medium = 2131296257;
        public static int jetbrains_mono_semibold = 2131296259;
        public static int jetbrains_mono_bold = 2131296256;

        private font() {}
    }

    public static final class drawable {
        public static int wallpaper_light = 2131230838;
        public static int wallpaper_dark = 2131230837;

        private drawable() {}
    }
}
