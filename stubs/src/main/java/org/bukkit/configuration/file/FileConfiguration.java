// Paper API stand-in.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    public FileConfiguration(Path file) throws IOException { Map<String, Object> read = new Yaml().load(Files.readString(file)); if (read != null) values.putAll(read); }
    /**
     * Keys are flat here, whereas Bukkit splits paths on dots into nested sections.
     */
    public String getString(String path, String def) { return Objects.toString(values.get(path), def); }
    public void set(String path, Object value) { values.put(path, value); }
    public void save(Path file) throws IOException { Files.writeString(file, new Yaml().dumpAsMap(values)); }
}
