// Stand-in of the Bukkit API, written from what the Upgrader plug-in calls; not the real server API.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.CancellableEvent;

/** A console line, without a slash. */
public class ServerCommandEvent extends CancellableEvent {
    private final CommandSender sender;
    private final String command;

    public ServerCommandEvent(CommandSender sender, String command) {
        this.sender = sender;
        this.command = command;
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getCommand() {
        return command;
    }
}
