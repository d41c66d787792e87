/*
 * Static holder for the Application, filled by MainApplication.onCreate; getApplication returns
 * null if called before that.
 */
package com.github.kr328.clash.common;

import android.app.Application;

public final class Global {
    private static Application application;

    private Global() {
    }

    public static void init(Application value) {
        application = value;
    }

    public static Application getApplication() {
        return application;
    }
}
