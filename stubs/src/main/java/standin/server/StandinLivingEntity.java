// Stand-in server: an in-memory LivingEntity: health and attributes, potion effects, equipment, what it looks at.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** A living entity. It dies when its health reaches 0; a mob that dies leaves the world. */
public class StandinLivingEntity extends StandinEntity implements LivingEntity {

    private double health = 20;
    private Player killer;
    private final Map<Attribute, Attr> attributes = new LinkedHashMap<>();
    /** Each effect with the server tick it was given at. */
    private final Map<PotionEffectType, Map.Entry<PotionEffect, Long>> effects = new LinkedHashMap<>();
    private final EntityEquipment equipment;

    StandinLivingEntity(EntityType type, Location at) {
        this(type, UUID.randomUUID(), at);
    }

    protected StandinLivingEntity(EntityType type, UUID id, Location at) {
        super(type, id, at);
        attributes.put(Attribute.MAX_HEALTH, new Attr(20));
        attributes.put(Attribute.SCALE, new Attr(1));
        equipment = this instanceof StandinPlayer ? null : new StandinEntityEquipment(this);
    }

    /** Height of the eyes above the feet. */
    double eyeHeight() {
        return 1.5;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    private double maxHealth() {
        return attributes.get(Attribute.MAX_HEALTH).getValue();
    }

    @Override
    public double getHealth() {
        return Math.min(health, maxHealth());
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth())
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + maxHealth());
        this.health = health;
        if (health == 0) die();
    }

    @Override
    public void damage(double amount) {
        if (isDead()) return;
        health = Math.max(0, getHealth() - amount);
        if (health == 0) die();
    }

    /** Health reached 0: the server's death event, then a mob leaves the world. */
    void die() {
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this, new DamageSource() {}, new ArrayList<>(), 0));
        remove();
    }

    /** The server's part when a player kills this entity: it is the killer, and the entity dies. */
    public void killedBy(Player killer) {
        this.killer = killer;
        damage(getHealth());
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), Map.entry(effect, now()));
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    /** The effects still running, each with the ticks it has left. */
    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> out = new ArrayList<>();
        long now = now();
        effects.values().removeIf(e -> e.getKey().getDuration() >= 0
                && e.getValue() + e.getKey().getDuration() <= now);
        for (Map.Entry<PotionEffect, Long> e : effects.values()) {
            PotionEffect p = e.getKey();
            int left = p.getDuration() < 0 ? -1 : (int) (e.getValue() + p.getDuration() - now);
            out.add(new PotionEffect(p.getType(), left, p.getAmplifier(), p.isAmbient(), p.hasParticles(),
                    p.hasIcon()));
        }
        return out;
    }

    private static long now() {
        return ((StandinServer) Bukkit.getServer()).currentTick();
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    /** The player that killed this entity ({@link #killedBy}), or null. */
    @Override
    public Player getKiller() {
        return killer;
    }

    /** No one is under water here: the air stays full. */
    @Override
    public int getRemainingAir() {
        return getMaximumAir();
    }

    @Override
    public int getMaximumAir() {
        return 300;
    }

    /** The first solid block along the line of sight (blocks with no item form, like water, are passed). */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getLocation().add(0, eyeHeight(), 0);
        Vector d = eye.getDirection().multiply(0.05);
        for (int i = 0; i <= maxDistance * 20; i++) {
            Block b = eye.getBlock();
            Material m = b.getType();
            if (!m.isAir() && m.isItem()) return b;
            eye.add(d.getX(), d.getY(), d.getZ());
        }
        return null;
    }

    /** The first other entity along the line of sight, before any solid block. */
    @Override
    public Entity getTargetEntity(int maxDistance) {
        Location eye = getLocation().add(0, eyeHeight(), 0);
        Vector d = eye.getDirection().multiply(0.05);
        Collection<Entity> near = world().getNearbyEntities(eye, maxDistance + 1, maxDistance + 3, maxDistance + 1);
        near.remove(this);
        for (int i = 0; i <= maxDistance * 20; i++) {
            for (Entity e : near) {
                Location p = e.getLocation();
                if (Math.abs(p.getX() - eye.getX()) <= 0.3 && Math.abs(p.getZ() - eye.getZ()) <= 0.3
                        && eye.getY() >= p.getY() && eye.getY() <= p.getY() + 1.8) return e;
            }
            Material m = eye.getBlock().getType();
            if (!m.isAir() && m.isItem()) return null;
            eye.add(d.getX(), d.getY(), d.getZ());
        }
        return null;
    }

    /** An attribute value with no modifiers: the value is the base value. */
    private static final class Attr implements AttributeInstance {
        private double base;

        Attr(double base) {
            this.base = base;
        }

        @Override
        public void setBaseValue(double value) {
            base = value;
        }

        @Override
        public double getValue() {
            return base;
        }
    }

    /** A mob: a living entity with a behaviour of its own (none is simulated). */
    static final class MobEntity extends StandinLivingEntity implements Mob {
        MobEntity(EntityType type, Location at) {
            super(type, at);
        }
    }
}
