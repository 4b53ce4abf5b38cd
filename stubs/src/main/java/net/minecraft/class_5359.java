// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

import java.util.List;

/** DataPackSettings; the component is getDisabled. */
public record class_5359(List<String> method_29550) {
}
