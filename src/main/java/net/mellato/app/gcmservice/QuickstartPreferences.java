/*
 * Holds a broadcast action name and a preference flag key.
 */
package net.mellato.app.gcmservice;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
