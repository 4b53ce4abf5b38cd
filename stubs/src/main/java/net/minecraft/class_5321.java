// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

/** RegistryKey of a world; the component is getValue. */
public record class_5321(class_2960 method_29177) {
}
