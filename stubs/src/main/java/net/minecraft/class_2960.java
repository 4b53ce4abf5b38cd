// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

/** Identifier {@code namespace:path}. */
public record class_2960(String namespace, String path) {
    /** tryParse: the namespace defaults to minecraft; null when either part holds a bad character. */
    public static class_2960 method_12829(String id) {
        int colon = id.indexOf(':');
        String namespace = colon > 0 ? id.substring(0, colon) : "minecraft", path = id.substring(colon + 1);
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]*") ? new class_2960(namespace, path) : null;
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
