/*
 * Defines two compile-time feature switches; because they are constants, the compiler copies their
 * values into every place that reads them.
 */
package com.github.kr328.clash.core.fwq;

public final class AndroidFeaturePolicy {
    public static final boolean BATTLE_TOOLS_ENABLED = true;
    public static final boolean BATTLE_RECORDING_ENABLED = false;

    private AndroidFeaturePolicy() {
    }
}
