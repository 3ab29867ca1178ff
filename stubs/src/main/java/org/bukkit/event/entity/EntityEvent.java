// Stand-in for Paper 1.21.4's org.bukkit.event.entity.EntityEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** An event about an entity. */
public abstract class EntityEvent extends Event {

    protected Entity entity;

    public EntityEvent(Entity what) {
        this.entity = what;
    }

    public Entity getEntity() {
        return entity;
    }
}
