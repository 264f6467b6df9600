package ro.alrezo.weightcontrol;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        public static int fab_fast = 0x7f0e0000;
        public static int fab_weight = 0x7f0e0001;
        private string() {}
    }

    public static final class style {
        public static int Theme_WeightControl = 0x7f0f010f;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;
        private xml() {}
    }
}
