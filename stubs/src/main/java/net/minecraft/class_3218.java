// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/** ServerWorld: a time of day and the blocks set by command (everything else is air). */
public final class class_3218 {
    private final class_5321 key;
    private final Map<List<Integer>, String> blocks = new ConcurrentHashMap<>();
    private volatile long timeOfDay;

    public class_3218(class_5321 key) { this.key = key; }

    /** getRegistryKey */
    public class_5321 method_27983() { return key; }

    /** getTimeOfDay */
    long method_8532() { return timeOfDay; }

    /** setTimeOfDay */
    void method_29199(long time) { timeOfDay = time; }

    /** Puts {@code block} at x y z; false when that block is already there. */
    boolean setBlock(int x, int y, int z, String block) {
        return !block.equals(Objects.requireNonNullElse(blocks.put(List.of(x, y, z), block), "minecraft:air"));
    }
}
