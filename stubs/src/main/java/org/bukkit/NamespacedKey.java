// Paper API stand-in.
package org.bukkit;

public record NamespacedKey(String namespace, String getKey) { }
