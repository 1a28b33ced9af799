// Stand-in for Minecraft 1.21.x's client main class: creates the client in the game folder given as the first
// argument, then reads one console command a line from standard input in place of a window's input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_310;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        class_310 client = new class_310(new File(args.length > 0 ? args[0] : "."));
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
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
            default -> System.out.println("Unknown command: " + words[0]);
        }
        return true;
    }
}
