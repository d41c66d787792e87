/*
 * Sets up the process: it publishes the Application through Global, then registers lifecycle
 * callbacks that track activities in a fresh UsageSessionState and hand usage events to the shared
 * reporter.
 */
package com.github.kr328.clash;

import android.app.Application;

import com.github.kr328.clash.common.Global;
import com.github.kr328.clash.usage.UsageActivityCallbacks;
import com.github.kr328.clash.usage.UsageReporter;
import com.github.kr328.clash.usage.UsageSessionState;

public final class MainApplication extends Application {
    /**
     * Package-visible so tests can wake the reporter and fill its queue directly.
     */
    final UsageReporter usageReporter = new UsageReporter();

    @Override
    public void onCreate() {
        super.onCreate();
        Global.init(this);
        registerActivityLifecycleCallbacks(new UsageActivityCallbacks(new UsageSessionState(), usageReporter));
    }
}
