package com.dordato.forge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.dordato.forge.GameHarness;

import org.junit.jupiter.api.Test;

/**
 * The OpenGLOptimizationTest program, run as a user starts it: it runs its 300 frames, exits 0 without an
 * error, and the last report of gl_optimization_test_results.txt holds the figures of those frames.
 */
class OpenGLOptimizationTestRunTest {
    /**
     * One captured number, with a dot or comma as the decimal separator. parse turns the comma
     * into a dot.
     */
    private static final String NUMBER = "([0-9]+(?:[.,][0-9]+)?)";

    @Test
    void runWritesTheFiguresOfTheFramesItRan() throws Exception {
        Path dir = Path.of("gl-optimization-test").toAbsolutePath();
        // Without this, a results file left by an earlier run would pass the file checks even if
        // this run wrote nothing.
        deleteRecursively(dir);

        GameHarness.ProcessResult run = GameHarness.runProcess(dir, List.of(), "com.dordato.forge.client.OpenGLOptimizationTest", "");
        String out = run.output();
        assertEquals(0, run.exitCode(), out);
        assertTrue(out.contains("OpenGL Optimization Test completed successfully"), out);
        assertFalse(out.contains("Test failed") || out.contains("OpenGL error") || out.contains("/ERROR]"), out);

        double runMillis = number(out, "Completed 300 frames in " + NUMBER + " ms");
        assertEquals(300, number(out, "Total Frames: " + NUMBER));
        double drawCallsPerFrame = number(out, "Draw Calls per Frame: " + NUMBER);
        assertTrue(drawCallsPerFrame > 0, out);

        String results = Files.readString(dir.resolve("gl_optimization_test_results.txt"), StandardCharsets.UTF_8);
        // Each report starts at a Timestamp: line, and only the last one is checked. If there is
        // none, lastIndexOf gives -1 and substring throws.
        String lastReport = results.substring(results.lastIndexOf("Timestamp:"));
        Matcher frames = Pattern.compile("FPS: " + NUMBER + " \\(" + NUMBER + " ms avg, " + NUMBER + " ms min, " + NUMBER + " ms max\\)")
                .matcher(lastReport);
        assertTrue(frames.find(), results);
        double fps = parse(frames.group(1));
        double avg = parse(frames.group(2));
        double min = parse(frames.group(3));
        double max = parse(frames.group(4));

        // the average covers all 300 frames: together they take about as long as the run did
        assertTrue(avg > 0 && min <= avg && avg <= max, lastReport);
        // FPS must be 1000 / avg within 1%. For example, an avg of 4 ms means 250 FPS, accepted
        // from 247.5 to 252.5.
        assertEquals(1000.0 / avg, fps, fps * 0.01, lastReport);
        // 300 frames at the average must add up to about the run time, within 20% plus 20 ms. A
        // 1500 ms run allows 1180 to 1820 ms.
        assertEquals(runMillis, avg * 300, runMillis * 0.2 + 20, lastReport);
        assertEquals(drawCallsPerFrame, number(lastReport, "Draw Calls: " + NUMBER + ","), lastReport);
    }

    private static double number(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), "no match for " + regex + " in:\n" + text);
        // Only the first match and its first group count.
        return parse(matcher.group(1));
    }

    private static double parse(String number) {
        return Double.parseDouble(number.replace(',', '.'));
    }

    private static void deleteRecursively(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order deletes each entry before the directory that holds it.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.delete(path);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
