// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

/** SaveProperties, replaced on each reload; the component is getDataConfiguration. */
public record class_5219(class_7712 method_29589) {
}
