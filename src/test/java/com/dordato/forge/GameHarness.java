package com.dordato.forge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/**
 * Test support: starts the stand-in host's client or dedicated server in this JVM as their Main classes
 * do (Surefire forks one JVM per test class, in target/test-run), types chat commands as a player and
 * reads the game log; or runs the game as a separate process, as a user starts it.
 */
public final class GameHarness implements AutoCloseable {
    /**
     * One bound for every wait in the harness: startup, commands, render-thread tasks and child
     * processes. A hang then fails the test instead of blocking the forked JVM.
     */
    public static final long TIMEOUT_SECONDS = 180;

    private final Thread renderThread;
    private final Minecraft minecraft;
    private final MinecraftServer server;

    private GameHarness(Thread renderThread, Minecraft minecraft, MinecraftServer server) {
        this.renderThread = renderThread;
        this.minecraft = minecraft;
        this.server = server;
    }

    /** Starts the client on its own render thread and waits until the local player has joined the world. */
    public static GameHarness startClient() throws Exception {
        // Set before the Minecraft constructor runs, so anything that reads fml.dist during
        // construction sees CLIENT.
        System.setProperty("fml.dist", "CLIENT");
        // The JVM's working directory is the game directory, so config, logs/latest.log and log()
        // all resolve against it.
        Path gameDir = Path.of("").toAbsolutePath();
        Files.createDirectories(gameDir.resolve("config"));
        CompletableFuture<Minecraft> created = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                Minecraft minecraft = new Minecraft(gameDir);
                // Completed before run(), because run() only returns when the game stops, and the
                // caller needs the instance while the loop is running.
                created.complete(minecraft);
                minecraft.run();
            } catch (Throwable t) {
                // A constructor failure reaches the caller through get() rather than ending
                // silently with this thread. Once the future is complete, a later failure in run()
                // is not reported here.
                created.completeExceptionally(t);
            }
        }, "Render thread");
        thread.start();
        Minecraft minecraft = created.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // awaitWorld blocks on a pool thread so that the wait can be bounded by the timeout. An
        // interrupt surfaces from get() as an ExecutionException.
        CompletableFuture.runAsync(() -> {
            try {
                minecraft.awaitWorld();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return new GameHarness(thread, minecraft, minecraft.getSingleplayerServer());
    }

    /** Loads the mods and starts a dedicated server, as net.minecraft.server.Main does. */
    public static GameHarness startServer() throws Exception {
        // There is no render thread or client here, so close() takes the halt branch because
        // minecraft is null.
        return new GameHarness(null, null, net.minecraft.server.Main.start(Path.of("").toAbsolutePath()));
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public MinecraftServer server() {
        return server;
    }

    /** Types a command as a player of the given permission level; answers its chat lines. */
    public List<String> command(String line, int permissionLevel) throws Exception {
        // Synchronized because the server may add chat lines from its own thread.
        List<String> chat = Collections.synchronizedList(new ArrayList<>());
        server.runCommand(line, permissionLevel, chat::add).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // This is a snapshot taken once the command's future completes. Lines sent later by
        // threads the command started are missing, which is why DordatoCommandsTest.commandUntil
        // keeps polling.
        return List.copyOf(chat);
    }

    /** Types a command as the single-player world's player (permission level 4). */
    public List<String> command(String line) throws Exception {
        return command(line, 4);
    }

    /** Runs a task on the render thread (where the OpenGL context is current) and waits for it. */
    public <T> T onRenderThread(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The task is queued for the render thread. A failure comes back through the future
        // instead of being thrown on that thread.
        minecraft.execute(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /** Waits for the given number of client ticks to pass. */
    public void waitTicks(int ticks) throws InterruptedException {
        // Wall-clock time at 50 ms per tick plus 100 ms of slack: 10 ticks sleep 600 ms. It does
        // not count real ticks.
        Thread.sleep(ticks * 50L + 100);
    }

    /** The game log so far (logs/latest.log in the game directory). */
    public static String log() throws IOException {
        // A relative path, so it reads the log of the game in this JVM's working directory. Each
        // call rereads the whole file.
        return Files.readString(Path.of("logs/latest.log"), StandardCharsets.UTF_8);
    }

    /** Quits the game as `quit` or `stop` does, and waits until it has stopped. */
    @Override
    public void close() throws Exception {
        if (minecraft != null) {
            // join waits up to the timeout and does not fail if the render thread is still alive
            // afterwards.
            minecraft.stop();
            renderThread.join(TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
        } else {
            // A dedicated server has no thread to join, so it is polled until isRunning turns
            // false. This loop has no timeout.
            server.halt();
            while (server.isRunning()) {
                Thread.sleep(20);
            }
        }
    }

    /** What a separate game process printed, and how it ended. */
    public record ProcessResult(int exitCode, String output) {
    }

    /**
     * Runs a main class of this build in a new JVM in the given game directory, typing the given input
     * on its standard input, as a user starts the game.
     */
    public static ProcessResult runProcess(Path gameDir, List<String> jvmArgs, String mainClass, String input) throws Exception {
        Files.createDirectories(gameDir);
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmArgs);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        // stderr is merged into stdout so one reader drains both, and a full pipe cannot stall the
        // child.
        Process process = new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true).start();
        // The reader starts before stdin is written, so a child that prints a lot before reading
        // its input cannot deadlock with this thread.
        CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> {
            try {
                return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the child end of input after the typed lines. An empty input closes
        // it at once.
        process.getOutputStream().close();
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            // After the forced kill the output stream ends, so the reader finishes. Exit code -1
            // marks the timeout.
            process.destroyForcibly();
            return new ProcessResult(-1, output.get(10, TimeUnit.SECONDS) + "\n[harness] process timed out");
        }
        return new ProcessResult(process.exitValue(), output.get(10, TimeUnit.SECONDS));
    }
}
