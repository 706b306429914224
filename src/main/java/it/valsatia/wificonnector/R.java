package it.valsatia.wificonnector;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int colorAccent=0x7f05002c;
        public static final int colorPrimary=0x7f05002d;
        public static final int colorPrimaryDark=0x7f05002e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher=0x7f0d0005;
    }

    public static final class string {
        private string() {}

        public static final int app_name=0x7f0f002e;
    }
}
