package com.apps.guanxi3.spector;

public final class R {
    public static final class anim {
        public static final int alpha=0x7f040000;
    }
    public static final class array {
        public static final int locations=0x7f080000;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f070000;
        public static final int ga_reportUncaughtExceptions=0x7f070001;
    }
    public static final class drawable {
        public static final int angry=0x7f020000;
        public static final int balloon_disclosure=0x7f020001;
        public static final int balloon_overlay_bg_selector=0x7f020002;
        public static final int balloon_overlay_close=0x7f020003;
        public static final int balloon_overlay_focused=0x7f020004;
        public static final int balloon_overlay_unfocused=0x7f020005;
        public static final int bottompart=0x7f020006;
        public static final int buttonback=0x7f020007;
        public static final int close=0x7f020008;
        public static final int glow=0x7f020009;
        public static final int help=0x7f02000a;
        public static final int ic_action_search=0x7f02000b;
        public static final int ic_launcher=0x7f02000c;
        public static final int icon512=0x7f02000d;
        public static final int plainclothed=0x7f02000e;
        public static final int refresh=0x7f02000f;
        public static final int toppart=0x7f020010;
        public static final int uniformed=0x7f020011;
    }
    public static final class id {
        public static final int angry_image=0x7f05001d;
        public static final int angry_layout=0x7f05001c;
        public static final int angry_text=0x7f05001e;
        public static final int background_image=0x7f05000f;
        public static final int balloon_close=0x7f050001;
        public static final int balloon_disclosure=0x7f050005;
        public static final int balloon_inner_layout=0x7f050000;
        public static final int balloon_item_snippet=0x7f050004;
        public static final int balloon_item_title=0x7f050003;
        public static final int balloon_main_layout=0x7f050002;
        public static final int balloon_main_layout1=0x7f050006;
        public static final int bottom_layout=0x7f050008;
        public static final int buttons_layout=0x7f050013;
        public static final int close_layout=0x7f05000b;
        public static final int location_spinner=0x7f050010;
        public static final int map_view=0x7f050007;
        public static final int placer_comment=0x7f050011;
        public static final int placer_layout=0x7f05000a;
        public static final int plain_image=0x7f05001a;
        public static final int plain_layout=0x7f050018;
        public static final int plain_text=0x7f05001b;
        public static final int question=0x7f05000c;
        public static final int refresh_button=0x7f050014;
        public static final int row_one=0x7f05000d;
        public static final int submit_button=0x7f050012;
        public static final int tag_text=0x7f050019;
        public static final int top_background=0x7f050009;
        public static final int train_selection=0x7f05000e;
        public static final int uniform_image=0x7f050016;
        public static final int uniform_text=0x7f050017;
        public static final int uniformed_layout=0x7f050015;
        public static final int menu_settings=0x7f05001f;
    }
    public static final class layout {
        public static final int balloon_overlay=0x7f030000;
        public static final int balloon_overlay_bubble=0x7f030001;
        public static final int main_layout=0x7f030002;
        public static final int map_view=0x7f030003;
    }
    public static final class menu {
        public static final int main_layout=0x7f0a0000;
    }
    public static final class string {
        public static final int angry_tag=0x7f060007;
        public static final int app_name=0x7f060001;
        public static final int cancel=0x7f06001b;
        public static final int cd_bottombackground=0x7f06000f;
        public static final int cd_button_background=0x7f06000d;
        public static final int cd_close=0x7f06000c;
        public static final int cd_refresh=0x7f060010;
        public static final int cd_topbackground=0x7f06000e;
        public static final int clothed_tag=0x7f060006;
        public static final int comments_prompt=0x7f060009;
        public static final int ga_trackingId=0x7f060000;
        public static final int gps_error_msg=0x7f060018;
        public static final int gps_error_title=0x7f060017;
        public static final int gps_settings=0x7f060019;
        public static final int just_now=0x7f06001d;
        public static final int location_error=0x7f06001a;
        public static final int location_prompt=0x7f060004;
        public static final int menu_settings=0x7f060002;
        public static final int minutes_ago=0x7f06001c;
        public static final int submit_button=0x7f06000a;
        public static final int tag_string=0x7f060008;
        public static final int title_activity_spector=0x7f060003;
        public static final int type_bus=0x7f060011;
        public static final int type_busStop=0x7f060012;
        public static final int type_train=0x7f060013;
        public static final int type_trainStation=0x7f060014;
        public static final int type_tram=0x7f060015;
        public static final int type_tramStop=0x7f060016;
        public static final int uniformed_tag=0x7f060005;
        public static final int where_are_you=0x7f06000b;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000;
    }
}
