package com.valtefen.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The site's stand-in, started as the README starts it, and the lines it prints. */
public final class Site implements AutoCloseable {
    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public Site(String... tokens) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/SiteStub.java"));
        cmd.addAll(Arrays.asList(tokens));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) { }
        });
        reader.setDaemon(true);
        reader.start();
        await("stand-in on port 443");
    }

    /** The next printed line holding every part, skipping the others; fails after 20 s without one. */
    public String await(String... parts) throws InterruptedException {
        while (true) {
            String line = lines.poll(20, TimeUnit.SECONDS);
            assertNotNull("the site printed no line with " + Arrays.toString(parts), line);
            if (Arrays.stream(parts).allMatch(line::contains)) return line;
        }
    }

    /** Waits for work on the app's own threads. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    @Override public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
