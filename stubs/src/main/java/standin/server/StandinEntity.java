// Stand-in server: an in-memory Entity (position, velocity, name, data), with the kinds the world spawns.
package standin.server;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/** An entity of a StandinWorld. Nothing moves it but the plug-in: there is no physics. */
public class StandinEntity implements Entity {

    private final EntityType type;
    private final UUID id;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private int fireTicks;
    private int freezeTicks;
    private Component customName;
    private boolean customNameVisible;
    private boolean removed;
    private final StandinPersistentDataContainer data = new StandinPersistentDataContainer();
    /** Ticks left before the entity goes away by itself; negative: it stays. */
    int ticksToLive = -1;

    protected StandinEntity(EntityType type, UUID id, Location location) {
        this.type = type;
        this.id = id;
        this.location = location.clone();
    }

    /** A new entity of that type at the location (not yet in its world). */
    static StandinEntity create(EntityType type, Location at) {
        Class<? extends Entity> c = type.getEntityClass();
        if (c == Mob.class) return new StandinLivingEntity.MobEntity(type, at);
        if (c == LivingEntity.class) return new StandinLivingEntity(type, at);
        if (c == Firework.class) return new Rocket(at);
        if (c == Projectile.class) return new Thrown(type, at);
        if (c == LightningStrike.class) return new Lightning(at);
        throw new IllegalArgumentException("Cannot spawn an entity for " + (c == null ? type : c.getName()));
    }

    /** One tick of the world: entities with a lifetime age and go. */
    void tick() {
        if (ticksToLive > 0 && --ticksToLive == 0) remove();
    }

    StandinWorld world() {
        return (StandinWorld) location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location to) {
        if (removed) return false;
        StandinWorld from = world();
        location = to.clone();
        if (!(this instanceof StandinPlayer) && from != world()) {
            from.remove(this);
            world().add(this);
        }
        return true;
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    /** Clamped to 0..140, as in the game. */
    @Override
    public void setFreezeTicks(int ticks) {
        if (ticks < 0) throw new IllegalArgumentException("Ticks (" + ticks + ") cannot be less than 0");
        freezeTicks = Math.min(ticks, 140);
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    /** Takes the entity out of its world for good. */
    void remove() {
        removed = true;
        world().remove(this);
    }

    /** No damage event is fired here, so there is none to remember. */
    @Override
    public EntityDamageEvent getLastDamageCause() {
        return null;
    }

    @Override
    public Component customName() {
        return customName;
    }

    @Override
    public void customName(Component customName) {
        this.customName = customName;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
    }

    /** No plug-in here sets metadata. */
    @Override
    public boolean hasMetadata(String metadataKey) {
        return false;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** The custom name as plain text, or the type's name ("Iron Golem"). */
    @Override
    public String getName() {
        if (customName != null) return PlainTextComponentSerializer.plainText().serialize(customName);
        StringBuilder sb = new StringBuilder();
        for (String w : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of an entity");
    }

    @Override
    public boolean isPermissionSet(String name) {
        return false;
    }

    /** Unset permissions default to operators only, and an entity is no operator. */
    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    @Override
    public String toString() {
        return "Standin" + type + "{uuid=" + id + "}";
    }

    /** An item lying on the ground; it despawns after five minutes. */
    static final class DroppedItem extends StandinEntity implements Item {
        private ItemStack stack;

        DroppedItem(Location at, ItemStack stack) {
            super(EntityType.ITEM, UUID.randomUUID(), at);
            this.stack = stack;
            ticksToLive = 6000;
        }

        @Override
        public ItemStack getItemStack() {
            return stack.clone();
        }

        @Override
        public void setItemStack(ItemStack stack) {
            this.stack = stack.clone();
        }
    }

    /** An arrow, snowball, egg or pearl, spawned by the plug-in: nobody shot it. */
    static class Thrown extends StandinEntity implements Projectile {
        Thrown(EntityType type, Location at) {
            super(type, UUID.randomUUID(), at);
        }

        @Override
        public ProjectileSource getShooter() {
            return null;
        }
    }

    /** A firework rocket: it flies 10 ticks per power level (plus 6) and then bursts and is gone. */
    static final class Rocket extends Thrown implements Firework {
        private FireworkMeta meta = (FireworkMeta) Bukkit.getItemFactory().getItemMeta(Material.FIREWORK_ROCKET);
        private boolean shotAtAngle;
        private int age;

        Rocket(Location at) {
            super(EntityType.FIREWORK_ROCKET, at);
        }

        @Override
        void tick() {
            if (++age >= 10 * (1 + meta.getPower()) + 6) remove();
        }

        @Override
        public FireworkMeta getFireworkMeta() {
            return meta.clone();
        }

        @Override
        public void setFireworkMeta(FireworkMeta meta) {
            this.meta = meta.clone();
        }

        @Override
        public void setShotAtAngle(boolean shotAtAngle) {
            this.shotAtAngle = shotAtAngle;
        }
    }

    /** A lightning bolt: it lasts two ticks and hurts nothing. */
    static final class Lightning extends StandinEntity implements LightningStrike {
        Lightning(Location at) {
            super(EntityType.LIGHTNING_BOLT, UUID.randomUUID(), at);
            ticksToLive = 2;
        }
    }
}
