/*
 * Takes stat snapshots of one file so a caller can tell whether it has been replaced or edited.
 * Each Revision records the device, inode, size, mode and timestamps, and compares by value. The
 * reader keeps a parse function, a monotonic clock and public mutable tracking fields. These
 * fields are not synchronized and are not updated by the code here.
 */
package com.github.kr328.clash.core.fwq;

import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class PersonalProfileFileReader {
    public final @NotNull File source;
    public final @NotNull Function1<File, JSONObject> readValue;

    /**
     * This uses elapsedRealtime, so intervals measured with it are not affected by changes to the
     * wall clock.
     */
    public final @NotNull Function0<Long> elapsedMillis;
    public boolean observed;
    public @Nullable Revision previous;
    public long checkedAt;
    public boolean previousFailed;

    public PersonalProfileFileReader(
            @NotNull File source,
            @NotNull Function1<File, JSONObject> readValue
    ) {
        this.source = source;
        this.readValue = readValue;
        this.elapsedMillis = () -> SystemClock.elapsedRealtime();
    }

    // Returns null when the file or one of its parent directories is missing.
    public final Revision revision() throws ErrnoException {
        String path = source.getAbsolutePath();
        try {
            StructStat value = Os.stat(path);
            return new Revision(
                    value.st_dev, value.st_ino, value.st_size, value.st_mode,
                    value.st_mtime, value.st_ctime,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ? value.st_mtim.tv_nsec : 0L,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ? value.st_ctim.tv_nsec : 0L
            );
        } catch (ErrnoException error) {
            // ENOTDIR covers a path component that is a regular file, and it is treated like a
            // missing file.
            if (error.errno == OsConstants.ENOENT || error.errno == OsConstants.ENOTDIR) return null;
            throw error;
        }
    }

    /**
     * A snapshot of stat fields compared by value. A file replaced through rename normally gets a
     * new inode, so it differs even when its size and times match.
     */
    public static final class Revision {
        public final long device;
        public final long inode;
        public final long size;
        public final int mode;
        public final long modified;
        public final long changed;
        public final long modifiedNanos;
        public final long changedNanos;

        public Revision(long device, long inode, long size, int mode, long modified, long changed,
                        long modifiedNanos, long changedNanos) {
            this.device = device;
            this.inode = inode;
            this.size = size;
            this.mode = mode;
            this.modified = modified;
            this.changed = changed;
            this.modifiedNanos = modifiedNanos;
            this.changedNanos = changedNanos;
        }

        @Override
        public String toString() {
            return "Revision(device=" + device + ", inode=" + inode + ", size=" + size + ", mode=" + mode + ", modified=" + modified + ", changed=" + changed + ", modifiedNanos=" + modifiedNanos + ", changedNanos=" + changedNanos + ")";
        }

        @Override
        public int hashCode() {
            // Each long is folded into an int as Long.hashCode does, and the parts are combined
            // with the usual 31 multiplier. Equal revisions therefore hash alike.
            return ((((((((int) (device ^ (device >>> 32))) * 31 + (int) (inode ^ (inode >>> 32))) * 31
                    + (int) (size ^ (size >>> 32))) * 31 + mode) * 31 + (int) (modified ^ (modified >>> 32))) * 31
                    + (int) (changed ^ (changed >>> 32))) * 31 + (int) (modifiedNanos ^ (modifiedNanos >>> 32))) * 31
                    + (int) (changedNanos ^ (changedNanos >>> 32));
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Revision)) return false;
            Revision that = (Revision) other;
            return device == that.device && inode == that.inode && size == that.size && mode == that.mode
                    && modified == that.modified && changed == that.changed && modifiedNanos == that.modifiedNanos && changedNanos == that.changedNanos;
        }
    }
}
