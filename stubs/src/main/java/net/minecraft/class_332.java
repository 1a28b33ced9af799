// Stand-in for Minecraft 1.21.x DrawContext (intermediary net.minecraft.class_332): draws into a Java2D image
// instead of the GPU, so that a screenshot shows what a screen drew.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class class_332 {
    private final Graphics2D graphics;

    public class_332(BufferedImage image) {
        this.graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public Graphics2D graphics() {
        return graphics;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int method_51439(class_327 renderer, class_2561 text, int x, int y, int argb, boolean shadow) {
        return drawString(renderer, renderer.method_71795(text.method_30937(), x, y, argb, shadow, 0), x, y, argb);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int argb) {
        method_51439(renderer, text, centerX - renderer.method_27525(text) / 2, y, argb, true);
    }

    private int drawString(class_327 renderer, class_327.class_11428 drawn, int x, int y, int argb) {
        graphics.setFont(new Font(Font.SANS_SERIF, drawn.bold() ? Font.BOLD : Font.PLAIN, renderer.field_2000));
        int baseline = y + renderer.field_2000 - 2;
        if (drawn.shadow()) {
            // This is a fixed gray, which matches the game's quarter-brightness shadow only for
            // white text; the game gives other colours a quarter of their own RGB.
            graphics.setColor(new Color(0x3F3F3F));
            graphics.drawString(drawn.text(), x + 1, baseline + 1);
        }
        graphics.setColor(new Color(argb | 0xFF000000, true));
        graphics.drawString(drawn.text(), x, baseline);
        return x + renderer.method_1727(drawn.text());
    }

    public void dispose() {
        graphics.dispose();
    }
}
