// Paper API stand-in.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.*;

/**
 * Unlike Paper, the message stays fixed here, with no setter, renderer or viewers.
 */
public class AsyncChatEvent implements Event, Cancellable {
    private final Player player; private final Component message; private boolean cancelled;
    public AsyncChatEvent(Player player, Component message) { this.player = player; this.message = message; }
    public Player getPlayer() { return player; }
    public Component message() { return message; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
