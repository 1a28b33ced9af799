// Stand-in for the Minecraft 1.21.x client (intermediary net.minecraft.class_310): the singleton, its options, input
// handlers, current screen, task queue drained by the tick, textures and the resource reload that rebuilds the fonts.
// Nothing is rendered on a GPU; screens draw into a Java2D image.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.loader.impl.game.minecraft.Hooks;

public class class_310 implements Executor {
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;
    private static class_310 instance;

    public final File field_1697;
    public final class_315 field_1690 = new class_315();
    public final class_309 field_1774 = new class_309(this);
    public final class_312 field_1729 = new class_312(this);
    public final class_378 fontManager = new class_378();
    public final class_327 field_1772 = new class_327(fontManager);
    public class_437 field_1755;
    private final class_1060 textureManager = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_3300 resourceManager;

    public class_310(File runDir) {
        this.field_1697 = runDir;
        instance = this;
        Hooks.startClient(runDir, this);
        resourceManager = new class_3300() {
        };
        method_1521();
    }

    public static class_310 method_1551() {
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        // This always queues; the game runs a task at once when it is called on the game's own
        // thread outside a task.
        tasks.add(task);
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    /**
     * This runs at once and only resets the language and fonts; the game reloads every resource
     * pack asynchronously and completes the future later.
     */
    public CompletableFuture<Void> method_1521() {
        class_2477.method_29427(class_2477.create());
        fontManager.reload();
        return CompletableFuture.completedFuture(null);
    }

    /**
     * This only drains queued tasks; in the game, queued tasks run in the render loop and the tick
     * updates the world and screen.
     */
    public void method_1574() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        if (screen != field_1755) {
            System.out.println("Screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        }
        field_1755 = screen;
        class_304.method_1437();
        if (screen != null) {
            screen.method_25423(this, WIDTH, HEIGHT);
        }
    }

    public BufferedImage render() {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332(image);
        try {
            context.method_25294(0, 0, WIDTH, HEIGHT, 0xFF202020);
            if (field_1755 != null) {
                field_1755.method_25394(context, (int) field_1729.field_1795, (int) field_1729.field_1794, 0.0F);
            }
        } finally {
            context.dispose();
        }
        return image;
    }
}
