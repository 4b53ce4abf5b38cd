// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

/** ResourcePackManager: vanilla plus {@code file/<entry>} per folder or .zip in world/datapacks. */
public final class class_3283 {
    private final Path dir;
    private volatile List<String> names = List.of("vanilla"), enabled = List.of();

    public class_3283(Path dir) { this.dir = dir; }

    /** getEnabledNames, in enabling order */
    public Collection<String> method_29210() { return enabled; }

    /** getNames */
    public Collection<String> method_29206() { return names; }

    /** scanPacks; an enabled pack that is gone is dropped. */
    public synchronized void method_14445() {
        List<String> found = new ArrayList<>(List.of("vanilla"));
        try (Stream<Path> entries = Files.list(dir)) {
            entries.filter(p -> Files.isDirectory(p) || p.toString().endsWith(".zip"))
                    .map(p -> "file/" + p.getFileName()).sorted().forEach(found::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        names = List.copyOf(found);
        method_14447(enabled);
    }

    /** setEnabledProfiles: keeps the available names, in the given order. */
    public synchronized void method_14447(Collection<String> selection) {
        enabled = selection.stream().distinct().filter(names::contains).toList();
    }
}
