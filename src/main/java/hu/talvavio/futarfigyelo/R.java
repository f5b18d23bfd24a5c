package hu.talvavio.futarfigyelo;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131034118;
        public static int ic_launcher_foreground = 2131034119;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_service_description = 2131361792;
        public static int accessibility_service_label = 2131361793;
        public static int app_name = 2131361795;

        private string() {}
    }

    public static final class style {
        public static int Theme_FutarFigyelo = 2131427338;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131558400;

        private xml() {}
    }
}
