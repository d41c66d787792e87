/*
 * Holds the JNI entry points of the native FWQ library as one singleton. When the class is first
 * touched, its static block loads the library and installs the cosmetic probe. Only after that can
 * any native method here be called. The title accessors and the update fetch are plain Java
 * delegates to FwqPresentationConfig. Native handles such as proxies and overlays are passed
 * around as longs.
 */
package com.github.kr328.clash.core.fwq;

import android.graphics.Canvas;

import com.github.kr328.clash.common.Global;
import com.github.kr328.clash.common.util.NativeRuntimeUpdates;

/**
 * Thin Java/JNI boundary of the native FWQ library.
 */
public final class NativePackets {
    public static final NativePackets INSTANCE = new NativePackets();

    static {
        // This runs once, on first use of the class, before INSTANCE is handed out. Native methods
        // are therefore resolved only after this load.
        NativeRuntimeUpdates.INSTANCE.loadFwq(Global.getApplication());
        // The probe is installed after the main library. Its own failures are swallowed inside
        // install().
        CosmeticNativeProbe.install();
    }

    private NativePackets() { }

    /**
     * Both titles come from Java constants, not from native code.
     */
    public final String overlayTitle() { return FwqPresentationConfig.OVERLAY_TITLE; }
    public final String islandTitle() { return FwqPresentationConfig.ISLAND_TITLE; }

    public final native long installSocketProtector(NativeSocketProtector protector);
    public final native void clearSocketProtector(long generation);
    public final native long start(String dataDir, String configPath, int sdkVersion, String nativeDir,
                                   boolean configuredTlsEnabled, boolean followPermissionChanges);
    public final native void stop(long proxy);
    public final native void notifyPhysicalNetworkLost(long sourceGeneration);
    public final native String error(long proxy);

    /**
     * This performs blocking network I/O on the calling thread, with up to 8 seconds each for the
     * connect and read timeouts.
     */
    public final byte[] fetchUpdateConfig() {
        return FwqPresentationConfig.INSTANCE.fetchUpdateConfig();
    }

    public final native long overlayCreate();
    public final native void overlayDestroy(long overlay);
    public final native void overlayClear(long overlay);
    public final native void setDisplayName(String name);
    public final native void setPersonalProfile(byte[] json);
    public final native boolean validatePersonalProfile(byte[] json);

    public final native boolean overlayDraw(
            long overlay, Canvas canvas, int bounds0, int bounds1, int bounds2, int bounds3,
            int width, int height, float density, int scale, int flags, float[] rectangle);

    public final native String overlaySubmit(
            long overlay, byte[] packet, long tick, long capturedAt, String blueName, String redName,
            String matchName, String recordId);

    public final native String overlayDiagnostics(long overlay);
}
