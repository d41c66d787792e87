/*
 * Loads the cosmetic_probe native library at most once per process and calls its install entry
 * point. Any load or call failure is caught and logged, so callers never see an exception.
 */
package com.github.kr328.clash.core.fwq;

import android.util.Log;

public final class CosmeticNativeProbe {
    private static boolean attempted;

    public static void install() {
        synchronized (CosmeticNativeProbe.class) {
            if (attempted) return;
            // The flag is set before loading is tried, so a failed load is never tried again.
            attempted = true;
            try {
                System.loadLibrary("cosmetic_probe");
                nativeInstall();
            } catch (Throwable ignored) {
                try {
                    Log.i("CosmeticNative", "event=install status=java-load-failed");
                } catch (Throwable ignoredLog) {
                }
            }
        }
    }

    private static native int nativeInstall();
}
