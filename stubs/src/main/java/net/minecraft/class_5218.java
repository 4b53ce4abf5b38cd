// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

/** WorldSavePath: a path relative to the world folder. */
public record class_5218(String relativePath) {
    /** DATAPACKS */
    public static final class_5218 field_24186 = new class_5218("datapacks");
}
