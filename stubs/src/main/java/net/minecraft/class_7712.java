// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

/** DataConfiguration */
public record class_7712(class_5359 comp_1010) {
}
