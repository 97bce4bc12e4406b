package com.raltatro.pro.Libs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Keeps the SIP core alive in the background: it creates the core and destroys it on stop. */
public final class OdioLibService extends Service {
    private static volatile OdioLibService instance;

    /** Whether the service is up with its core. */
    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The core is created before instance is set, so isRunning() is true only once a core
        // exists.
        CoreManager.create(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before the core is destroyed, so isRunning() is already false during teardown.
        instance = null;
        CoreManager.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
