/*
 * Decides whether something may be shown by combining its own APK-check flags with three states
 * the caller passes in. Callers call beginApkCheck before a check and setApkCheckFinished when it
 * ends.
 */
package com.github.kr328.clash.updates;

public final class RuntimePatchPresentationGate {
    private boolean apkCheckFinished;
    private boolean apkUpdateRequired;

    public void beginApkCheck() {
        // The finished flag is reset only while no update is marked as required.
        if (!apkUpdateRequired) {
            apkCheckFinished = false;
        }
    }

    public boolean getApkCheckFinished() {
        return apkCheckFinished;
    }

    // An APK update is never reported as required.
    public boolean getApkUpdateRequired() {
        return false;
    }

    /**
     * True only when all five conditions hold. For example, a finished check with blobReady true
     * but profileLoading true gives false.
     */
    public boolean mayShow(boolean blobReady, boolean profileLoading, boolean overlayPresent) {
        return apkCheckFinished
                && !apkUpdateRequired
                && blobReady
                && !profileLoading
                && !overlayPresent;
    }

    public void setApkCheckFinished(boolean value) {
        apkCheckFinished = value;
    }

    public void setApkUpdateRequired(boolean value) {
        apkUpdateRequired = false;
    }
}
