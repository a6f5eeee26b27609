package net.mellato.app;

import android.app.Activity;

/**
 * Content of the hidden "Start" tab (position 0) of both tab hosts: an empty screen.
 */
public class TabDeFault extends Activity {
}
