// Stand-in for Paper 1.21.4's org.bukkit.plugin.ServicePriority.
package org.bukkit.plugin;

/** How much a service provider is preferred over others for the same service. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
