package com.nortavel.ghazal;

/** Resource ids. */
public final class R {
    public static final class mipmap { public static final int ic_launcher = 0x7F010000; }
    public static final class xml { public static final int method = 0x7F020000; }
}
