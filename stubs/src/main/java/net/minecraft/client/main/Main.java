// Stand-in for Minecraft 1.21.x's client main class: creates the client in the game folder given as the first
// argument, then reads one console command a line from standard input in place of a window's input.
package net.minecraft.client.main;

import JP.BrileTec.simpleguiapi.client.SimpleGuiConfigScreen;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // The first argument is taken as the folder path here; the game reads its folder from a
        // --gameDir option.
        class_310 client = new class_310(new File(args.length > 0 ? args[0] : "."));
        // The game ticks through its loading overlay for a second before the player can act.
        for (int i = 0; i < 20; i++) {
            client.method_1574();
            Thread.sleep(50L);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Input comes from lines on standard input here; the game polls GLFW window events in its
        // render loop.
        while ((line = reader.readLine()) != null) {
            // The game keeps ticking between inputs: one tick passes before each command.
            client.method_1574();
            if (!execute(client, line.trim())) {
                break;
            }
        }
        System.out.println("Stopping!");
    }

    // Runs one console command; false once the game should stop.
    public static boolean execute(class_310 client, String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "" -> {
            }
            case "quit" -> {
                return false;
            }
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) {
                    client.method_1574();
                }
            }
            case "click", "rclick" -> {
                SimpleGuiConfigScreen.Widget widget = ((SimpleGuiConfigScreen) client.field_1755).widget(words[1]);
                if (widget == null) {
                    System.out.println("No widget: " + words[1]);
                    return true;
                }
                client.field_1729.field_1795 = widget.x() + widget.width() / 2.0;
                client.field_1729.field_1794 = widget.y() + widget.height() / 2.0;
                client.field_1729.method_1601(0L, new class_11910(words[0].equals("click") ? 0 : 1, 0), GLFW.GLFW_PRESS);
            }
            case "slide" -> ((SimpleGuiConfigScreen) client.field_1755).slide(words[1], Double.parseDouble(words[2]));
            case "drop" -> client.field_1755.method_29638(Arrays.stream(words, 1, words.length).map(Path::of).toList());
            case "screenshot" -> {
                try {
                    ImageIO.write(client.render(), "png", new File(words[1]));
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
            case "modmenu" -> {
                for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
                    client.method_1507(api.getModConfigScreenFactory().create(client.field_1755));
                }
            }
            case "key" -> {
                class_11908 event = new class_11908(Integer.parseInt(words[1]), 0, 0);
                client.field_1774.method_1466(0L, GLFW.GLFW_PRESS, event);
                client.field_1774.method_1466(0L, GLFW.GLFW_RELEASE, event);
            }
            case "mouse" -> {
                class_11910 input = new class_11910(Integer.parseInt(words[1]), 0);
                client.field_1729.method_1601(0L, input, GLFW.GLFW_PRESS);
                client.field_1729.method_1601(0L, input, GLFW.GLFW_RELEASE);
            }
            case "reload" -> client.method_1521().join();
            case "keys" -> {
                for (class_304 binding : client.field_1690.field_1839) {
                    System.out.println("Key " + binding.method_1431() + ": " + binding.boundKey().code());
                }
            }
            case "text" -> {
                class_5481 text = class_2561.method_43470(line.substring(4).trim()).method_30937();
                class_327.class_11428 drawn = client.field_1772.method_71795(text, 0.0F, 0.0F, -1, true, 0);
                System.out.println("Drew \"" + drawn.text() + "\": shadow " + drawn.shadow() + ", bold " + drawn.bold()
                        + ", minecraft:default led by " + drawn.provider());
            }
            case "esc" -> {
                if (client.field_1755 != null) {
                    client.field_1755.method_25419();
                }
            }
            default -> System.out.println("Unknown command: " + words[0]);
        }
        return true;
    }
}
