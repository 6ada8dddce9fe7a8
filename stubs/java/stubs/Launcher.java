package stubs;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (host side, not this project's code): launches MainActivity under Robolectric with the
 * phone and devices of a scenario file, then works through its steps, printing one JSON line for
 * each: Capacitor's answer to a plugin call, or what a back press or lifecycle step did.
 *
 * <p>Steps: {"call": method, "options": {...}, "async": true (do not wait)}, {"back": the page's
 * answer to window.__ajaquaOnBack}, {"lifecycle": "pause" | "resume" | "destroy"}, {"wait": ms}.
 */
public final class Launcher {
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Launcher SCENARIO.json");
            System.exit(2);
        }
        System.setProperty("ajaqua.scenario", args[0]);
        Result r = new JUnitCore().run(Run.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The run inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private final PrintStream out =
            new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

        @Test
        public void run() throws Exception {
            String path = System.getProperty("ajaqua.scenario");
            JSONObject scenario = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            try (Host host = Host.start(scenario)) {
                host.onAnswer(a -> out.println(a));
                out.println(new JSONObject().put("step", "start").put("bound", host.phone.bound()));
                List<String> pending = new ArrayList<>();
                JSONArray steps = scenario.optJSONArray("steps");
                for (int i = 0; steps != null && i < steps.length(); i++) {
                    JSONObject s = steps.getJSONObject(i);
                    if (s.has("call")) {
                        String id = host.send(s.getString("call"), s.optJSONObject("options"));
                        if (s.optBoolean("async")) {
                            pending.add(id);
                        } else {
                            host.await(id, 150_000);
                        }
                    } else if (s.has("back")) {
                        out.println(host.back(s.isNull("back") ? null : s.getString("back")));
                    } else if (s.has("lifecycle")) {
                        String what = s.getString("lifecycle");
                        switch (what) {
                            case "pause": host.controller.pause(); break;
                            case "resume": host.controller.resume(); break;
                            case "destroy": host.controller.pause().stop().destroy(); break;
                            default: throw new IllegalArgumentException("lifecycle " + what);
                        }
                        host.pump(50);
                        out.println(new JSONObject().put("step", what).put("bound", host.phone.bound())
                            .put("listeners", host.phone.listenerCount()));
                    } else if (s.has("wait")) {
                        host.pump(s.getLong("wait"));
                    }
                }
                for (String id : pending) {
                    host.await(id, 150_000);
                }
            }
        }
    }
}
