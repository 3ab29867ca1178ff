// Stand-in for Paper 1.21.4's org.bukkit.configuration.serialization.ConfigurationSerializable.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * An object a configuration can store. It is saved as its {@link #serialize()} map under the key
 * {@code ==} naming its class, and read back through the class's static {@code deserialize(Map)}.
 */
public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
