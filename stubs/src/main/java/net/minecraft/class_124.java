// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

/** Formatting: YELLOW, GREEN, BOLD, GRAY. */
public enum class_124 {
    field_1054, field_1060, field_1067, field_1080
}
