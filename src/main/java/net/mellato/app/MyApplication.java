/*
 * Application class extending NgnApplication that installs MultiDex once the base context is
 * attached.
 */
package net.mellato.app;

import android.content.Context;
import android.support.multidex.MultiDex;

import org.fenvavia.ngn.NgnApplication;

public class MyApplication extends NgnApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
