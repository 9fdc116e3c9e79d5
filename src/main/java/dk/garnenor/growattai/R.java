package dk.garnenor.growattai;

public final class R {
    public static final class color {
        public static int background = 0x7f05001d;
        private color() {}
    }

    public static final class string {
        public static int asset_statements = 0x7f0c001d;
        private string() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f07004f;
        private drawable() {}
    }

    private R() {}
}
