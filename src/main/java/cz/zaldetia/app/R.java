package cz.zaldetia.app;

public final class R {
        private R() {}
        public static final class color {
                public static int ic_launcher_background=2131034179;
                public static int widget_accent=2131034216;
                public static int widget_bg=2131034217;
                public static int widget_faint=2131034218;
                public static int widget_ink=2131034219;
                public static int widget_sub=2131034220;
                private color() {}
        }
        public static final class drawable {
                public static int ic_launcher_background=2131165301;
                public static int ic_launcher_foreground=2131165302;
                public static int ic_stat_zaldetia=2131165303;
                public static int splash=2131165319;
                public static int widget_bar=2131165323;
                public static int widget_bg=2131165324;
                public static int widget_block=2131165325;
                public static int widget_dot=2131165326;
                public static int widget_preview_agenda=2131165327;
                public static int widget_preview_month=2131165328;
                public static int widget_preview_reminders=2131165329;
                public static int widget_preview_timeline=2131165330;
                public static int widget_tick=2131165331;
                public static int widget_today=2131165332;
                private drawable() {}
        }
        public static final class id {
                public static int month_day=2131230837;
                public static int month_e1=2131230838;
                public static int month_e1_dot=2131230839;
                public static int month_e1_time=2131230840;
                public static int month_e1_title=2131230841;
                public static int month_e2=2131230842;
                public static int month_e2_dot=2131230843;
                public static int month_e2_time=2131230844;
                public static int month_e2_title=2131230845;
                public static int month_e3=2131230846;
                public static int month_e3_dot=2131230847;
                public static int month_e3_time=2131230848;
                public static int month_e3_title=2131230849;
                public static int month_empty=2131230850;
                public static int month_grid=2131230851;
                public static int month_more=2131230852;
                public static int month_root=2131230853;
                public static int month_weekday=2131230854;
                public static int row_bar=2131230872;
                public static int row_day=2131230873;
                public static int row_main=2131230874;
                public static int row_sub=2131230875;
                public static int row_tick=2131230876;
                public static int row_title=2131230877;
                public static int timeline_img=2131230930;
                public static int timeline_root=2131230931;
                public static int widget_empty=2131230949;
                public static int widget_list=2131230950;
                public static int widget_root=2131230951;
                public static int widget_title=2131230952;
                private id() {}
        }
        public static final class layout {
                public static int activity_main=2131427356;
                public static int widget_list=2131427373;
                public static int widget_month=2131427374;
                public static int widget_preview_agenda=2131427375;
                public static int widget_preview_month=2131427376;
                public static int widget_preview_reminders=2131427377;
                public static int widget_preview_timeline=2131427378;
                public static int widget_row_day=2131427379;
                public static int widget_row_event=2131427380;
                public static int widget_row_reminder=2131427381;
                public static int widget_timeline=2131427382;
                private layout() {}
        }
        public static final class mipmap {
                public static int ic_launcher=2131492864;
                public static int ic_launcher_background=2131492865;
                public static int ic_launcher_foreground=2131492866;
                public static int ic_launcher_round=2131492867;
                private mipmap() {}
        }
        public static final class raw {
                public static int akord=2131558400;
                public static int cinknuti=2131558401;
                public static int kapka=2131558403;
                public static int marimba=2131558404;
                public static int zaldetia=2131558405;
                public static int trojzvuk=2131558406;
                public static int zvonek=2131558407;
                private raw() {}
        }
        public static final class string {
                public static int app_name=2131623964;
                public static int custom_url_scheme=2131623990;
                public static int package_name=2131623993;
                public static int preview_agenda_title=2131623994;
                public static int preview_allday=2131623995;
                public static int preview_e1=2131623996;
                public static int preview_e2=2131623997;
                public static int preview_e3=2131623998;
                public static int preview_month=2131623999;
                public static int preview_r1=2131624000;
                public static int preview_r1_sub=2131624001;
                public static int preview_r2=2131624002;
                public static int preview_r2_sub=2131624003;
                public static int preview_r3=2131624004;
                public static int preview_r3_sub=2131624005;
                public static int preview_reminders_title=2131624006;
                public static int preview_today=2131624007;
                public static int preview_tomorrow=2131624008;
                public static int preview_weekday=2131624009;
                public static int preview_weekday_short=2131624010;
                public static int shortcut_reminders=2131624012;
                public static int shortcut_today=2131624013;
                public static int title_activity_main=2131624015;
                public static int widget_agenda_description=2131624016;
                public static int widget_agenda_label=2131624017;
                public static int widget_month_description=2131624018;
                public static int widget_month_label=2131624019;
                public static int widget_reminders_description=2131624020;
                public static int widget_reminders_label=2131624021;
                public static int widget_timeline_description=2131624022;
                public static int widget_timeline_label=2131624023;
                private string() {}
        }
        public static final class style {
                public static int AppTheme=2131689477;
                public static int AppTheme_NoActionBar=2131689478;
                public static int AppTheme_NoActionBarLaunch=2131689479;
                private style() {}
        }
        public static final class xml {
                public static int backup_rules=2131820544;
                public static int config=2131820545;
                public static int data_extraction_rules=2131820546;
                public static int file_paths=2131820547;
                public static int shortcuts=2131820549;
                public static int widget_agenda_info=2131820550;
                public static int widget_month_info=2131820551;
                public static int widget_reminders_info=2131820552;
                public static int widget_timeline_info=2131820553;
                private xml() {}
        }
}
