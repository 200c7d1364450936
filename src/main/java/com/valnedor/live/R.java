package com.valnedor.live;

public final class R {
	private R() {}

	public static final class color {
		public static int bg = 0x7f050021;
		public static int channel_programme_text = 0x7f05002b;
		public static int focus = 0x7f050032;
		public static int text_primary = 0x7f05005a;
		public static int text_secondary = 0x7f05005b;
		private color() {}
	}

	public static final class drawable {
		public static int app_banner = 0x7f07004f;
		public static int channel_item_bg = 0x7f070058;
		public static int overlay_body_bg = 0x7f070065;
		public static int overlay_title_bg = 0x7f070066;
		private drawable() {}
	}

	public static final class id {
		public static int channel_list = 0x7f080069;
		public static int channel_name = 0x7f08006a;
		public static int channel_next_programme = 0x7f08006b;
		public static int channel_overlay = 0x7f08006c;
		public static int channel_picker = 0x7f08006d;
		public static int channel_programme = 0x7f08006e;
		public static int epg_panel = 0x7f08009b;
		public static int epg_text = 0x7f08009c;
		public static int overlay_body = 0x7f0800de;
		public static int overlay_next = 0x7f0800df;
		public static int overlay_now = 0x7f0800e0;
		public static int overlay_title = 0x7f0800e1;
		public static int radio_icon = 0x7f0800f0;
		public static int radio_name = 0x7f0800f1;
		public static int radio_overlay = 0x7f0800f2;
		public static int status = 0x7f080126;
		public static int sys_surface = 0x7f080130;
		public static int video_layout = 0x7f080154;
		private id() {}
	}

	public static final class layout {
		public static int activity_main = 0x7f0b001c;
		public static int activity_player = 0x7f0b001d;
		public static int item_channel = 0x7f0b001f;
		private layout() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0d0000;
		private mipmap() {}
	}

	public static final class string {
		public static int action_cancel = 0x7f0e001b;
		public static int action_ok = 0x7f0e001c;
		public static int add_source_message = 0x7f0e001d;
		public static int app_name = 0x7f0e001f;
		public static int change_source = 0x7f0e0021;
		public static int channel_count = 0x7f0e0022;
		public static int empty_channels = 0x7f0e0023;
		public static int load_failed = 0x7f0e002d;
		public static int loading = 0x7f0e002e;
		public static int no_source = 0x7f0e002f;
		public static int source_hint = 0x7f0e0031;
		private string() {}
	}

	public static final class style {
		public static int AppTheme = 0x7f0f0005;
		private style() {}
	}

	public static final class xml {
		public static int file_paths = 0x7f110000;
		private xml() {}
	}
}
