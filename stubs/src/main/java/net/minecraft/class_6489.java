// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

/** GameVersion */
public interface class_6489 {
    /** getName */
    String method_48019();

    /** getResourceVersion */
    int method_48017(class_3264 type);
}
