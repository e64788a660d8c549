package io.github.velbetra.rewinding.save;

import io.github.velbetra.rewinding.Rewinding;
import io.github.velbetra.rewinding.util.AtomicFiles;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Content-addressed blob store: each distinct blob is written once. Two snapshots
 * whose chunk content is identical store the blob once. Objects are laid out
 * as {@code <objectsDir>/<first-2-hex>/<sha256>.nbt}.
 *
 * <p>Blobs are written to a {@code tmp/} staging dir inside the objects dir and
 * moved into place (see {@link AtomicFiles}); stale tmp entries are swept on
 * {@link #ObjectStore} construction.
 */
public final class ObjectStore {

    /** Root objects directory. */
    private final Path objectsDir;
    /** Staging directory for atomic-rename writes. */
    private final Path tmpDir;

    public ObjectStore(Path objectsDir) throws IOException {
        this.objectsDir = objectsDir;
        this.tmpDir = objectsDir.resolve("tmp");
        // Creating tmpDir also creates objectsDir; the tmp dir sits inside the objects dir, so the
        // move in put() stays on one filesystem.
        Files.createDirectories(tmpDir);
        // Runs before any put, so it cannot delete a write that is still in flight from this
        // instance.
        sweepTmp();
    }

    /** Delete any leftover temp files from an interrupted write. */
    private void sweepTmp() throws IOException {
        try (Stream<Path> leftovers = Files.list(tmpDir)) {
            for (Path p : leftovers.toList()) {
                try {
                    // One undeletable entry is logged and skipped rather than aborting
                    // construction.
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    Rewinding.LOGGER.warn("[rewinding] could not sweep tmp entry {}: {}",
                            p.getFileName(), e.getMessage());
                }
            }
        }
    }

    /**
     * A hash usable as a blob path component is exactly 64 lowercase-hex characters.
     * Anything else could traverse outside the objects dir via {@link #pathFor} and
     * must be rejected before we touch the filesystem. Hashes come from manifests
     * read off disk, so they are untrusted.
     */
    public static boolean isValidHash(String hash) {
        // Length is checked first, so a null or short hash never reaches charAt or pathFor.
        if (hash == null || hash.length() != 64) return false;
        for (int i = 0; i < hash.length(); i++) {
            char c = hash.charAt(i);
            // Uppercase hex is rejected, so each blob has only one valid spelling.
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }

    /** Result of a {@link #put}: the hex hash and whether a new file was written. */
    public record PutResult(String hash, boolean wasNew) {}

    /**
     * Serialize {@code tag}, hash it, and store it if not already present. The blob is
     * staged in {@code tmp/} then moved so a crash never leaves a partial
     * file at the final path.
     */
    public PutResult put(CompoundTag tag) throws IOException {
        // Uncompressed NBT bytes feed the hash, gzipped bytes go to disk.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NbtIo.write(tag, new DataOutputStream(bytes));
        // The hash covers uncompressed bytes, so the same tag gives the same hash whatever gzip
        // output it produces.
        String hash = hashOf(bytes.toByteArray());

        Path dest = pathFor(hash);
        // An existing file is assumed complete, since the final path is only ever filled by a
        // move.
        if (Files.exists(dest)) {
            return new PutResult(hash, false);
        }
        Files.createDirectories(dest.getParent());

        // The tmp name comes from the hash, so two concurrent puts of the same content share one
        // tmp path.
        Path tmp = tmpDir.resolve(hash + ".tmp");
        NbtIo.writeCompressed(tag, tmp);
        AtomicFiles.move(tmp, dest);
        return new PutResult(hash, true);
    }

    /** Whether a blob with this hash is already stored. */
    public boolean contains(String hash) {
        // Invalid hashes report absent rather than throwing.
        return isValidHash(hash) && Files.exists(pathFor(hash));
    }

    /** Read back a stored blob. Throws {@link IOException} if invalid, missing or unreadable. */
    public CompoundTag get(String hash) throws IOException {
        if (!isValidHash(hash)) {
            throw new IOException("not a valid blob hash: " + hash);
        }
        // unlimitedHeap puts no size cap on the read.
        return NbtIo.readCompressed(pathFor(hash), NbtAccounter.unlimitedHeap());
    }

    private Path pathFor(String hash) {
        // First 2 hex chars as a subdir keeps any one directory from holding too many
        // entries.
        return objectsDir.resolve(hash.substring(0, 2)).resolve(hash + ".nbt");
    }

    private static String hashOf(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(data));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is guaranteed available by the JRE spec; this is unreachable.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
