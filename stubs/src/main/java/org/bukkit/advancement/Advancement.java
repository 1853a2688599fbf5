// Paper API stand-in.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

public interface Advancement { NamespacedKey getKey(); }
