/*
 * Single-method callback the native engine invokes with a socket descriptor; the boolean result
 * reports whether the call succeeded.
 */
package com.github.kr328.clash.core.fwq;

/**
 * Called back by the engine to keep one of its sockets off the VPN.
 */
public interface NativeSocketProtector {
    boolean protect(int fd);
}
