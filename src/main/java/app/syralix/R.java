package app.syralix;

/** Handmatige R-klasse met alleen de drawable- en mipmap-IDs die gebruikt worden. */
public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int banner = 2131034112;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_beheer = 2131361793;
    }
}
