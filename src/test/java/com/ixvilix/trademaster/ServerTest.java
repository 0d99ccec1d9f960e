package com.ixvilix.trademaster;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the plugin on the stand-in server in a fresh folder and types console lines, as an admin would. */
public abstract class ServerTest {

    @TempDir
    protected File dir;
    protected StandInServer server;
    private final Map<String, Object> config = new LinkedHashMap<String, Object>();
    private int mark;
    private int runStart;

    /** A config.yml setting for the next start, by its dotted path. */
    protected void config(String path, Object value) {
        config.put(path, value);
    }

    protected void start() throws Exception {
        File data = new File(dir, "plugins/TradeMaster");
        data.mkdirs();
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(
                new InputStreamReader(getClass().getResourceAsStream("/config.yml"), "UTF-8"));
        config.put("settings.confirm-delay", config.containsKey("settings.confirm-delay")
                ? config.get("settings.confirm-delay") : 0);
        for (Map.Entry<String, Object> e : config.entrySet()) yml.set(e.getKey(), e.getValue());
        yml.save(new File(data, "config.yml"));
        server = new StandInServer(dir, new PrintStream(new OutputStream() {
            @Override public void write(int b) { }
        }));
        server.start();
        mark = server.output().size();
    }

    protected void restart() throws Exception {
        server.stop();
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** Types the lines and returns what was printed since the last call. */
    protected List<String> run(String... lines) {
        runStart = mark;
        for (String line : lines) server.run(line);
        return fresh();
    }

    protected List<String> fresh() {
        List<String> all = server.output();
        List<String> out = new ArrayList<String>(all.subList(Math.min(mark, all.size()), all.size()));
        mark = all.size();
        return out;
    }

    /** Waits up to five seconds for a printed line containing the text and returns it. */
    protected String await(String text) throws InterruptedException {
        return find(until(text), text);
    }

    /**
     * Every line printed from the start of the last run until one contains the text: replies through the
     * IO thread may come before that run returns, or later.
     */
    protected List<String> until(String text) throws InterruptedException {
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < 100 && !has(seen, text); i++) {
            if (i > 0) Thread.sleep(50);
            List<String> all = server.output();
            mark = all.size();
            seen = new ArrayList<String>(all.subList(Math.min(runStart, all.size()), all.size()));
        }
        find(seen, text);
        return seen;
    }

    /** The lines since the last call that contain the text, after a short settle. */
    protected static String find(List<String> lines, String text) {
        for (String line : lines) {
            if (line.contains(text)) return line;
        }
        fail("no line with \"" + text + "\" in:\n" + String.join("\n", lines));
        return null;
    }

    protected static boolean has(List<String> lines, String text) {
        for (String line : lines) {
            if (line.contains(text)) return true;
        }
        return false;
    }

    /** Two players in a trade with each other, both with the menu open. */
    protected void trading() throws Exception {
        start();
        run("join Alice", "join Bob", "Alice /trade Bob", "Bob /trade accept");
    }
}
