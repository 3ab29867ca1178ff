// Stand-in for Paper 1.21.4's org.bukkit.attribute.AttributeInstance: an entity's value of one attribute.
package org.bukkit.attribute;

/** One attribute of one entity: its base value and the value in effect. */
public interface AttributeInstance {

    void setBaseValue(double value);

    /** The value in effect (the base value with any modifiers applied). */
    double getValue();
}
