// Paper API stand-in.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Paper's message can be replaced; this record's cannot.
 */
public record PlayerAdvancementDoneEvent(Player getPlayer, Advancement getAdvancement, Component message) implements Event { }
