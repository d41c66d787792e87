/*
 * Launcher screen that first pushes the stored personal profile into the native engine, then reads
 * the installed versionName. It checks for an app update on a worker thread and posts a prompt
 * back to the UI thread only when the fetched config names a newer version. On every start it
 * passes itself to the foreground scheduler, which limits how often the runtime patch check runs.
 */
package com.github.kr328.clash;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.github.kr328.clash.core.fwq.NativePackets;
import com.github.kr328.clash.core.fwq.PersonalProfileStore;
import com.github.kr328.clash.updates.NativeRuntimeUpdateScheduling;
import com.github.kr328.clash.updates.UpdateConfig;
import com.github.kr328.clash.updates.UpdatePrompt;

import java.nio.charset.StandardCharsets;

public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The profile is applied before anything else. The true argument makes a rejected profile
        // fall back to defaults, as PersonalProfileTest checks.
        PersonalProfileStore.applyNativeSafely(PersonalProfileStore.INSTANCE.read(this), true);
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            // The app's own package is always installed, so a lookup failure is treated as a
            // broken state rather than something to recover from.
            throw new IllegalStateException(error);
        }
        // Network work stays off the main thread. Every outcome ends in a log line under
        // UpdateCheck or a prompt, which StartTest waits for; a null parse result also takes the
        // log branch.
        new Thread(() -> {
            try {
                byte[] content = NativePackets.INSTANCE.fetchUpdateConfig();
                UpdateConfig config = UpdateConfig.Companion.parse(new String(content, StandardCharsets.UTF_8));
                if (config != null && config.isNewerThan(versionName)) {
                    // The dialog is built and shown on the UI thread because the worker cannot
                    // touch views.
                    runOnUiThread(() -> UpdatePrompt.INSTANCE.show(this, config, versionName).show());
                } else {
                    Log.i("UpdateCheck", "No newer version: " + config);
                }
            } catch (Throwable error) {
                Log.w("UpdateCheck", "Update check failed: " + error, error);
            }
        }, "update-check").start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        NativeRuntimeUpdateScheduling.INSTANCE.getForeground().onForeground(this);
    }
}
