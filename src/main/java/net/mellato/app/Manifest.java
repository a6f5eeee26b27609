package net.mellato.app;

public final class Manifest { 
    public static final class permission {
        /**
         * The custom permission name as a constant, so code needs no literal.
         */
        public static final String MAPS_RECEIVE="net.mellato.app.permission.MAPS_RECEIVE";
    }
}
