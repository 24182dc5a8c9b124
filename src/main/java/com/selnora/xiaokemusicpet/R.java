package com.selnora.xiaokemusicpet;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_shell = 2130968576;
        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2130903040;
        public static int license_network_security = 2130903041;
        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 2130837504;
        private style() {}
    }
}
