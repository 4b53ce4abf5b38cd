// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

/** ResourceType: SERVER_DATA only. */
public enum class_3264 {
    field_14190
}
