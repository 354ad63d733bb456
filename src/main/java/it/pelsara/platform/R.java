package it.pelsara.platform;

public final class R {
    public static final class drawable {
        public static final int icon = 0x7F010000;
    }
}
