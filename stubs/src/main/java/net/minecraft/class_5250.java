// Stand-in for Minecraft 1.20.1 (no registry serves it here).
package net.minecraft;

/** MutableText: plain text; formatting is accepted and not rendered. */
public final class class_5250 implements class_2561 {
    private String text;

    class_5250(String text) { this.text = text; }

    /** append */
    public class_5250 method_10852(class_2561 sibling) {
        text += sibling.getString();
        return this;
    }

    /** formatted */
    public class_5250 method_27692(class_124 formatting) { return this; }

    /** formatted */
    public class_5250 method_27695(class_124... formattings) { return this; }

    @Override
    public String getString() { return text; }

    @Override
    public String toString() { return text; }
}
