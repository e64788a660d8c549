package io.github.velbetra.rewinding.save;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.github.velbetra.rewinding.Rewinding;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The in-memory manifest collection. It is loaded by scanning a directory of
 * {@code *.json} manifests, parsing each with Gson and caching the
 * {@link SnapshotManifest} objects sorted by capture time; malformed or unreadable
 * files are skipped with a warning.
 */
public final class ManifestIndex {

    private static final Gson GSON = new Gson();

    private final List<SnapshotManifest> manifests = new ArrayList<>();

    private ManifestIndex() {}

    /** Scan {@code manifestsDir} and load every parseable {@code *.json} manifest. */
    public static ManifestIndex scan(Path manifestsDir) throws IOException {
        // Creating the directory first means a fresh install scans an empty dir instead of failing
        // in Files.list.
        Files.createDirectories(manifestsDir);
        ManifestIndex index = new ManifestIndex();
        try (Stream<Path> files = Files.list(manifestsDir)) {
            for (Path file : files
                    .filter(p -> p.toString().endsWith(".json"))
                    .toList()) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    SnapshotManifest manifest = GSON.fromJson(reader, SnapshotManifest.class);
                    // id and chunks are required because find, remove and restore depend on them;
                    // a JSON "null" document also ends up here.
                    if (manifest == null || manifest.id == null || manifest.chunks == null) {
                        Rewinding.LOGGER.warn("[rewinding] ignoring malformed manifest: {}", file);
                        continue;
                    }
                    // Optional labels get defaults so callers never see null for them.
                    if (manifest.name == null) manifest.name = "unnamed";
                    if (manifest.trigger == null) manifest.trigger = "unknown";
                    if (manifest.scope == null) manifest.scope = "full";
                    // This is set here because filePath is transient and never comes from the
                    // JSON.
                    manifest.filePath = file;
                    index.manifests.add(manifest);
                } catch (JsonSyntaxException | IOException e) {
                    Rewinding.LOGGER.warn("[rewinding] ignoring unreadable manifest {}: {}",
                            file, e.getMessage());
                }
            }
        }
        // Sorted oldest first, but only at scan time; add() appends without re-sorting, so a later
        // entry with an older time stays out of order.
        index.manifests.sort((a, b) -> Long.compare(a.wallTimeEpochMs, b.wallTimeEpochMs));
        return index;
    }

    /** Register a freshly-written manifest in the live collection. */
    public void add(SnapshotManifest manifest) {
        // Does not check for a duplicate id; find and remove then act on the first match.
        manifests.add(manifest);
    }

    /** Remove a manifest by id, returning it so the caller can clean up its file. */
    public SnapshotManifest remove(String id) {
        for (int i = 0; i < manifests.size(); i++) {
            // ids are non-null for scanned manifests; a manifest added without an id would throw
            // here.
            if (manifests.get(i).id.equals(id)) {
                return manifests.remove(i);
            }
        }
        return null;
    }

    public SnapshotManifest find(String id) {
        for (SnapshotManifest m : manifests) {
            if (m.id.equals(id)) return m;
        }
        return null;
    }

    public int count() {
        return manifests.size();
    }

    public List<SnapshotManifest> all() {
        // Returns an unmodifiable copy, so callers cannot change the index through it.
        return List.copyOf(manifests);
    }
}
