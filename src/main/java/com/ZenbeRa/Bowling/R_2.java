/*
 * Holds fixed integer resource ids, nested like R, that the adapters use as
 * R_2.drawable.games_controller and the like.
 */
package com.ZenbeRa.Bowling;

public final class R_2
{
    private R_2() {}

    /**
     * Each value must equal the id the build gives that resource; otherwise getDrawable loads a
     * different resource or throws Resources.NotFoundException.
     */
    public static final class drawable
    {
        private drawable() {}
        public static int games_achievements_green = 2131231029;
        public static int games_controller = 2131231030;
        public static int games_leaderboards_green = 2131231031;
        public static int games_savedgames_green = 2131231032;
        public static int games_savedgames_grey = 2131231033;
        public static int unity_static_splash = 2131231136;
    }

    public static final class string
    {
        private string() {}
        public static int app_name = 2131951650;
    }

    public static final class mipmap
    {
        private mipmap() {}
        public static int app_icon = 2131755008;
        public static int app_icon_round = 2131755009;
        public static int ic_launcher_background = 2131755010;
        public static int ic_launcher_foreground = 2131755011;
    }
}
