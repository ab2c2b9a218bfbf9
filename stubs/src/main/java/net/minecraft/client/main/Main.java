// Stand-in for Minecraft 1.20.1's client start: the main thread becomes the render thread; standard input is the chat, each line a
// command run with the local player's source (permission level 4), until "quit" or the end of input.
// The game directory is the working directory.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;

public class Main {
    /**
     * Ignores its arguments, such as --gameDir, which the game's Main reads.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("fml.dist", Dist.CLIENT.name());
        Path gameDir = Path.of("").toAbsolutePath();
        Files.createDirectories(gameDir.resolve("config"));
        Minecraft minecraft = new Minecraft(gameDir);
        Thread console = new Thread(() -> {
            try {
                minecraft.awaitWorld();
            } catch (InterruptedException e) {
                return;
            }
            if (minecraft.getSingleplayerServer() != null) {
                minecraft.getSingleplayerServer().runConsole(new BufferedReader(new InputStreamReader(System.in)), "quit", minecraft::stop);
            }
        }, "Client console");
        console.setDaemon(true);
        console.start();
        minecraft.run();
    }
}
