package io.github.velbetra.rewinding.util;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Moves a finished temp file over its target, so readers see either the old file or the new one.
 */
public final class AtomicFiles {
    private AtomicFiles() {}

    /** Atomic replace where the file system supports it, else a plain replacing move. */
    public static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Reached only when the file system refuses an atomic move, so readers are no longer
            // promised the old file or the new one.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
