package com.github.kr328.clash.usage;

import java.util.concurrent.ThreadFactory;

public final class UsageThreadFactory implements ThreadFactory {
    public UsageThreadFactory() {
    }

    @Override
    public Thread newThread(Runnable r) {
        // Daemon threads never keep the JVM alive, and priority 1 is Thread.MIN_PRIORITY.
        Thread thread = new Thread(r, "CL-usage");
        thread.setDaemon(true);
        thread.setPriority(1);
        return thread;
    }
}
