// Stand-in server host (stubs/): the console as a command sender; it has every permission.
package standin;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class ConsoleSender implements CommandSender {

    private final Server server;

    public ConsoleSender(Server server) {
        this.server = server;
    }

    /** Prints "[Console] text" for each line. */
    @Override
    public void sendMessage(String message) {
        if (message == null) {
            return;
        }
        for (String line : message.split("\n", -1)) {
            server.print("[Console] " + line);
        }
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
