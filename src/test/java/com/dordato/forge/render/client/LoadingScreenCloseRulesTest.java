package com.dordato.forge.render.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.dordato.forge.GameHarness;

/** With instant close off the optimizer closes the level-loading screen on the player's chunk, or at the maximum time. */
class LoadingScreenCloseRulesTest {
    /**
     * Starts the client in its own game directory with the given loading-screen config and types
     * `/Dordato loading stats` and `quit` once the loading screen has been closed; answers what it printed.
     */
    static String run(String dir, String config) throws Exception {
        // Each test gets its own directory, so configs and worlds from different runs never mix.
        Path gameDir = Path.of(dir);
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/Dordato-loading.properties"), config);
        // The client runs with the same Java binary and classpath as the test JVM.
        List<String> command = List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main");
        Process process = new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true).start();
        // After the timeout the client is killed. Its output then ends, so a hung client still
        // ends the read loop and fails on the exit code.
        CompletableFuture.delayedExecutor(GameHarness.TIMEOUT_SECONDS, TimeUnit.SECONDS).execute(process::destroyForcibly);
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                Writer input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line; (line = reader.readLine()) != null; ) {
                out.append(line).append('\n');
                // The commands are sent only after the screen has closed, so the stats include it.
                // "quit" ends the client, which ends the read loop.
                if (line.contains("Loading screen closed after")) {
                    input.write("/Dordato loading stats\nquit\n");
                    input.flush();
                }
            }
        }
        String printed = out.toString();
        assertEquals(0, process.waitFor(), printed);
        assertFalse(printed.contains("FATAL ERROR") || printed.contains("/ERROR]"), printed);
        assertTrue(printed.contains("[CHAT]   Screens optimized: 1"), printed);
        return printed;
    }

    private static long closedAfter(String out, String reason) {
        // The reason is quoted so any characters in it match literally.
        Matcher m = Pattern.compile("Loading screen closed after (\\d+)ms - reason: " + Pattern.quote(reason)).matcher(out);
        assertTrue(m.find(), out);
        return Long.parseLong(m.group(1));
    }

    @Test
    void closesOnThePlayerChunk() throws Exception {
        String out = run("close-player-chunk", "instantClose=false\nwaitForPlayerChunk=true\nwaitForSurroundingChunks=false\n");
        long ms = closedAfter(out, "Player chunk loaded");
        // Closing well before the default maximum shows that the player chunk triggered the close,
        // not the time limit.
        assertTrue(ms < 5000, "before the maximum time: " + ms);
        // The screen must close only after joining the world.
        assertTrue(out.indexOf("Joined the integrated server's world") < out.indexOf("Loading screen closed after"), out);
    }

    @Test
    void closesOnTheSurroundingChunks() throws Exception {
        String out = run("close-surrounding", "instantClose=false\nwaitForPlayerChunk=false\nwaitForSurroundingChunks=true\nsurroundingChunkRadius=1\n");
        assertTrue(closedAfter(out, "Surrounding chunks loaded") < 5000, out);
    }

    @Test
    void closesAtTheMaximumTime() throws Exception {
        String out = run("close-max-time", "instantClose=false\nreducedDelay=false\nwaitForPlayerChunk=false\n"
                + "waitForSurroundingChunks=false\nmaxLoadingTime=1500\n");
        long ms = closedAfter(out, "Maximum loading time reached");
        // maxLoadingTime=1500 ms. The close must come no earlier than that, and before 4000 ms to
        // leave slack for the tick timing.
        assertTrue(ms >= 1500 && ms < 4000, "at the maximum time: " + ms);
    }
}
