// Stand-in of the Bukkit API, written from what the Upgrader plug-in calls; not the real server API.
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.MemorySection;

public class FileConfiguration extends MemorySection {
    public FileConfiguration(Map<?, ?> values) {
        super(values);
    }
}
