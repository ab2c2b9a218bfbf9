// Stand-in for Minecraft 1.20.1's MinecraftServer: runs on its own "Server thread" (in Forge's SERVER thread group), posts the
// server lifecycle, level and chunk events, ticks 20 times a second and runs commands between ticks.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class MinecraftServer {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int SPAWN_CHUNK_RADIUS = 5;

    private final ServerLevel overworld = new ServerLevel();
    private final Commands commands = new Commands();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean running = true;
    private Thread serverThread;
    protected ServerPlayer player;

    public Iterable<ServerLevel> m_129785_() {
        return List.of(overworld);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public void startServer() {
        serverThread = new Thread(EffectiveSide.SERVER, this::runServer, "Server thread");
        serverThread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
        serverThread.start();
    }

    /** The local player's log-in, on the integrated server. */
    protected void onStarted() {
    }

    public boolean isStarted() {
        return started.getCount() == 0;
    }

    public boolean isRunning() {
        return serverThread != null && serverThread.isAlive();
    }

    public void awaitStarted() throws InterruptedException {
        started.await();
    }

    private void runServer() {
        try {
            LOGGER.info("Starting minecraft server version 1.20.1");
            MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
            MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
            LOGGER.info("Preparing level \"world\"");
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
            LOGGER.info("Preparing start region for dimension minecraft:overworld");
            for (int x = -SPAWN_CHUNK_RADIUS; x <= SPAWN_CHUNK_RADIUS; x++) {
                for (int z = -SPAWN_CHUNK_RADIUS; z <= SPAWN_CHUNK_RADIUS; z++) {
                    MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(overworld.m_6325_(x, z), overworld));
                }
            }
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
            started.countDown();
            LOGGER.info("Done! Server started");
            onStarted();
            long nextTick = System.nanoTime();
            while (running) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
                overworld.tickTime();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
                nextTick = Math.max(nextTick + 50_000_000L, System.nanoTime() - 1_000_000_000L);
                for (long wait; running && (wait = nextTick - System.nanoTime()) > 0; ) {
                    Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (task != null) {
                        task.run();
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Encountered an unexpected exception", t);
        } finally {
            stopServer();
        }
    }

    private void stopServer() {
        LOGGER.info("Stopping server");
        if (player != null) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            player = null;
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        LOGGER.info("Saving worlds");
        for (LevelChunk chunk : overworld.loadedChunks()) {
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, overworld));
        }
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(overworld));
        started.countDown();
    }

    /** Asks the server to stop; it stops after its current tick. */
    public void halt() {
        running = false;
        tasks.add(() -> { });
    }

    /** Runs a command line on the server thread; its chat feedback goes to the output as it comes. */
    public CompletableFuture<Void> runCommand(String line, int permissionLevel, Consumer<String> output) {
        CommandSourceStack source = new CommandSourceStack(permissionLevel, output);
        CompletableFuture<Void> done = new CompletableFuture<>();
        tasks.add(() -> {
            commands.performPrefixedCommand(source, line);
            done.complete(null);
        });
        return done;
    }

    /** The console: each line typed is a command of permission level 4, until the stop word or end of input. */
    public void runConsole(BufferedReader input, String stopWord, Runnable stop) {
        try {
            for (String line; (line = input.readLine()) != null; ) {
                line = line.strip();
                if (line.equals(stopWord)) {
                    break;
                }
                if (!line.isEmpty() && isRunning()) {
                    runCommand(line, 4, message -> System.out.println("[CHAT] " + message)).join();
                }
            }
        } catch (IOException e) {
            LOGGER.error("Exception handling console input", e);
        }
        stop.run();
    }
}
