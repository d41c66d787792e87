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

    public final @NotNull Function0<Long> elapsedMillis;
    public boolean observed;
    public @Nullable PersonalProfileFileReader$Revision previous;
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
    public final PersonalProfileFileReader$Revision revision() throws ErrnoException {
        String path = source.getAbsolutePath();
        try {
            StructStat value = Os.stat(path);
            return new PersonalProfileFileReader$Revision(
                    value.st_dev, value.st_ino, value.st_size, value.st_mode,
                    value.st_mtime, value.st_ctime,
                    Build.VERSION.SDK_INT >= 27 ? value.st_mtim.tv_nsec : 0L,
                    Build.VERSION.SDK_INT >= 27 ? value.st_ctim.tv_nsec : 0L
            );
        } catch (ErrnoException error) {
            if (error.errno == OsConstants.ENOENT || error.errno == OsConstants.ENOTDIR) return null;
            throw error;
        }
    }

}
