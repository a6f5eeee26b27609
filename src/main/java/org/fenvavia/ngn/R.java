package org.fenvavia.ngn;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f020451;
    }
    public static final class string {
        public static final int app_name=0x7f08005a;
        public static final int fenvavia_revision=0x7f08007d;
    }
}
