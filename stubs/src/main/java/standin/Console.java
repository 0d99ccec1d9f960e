// Stand-in server host (stubs/): reads console lines from standard input and runs them on the stand-in server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public final class Console {

    private Console() {
    }

    /** args[0]: the working folder (default "run"). Reads lines until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "run");
        dir.mkdirs();
        StandInServer server = new StandInServer(dir, System.out);
        server.start();
        System.out.println("Console ready (folder " + dir.getPath() + "). Try: join Alice, join Bob,"
                + " Alice /trade Bob, Bob /trade accept, view Alice, inv Alice, wait 2, stop");
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equalsIgnoreCase("stop")) {
                break;
            }
            if (echo && !line.trim().isEmpty()) {
                System.out.println("> " + line);
            }
            server.run(line);
        }
        server.stop();
    }
}
