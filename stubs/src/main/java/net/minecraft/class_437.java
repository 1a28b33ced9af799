// Stand-in for Minecraft 1.21.x Screen (intermediary net.minecraft.class_437).
package net.minecraft;

import java.nio.file.Path;
import java.util.List;

public class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }

    public boolean method_25404(class_11908 input) {
        // Escape always closes here; the game first asks shouldCloseOnEsc and also handles Tab and
        // arrow navigation.
        if (input.key() == 256) {
            method_25419();
            return true;
        }
        return false;
    }

    public void method_29638(List<Path> paths) {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public void method_25432() {
    }
}
