package com.raldetec.herdrconnect;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app: MainActivity under Robolectric, the Android host. Each line of standard input is
 * either a message exactly as the page posts it (JSON) or a host line: !dialog yes|no|cancel,
 * !pick FILE..., !save FILE, !grant-install, !deny-install, !wait MS, !quit. Prints every call the
 * page receives, each dialog, each started activity and the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void session() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {}
            lines.add("!quit");
        });
        reader.setDaemon(true);
        reader.start();
        Host host = new Host(System.out);
        while (true) {
            host.idle();
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null || line.isBlank()) continue;
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                case "!quit": host.close(); return;
                case "!wait": host.pause(Long.parseLong(words[1])); break;
                case "!dialog": host.press(words.length > 1 ? words[1] : "yes"); break;
                case "!pick": host.pick(Arrays.stream(words).skip(1).map(File::new).toArray(File[]::new)); break;
                case "!save": host.save(words.length > 1 ? new File(words[1]) : null); break;
                case "!grant-install": host.install(true); break;
                case "!deny-install": host.install(false); break;
                default: host.post(line);
                }
            } catch (AssertionError | Exception error) {
                System.out.println("host: " + error.getMessage());
            }
        }
    }
}
