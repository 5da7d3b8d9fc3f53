package com.solvalix;

public final class R {
    private R() {}
    public static final class color {
        public static int background_progress_color=0x7f060021;
        public static int background_video_color=0x7f060022;
        public static int black=0x7f060023;
        public static int black_translucent=0x7f060024;
        public static int colorAccent=0x7f060035;
        public static int colorPrimary=0x7f060036;
        public static int colorPrimaryDark=0x7f060037;
        public static int line_button=0x7f060080;
        public static int line_color=0x7f060081;
        public static int progress_color=0x7f0603c7;
        public static int red=0x7f0603c8;
        public static int shadow_color=0x7f0603cf;
        public static int top_bottom=0x7f0603d9;
        public static int trim_color=0x7f0603da;
        public static int white=0x7f0603dd;
        private color() {}
    }
    public static final class drawable {
        public static int airpodsmax=0x7f080077;
        public static int arrow_trianglehead_left_and_right_righttriangle_left_righttriangle_right=0x7f080078;
        public static int arrow_uturn_backward=0x7f080079;
        public static int arrow_uturn_forward=0x7f08007a;
        public static int chevron_compact_left=0x7f080146;
        public static int chevron_compact_right=0x7f080147;
        public static int chevron_right_with_bg=0x7f080148;
        public static int crop=0x7f08015e;
        public static int exclamationmark_triangle_fill=0x7f080164;
        public static int pause_fill=0x7f080279;
        public static int play_fill=0x7f08027c;
        public static int rotate_left=0x7f080281;
        public static int rounded_progress_indicator=0x7f080282;
        public static int rounded_yellow_left_background=0x7f080283;
        public static int rounded_yellow_right_background=0x7f080284;
        public static int speaker_slash_fill=0x7f08028b;
        public static int speaker_wave_2_fill=0x7f08028c;
        public static int thumb_container_bg=0x7f08028f;
        public static int yellow_border=0x7f080292;
        private drawable() {}
    }
    public static final class id {
        public static int audioBannerView=0x7f0a006d;
        public static int cancelBtn=0x7f0a008a;
        public static int cropBtn=0x7f0a00af;
        public static int currentTime=0x7f0a00b3;
        public static int endTime=0x7f0a00e2;
        public static int failToLoadBtn=0x7f0a0121;
        public static int flipBtn=0x7f0a0132;
        public static int headerText=0x7f0a0143;
        public static int headerView=0x7f0a0144;
        public static int icon_video_play=0x7f0a0157;
        public static int layout=0x7f0a016d;
        public static int leadingChevron=0x7f0a016e;
        public static int leadingHandle=0x7f0a016f;
        public static int leadingOverlay=0x7f0a0170;
        public static int loadingIndicator=0x7f0a017a;
        public static int muteBtn=0x7f0a01bc;
        public static int progressIndicator=0x7f0a01fe;
        public static int redoBtn=0x7f0a0208;
        public static int rotateBtn=0x7f0a021a;
        public static int saveBtn=0x7f0a021e;
        public static int speedBtn=0x7f0a0247;
        public static int startTime=0x7f0a0256;
        public static int thumbnailContainer=0x7f0a0287;
        public static int timingStackView=0x7f0a0289;
        public static int trailingChevron=0x7f0a0293;
        public static int trailingHandle=0x7f0a0294;
        public static int trailingOverlay=0x7f0a0295;
        public static int transformRow=0x7f0a0297;
        public static int trimmerContainer=0x7f0a02a4;
        public static int trimmerContainerBg=0x7f0a02a5;
        public static int trimmerContainerWrapper=0x7f0a02a6;
        public static int trimmerView=0x7f0a02a7;
        public static int undoBtn=0x7f0a02a9;
        public static int videoContainer=0x7f0a02b0;
        public static int video_loader=0x7f0a02b2;
        private id() {}
    }
    public static final class layout {
        public static int video_trimmer_view=0x7f0d0096;
        private layout() {}
    }
    public static final class string {
        public static int app_name=0x7f13001f;
        public static int cancel=0x7f13002d;
        public static int compressed_done=0x7f13006c;
        public static int compressing=0x7f13006d;
        public static int open_permission=0x7f130194;
        public static int recording=0x7f1301a3;
        public static int save=0x7f1301a5;
        public static int trim_color=0x7f1301c4;
        public static int trimmed_done=0x7f1301c5;
        public static int video_record_des=0x7f1301c6;
        private string() {}
    }
    public static final class xml {
        public static int video_trim_file_paths=0x7f160009;
        private xml() {}
    }
}
