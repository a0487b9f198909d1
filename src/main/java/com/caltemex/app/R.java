package com.caltemex.app;

/** Resource identifiers. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int common_unit_class = 0x7f090002;
        public static int common_unit_course = 0x7f090003;
        public static int common_unit_unit = 0x7f090004;
        public static int teacher_classes_heading = 0x7f090005;
        public static int teacher_classes_catalog_heading = 0x7f090006;
        public static int teacher_classes_grading_note = 0x7f090007;
        public static int teacher_class_students = 0x7f090008;
        public static int teacher_class_homeroom = 0x7f090009;
        public static int admin_classes_level = 0x7f09000a;
        public static int admin_classes_room = 0x7f09000b;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020006;
        public static int brand_blue = 0x7f020002;
        public static int brand_navy = 0x7f020003;
        public static int surface_bg = 0x7f020009;
    }

    public static final class style {
        private style() {}
        public static int Theme_MadreseYar = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0c0000;
    }
}
