/*
 * Holds the single-file atomic write that the runtime patch download streams into; callers supply
 * a Writer that produces the content.
 */
package com.github.kr328.clash.core.fwq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class LocalCapability {
    public interface Writer {
        void write(OutputStream output) throws IOException;
    }

    private LocalCapability() {
    }

    // Writes a temp file beside the target, syncs it and renames it over the target.
    public static void atomicWritePersonalProfile(File target, Writer writer) throws IOException {
        // Using the absolute path guarantees a parent folder even when the target is a bare
        // relative name.
        File folder = target.getAbsoluteFile().getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
        // The temp file sits in the same folder as the target, so the rename stays on one file
        // system, which ATOMIC_MOVE requires.
        File temp = new File(folder, target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            writer.write(output);
            // sync flushes the bytes to disk before the rename, so the file that takes the
            // target's name already holds its content.
            output.getFD().sync();
        }
        // If the writer throws, this line is never reached and the target keeps its old content.
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }
}
