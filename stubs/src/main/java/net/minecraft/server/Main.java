// Stand-in for Minecraft 1.20.1's dedicated server start: loads the mods, starts the server and reads commands from standard
// input until "stop" or the end of input. The game directory is the working directory.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;

public class Main {
    public static void main(String[] args) throws Exception {
        DedicatedServer server = start(Path.of("").toAbsolutePath());
        server.runConsole(new BufferedReader(new InputStreamReader(System.in)), "stop", server::halt);
    }

    /** Loads the mods in the game directory and starts the dedicated server; answers once it has started. */
    public static DedicatedServer start(Path gameDir) throws Exception {
        System.setProperty("fml.dist", Dist.DEDICATED_SERVER.name());
        Files.createDirectories(gameDir.resolve("config"));
        ModLoader.constructMods(gameDir);
        ModLoader.dispatch(FMLCommonSetupEvent::new);
        ModLoader.dispatch(FMLDedicatedServerSetupEvent::new);
        ModLoader.dispatch(FMLLoadCompleteEvent::new);
        DedicatedServer server = new DedicatedServer();
        server.startServer();
        server.awaitStarted();
        return server;
    }
}
