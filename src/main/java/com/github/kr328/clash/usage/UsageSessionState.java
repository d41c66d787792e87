/*
 * Plain mutable holder shared by the usage callbacks: the tracked activities, the background
 * timestamp (null when none is set) and whether the current session was counted.
 */
package com.github.kr328.clash.usage;

import android.app.Activity;

import java.util.HashSet;

public final class UsageSessionState {
    public final HashSet<Activity> activities = new HashSet<Activity>();
    public Long backgroundAt;
    public boolean counted;
}
