package com.quatarex.brickroll;

public final class R {
    public static final class attr {
        public static final int buttonBarButtonStyle=0x7f010001;
        public static final int buttonBarStyle=0x7f010000;
        public static final int riv_border_color=0x7f010004;
        public static final int riv_border_width=0x7f010003;
        public static final int riv_corner_radius=0x7f010002;
        public static final int riv_mutate_background=0x7f010005;
        public static final int riv_oval=0x7f010006;
        public static final int riv_tile_mode=0x7f010007;
        public static final int riv_tile_mode_x=0x7f010008;
        public static final int riv_tile_mode_y=0x7f010009;
    }
    public static final class color {
        public static final int ba_calltoactiontextcolor=0x7f070000;
        public static final int ba_darkBackground=0x7f070001;
        public static final int ba_gamedescription=0x7f070002;
        public static final int ba_gametitle=0x7f070003;
        public static final int ba_gametype=0x7f070004;
        public static final int ba_layout2textbackground=0x7f070005;
        public static final int ba_sponsoredcolor=0x7f070006;
        public static final int ba_sponsoredcolorlayout2=0x7f070007;
        public static final int black_overlay=0x7f070008;
    }
    public static final class dimen {
        public static final int ba_ad_unit_margin_bottom_land=0x7f050000;
        public static final int ba_ad_unit_margin_bottom_port=0x7f050001;
        public static final int ba_appTitle=0x7f050002;
        public static final int ba_appTitleLayout2=0x7f050003;
        public static final int ba_call_to_action_height_land=0x7f050004;
        public static final int ba_call_to_action_height_port=0x7f050005;
        public static final int ba_call_to_action_text_size=0x7f050006;
        public static final int ba_icon=0x7f050007;
        public static final int ba_icon_margin_port=0x7f050008;
        public static final int ba_layout1iconpaddingtop_land=0x7f050009;
        public static final int ba_layout2_margin_bottom_port=0x7f05000a;
        public static final int ba_layout2_padding_bottom_landscape=0x7f05000b;
        public static final int ba_layout2_padding_rating_landscape=0x7f05000c;
        public static final int ba_layout2_padding_top_landscape=0x7f05000d;
        public static final int ba_layout2_title_padding_top_landscape=0x7f05000e;
        public static final int ba_layout2webviewtextsize_port=0x7f05000f;
        public static final int ba_layout3_call_to_action_height=0x7f050010;
        public static final int ba_layout3_icon=0x7f050011;
        public static final int ba_layout3_padding_landscape_cta_bottom=0x7f050012;
        public static final int ba_layout3_padding_top_icon_land=0x7f050013;
        public static final int ba_view_pager_margin=0x7f050015;
        public static final int ba_view_pager_width=0x7f050014;
    }
    public static final class drawable {
        public static final int ba_adunit2layoutcorner=0x7f020000;
        public static final int ba_adunit2shadow=0x7f020001;
        public static final int ba_adunit2textbackground=0x7f020002;
        public static final int ba_adunit2whiteshadow=0x7f020003;
        public static final int ba_adunit3_background=0x7f020004;
        public static final int ba_adunit3calltoaction=0x7f020005;
        public static final int ba_adunit3calltoactiondrawable=0x7f020006;
        public static final int ba_adunit3calltoactiondrawable_pressed=0x7f020007;
        public static final int ba_calltoactiondrawable=0x7f020008;
        public static final int ba_calltoactiondrawable_pressed=0x7f020009;
        public static final int ba_close_black_shadow=0x7f02000a;
        public static final int ba_close_white=0x7f02000b;
        public static final int ba_close_white_shadow=0x7f02000c;
        public static final int ba_cta_shadow=0x7f02000d;
        public static final int ba_rounded_frame=0x7f02000e;
        public static final int ba_roundedcalltoaction=0x7f02000f;
        public static final int ba_sponsored_border=0x7f020010;
        public static final int ba_sponsored_border_layout2=0x7f020011;
        public static final int ba_sponsored_border_layout3=0x7f020012;
        public static final int ba_star_empty=0x7f020013;
        public static final int ba_star_full=0x7f020014;
        public static final int ba_star_glow_empty=0x7f020015;
        public static final int ba_star_glow_full=0x7f020016;
        public static final int ba_star_glow_half=0x7f020017;
        public static final int ba_star_half=0x7f020018;
        public static final int ic_launcher=0x7f020019;
    }
    public static final class id {
        public static final int ba_layout1appcategorytext=0x7f09000c;
        public static final int clamp=0x7f090000;
        public static final int layout1ScreenshotPager=0x7f090004;
        public static final int layout1appcategorytext=0x7f090006;
        public static final int layout1apptitletext=0x7f090007;
        public static final int layout1calltoactionbutton=0x7f09000a;
        public static final int layout1closeButton=0x7f090009;
        public static final int layout1container=0x7f090003;
        public static final int layout1icon=0x7f090005;
        public static final int layout1landleftlayout=0x7f09000b;
        public static final int layout1webviewcontainer=0x7f090008;
        public static final int layout2apptitletext=0x7f090010;
        public static final int layout2calltoactionbutton=0x7f090017;
        public static final int layout2closeButton=0x7f090018;
        public static final int layout2container=0x7f09000d;
        public static final int layout2creativeimageview=0x7f09000e;
        public static final int layout2icon=0x7f09000f;
        public static final int layout2star1=0x7f090011;
        public static final int layout2star2=0x7f090012;
        public static final int layout2star3=0x7f090013;
        public static final int layout2star4=0x7f090014;
        public static final int layout2star5=0x7f090015;
        public static final int layout2webviewcontainer=0x7f090016;
        public static final int layout3apptitletext=0x7f09001d;
        public static final int layout3calltoactionbutton=0x7f090023;
        public static final int layout3calltoactionbuttonframe=0x7f090028;
        public static final int layout3closeButton=0x7f090025;
        public static final int layout3container=0x7f090019;
        public static final int layout3creativelandscapebackground=0x7f090026;
        public static final int layout3creativeportraitbackground=0x7f09001a;
        public static final int layout3icon=0x7f09001c;
        public static final int layout3landrightlayout=0x7f090027;
        public static final int layout3sponsored=0x7f090024;
        public static final int layout3star1=0x7f09001e;
        public static final int layout3star2=0x7f09001f;
        public static final int layout3star3=0x7f090020;
        public static final int layout3star4=0x7f090021;
        public static final int layout3star5=0x7f090022;
        public static final int layout3webviewcontainer=0x7f09001b;
        public static final int mirror=0x7f090001;
        public static final int repeat=0x7f090002;
    }
    public static final class layout {
        public static final int ba_adunit1=0x7f030000;
        public static final int ba_adunit1_land=0x7f030001;
        public static final int ba_adunit2=0x7f030002;
        public static final int ba_adunit3=0x7f030003;
    }
    public static final class raw {
        public static final int ba_komika_font=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int ba_sponsored=0x7f080001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060003;
        public static final int ButtonBar=0x7f060004;
        public static final int ButtonBarButton=0x7f060005;
        public static final int FullscreenActionBarStyle=0x7f060001;
        public static final int FullscreenTheme=0x7f060002;
        public static final int com_batch_android_AdActivityTheme=0x7f060006;
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme={
            0x7f010000, 0x7f010001
        };
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle=1;
        public static final int ButtonBarContainerTheme_buttonBarStyle=0;
        public static final int[] ba_RoundedImageView={
            0x0101011d, 0x7f010002, 0x7f010003, 0x7f010004,
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008,
            0x7f010009
        };
        public static final int ba_RoundedImageView_android_scaleType=0;
        public static final int ba_RoundedImageView_riv_border_color=3;
        public static final int ba_RoundedImageView_riv_border_width=2;
        public static final int ba_RoundedImageView_riv_corner_radius=1;
        public static final int ba_RoundedImageView_riv_mutate_background=4;
        public static final int ba_RoundedImageView_riv_oval=5;
        public static final int ba_RoundedImageView_riv_tile_mode=6;
        public static final int ba_RoundedImageView_riv_tile_mode_x=7;
        public static final int ba_RoundedImageView_riv_tile_mode_y=8;
    }
}
