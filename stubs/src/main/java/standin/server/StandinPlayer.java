// Stand-in server: an in-memory Player; what is sent to it is printed through StandinServer#out.
package standin.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * A player, one per name for the server's life: online between {@link #connected()} and the server's quit.
 * Output: {@code [Alex] chat}, {@code [Alex actionbar]}, {@code [Alex title]}, {@code [Alex subtitle]},
 * {@code [Alex bossbar]}, {@code [Alex inventory]} (the title of what opens) and {@code [Alex kick]}.
 */
public final class StandinPlayer extends StandinLivingEntity implements Player {

    private final StandinServer server;
    private final String name;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private final Map<String, Boolean> permissions = new HashMap<>();
    private InventoryView open;
    private int sessions;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int food = 20;
    private float saturation = 5;
    private int level;
    private float exp;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;

    /** A player at the first world's spawn; {@code name} is null for a UUID the server never saw. */
    public StandinPlayer(StandinServer server, String name, UUID id) {
        super(EntityType.PLAYER, id, ((StandinWorld) server.getWorlds().get(0)).getSpawnLocation());
        this.server = server;
        this.name = name;
    }

    /** The server calls this as the player comes online, before PlayerJoinEvent. */
    public void connected() {
        sessions++;
    }

    /** The server calls this as the player goes, before PlayerQuitEvent: what the player has open is closed. */
    public void disconnecting() {
        closeInventory();
    }

    /** As Paper: a plug-in's teleport goes through PlayerTeleportEvent, and a new world through PlayerChangedWorldEvent. */
    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, getLocation(), to.clone(), TeleportCause.PLUGIN);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        World from = getWorld();
        super.teleport(e.getTo());
        if (from != getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    /** Grants (true) or denies (false) a permission, whatever the operator status. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    private void send(String channel, Component text) {
        if (isOnline()) server.out(channel == null ? name : name + " " + channel, text);
    }

    // --- identity, connection and permissions ---

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Component displayName() {
        return Component.text(name);
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    /** True from the second session on. */
    @Override
    public boolean hasPlayedBefore() {
        return sessions > 1;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public InetSocketAddress getAddress() {
        return isOnline() ? new InetSocketAddress(InetAddress.getLoopbackAddress(), 0) : null;
    }

    /** Players connect from this machine. */
    @Override
    public int getPing() {
        return 0;
    }

    @Override
    public Locale locale() {
        return Locale.US;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean isPermissionSet(String permission) {
        return permissions.containsKey(permission);
    }

    /** A permission granted or denied to the player, else operators only. */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, op);
    }

    /** PlayerKickEvent; unless cancelled the reason is shown and the player leaves. */
    @Override
    public void kick(Component message) {
        if (!isOnline()) return;
        Component reason = message == null ? Component.text("Expulsado del servidor") : message;
        PlayerKickEvent e = new PlayerKickEvent(this, reason,
                Component.text(name + " ha abandonado la partida", NamedTextColor.YELLOW), PlayerKickEvent.Cause.PLUGIN);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        send("kick", e.reason());
        server.quit(name);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /** Says the line in chat, or runs it as a command when it starts with '/'. */
    @Override
    public void chat(String msg) {
        server.chat(name, msg);
    }

    /** Checks the channel is registered as on Paper; no proxy listens here, so the message goes nowhere. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel `"
                    + channel + "'.");
    }

    /** The client's command list is not modelled. */
    @Override
    public void updateCommands() {
    }

    // --- what the player is sent ---

    @Override
    public void sendMessage(Component message) {
        send(null, message);
    }

    @Override
    public void sendActionBar(Component message) {
        send("actionbar", message);
    }

    @Override
    public void showTitle(Title title) {
        if (!title.title().equals(Component.empty())) send("title", title.title());
        if (!title.subtitle().equals(Component.empty())) send("subtitle", title.subtitle());
    }

    @Override
    public void showBossBar(BossBar bar) {
        send("bossbar", bar.name());
    }

    /** No client plays sounds here. */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
    }

    @Override
    public void stopSound(Sound sound) {
    }

    @Override
    public void stopSound(String sound) {
    }

    @Override
    public void stopAllSounds() {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
        StandinWorld.checkParticleData(particle, data);
    }

    // --- body ---

    @Override
    double eyeHeight() {
        return 1.62;
    }

    /** Players in creative or spectator take no damage. */
    @Override
    public void damage(double amount) {
        if (gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE) super.damage(amount);
    }

    /** A dead player stays where it fell, at 0 health; the server fires PlayerDeathEvent and shows its message. */
    @Override
    void die() {
        PlayerDeathEvent e = new PlayerDeathEvent(this, new DamageSource() {}, new ArrayList<>(), 0, 0, 0, 0,
                Component.text(name + " murió"));
        server.getPluginManager().callEvent(e);
        if (e.deathMessage() != null) server.broadcast(e.deathMessage());
    }

    @Override
    public int getFoodLevel() {
        return food;
    }

    @Override
    public void setFoodLevel(int value) {
        food = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** PlayerGameModeChangeEvent; unless cancelled the mode changes, and with it whether the player may fly. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent e = new PlayerGameModeChangeEvent(this, mode,
                PlayerGameModeChangeEvent.Cause.PLUGIN, null);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || flying && allowFlight;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight)
            throw new IllegalArgumentException("Player is not allowed to fly (check #getAllowFlight())");
        flying = value;
    }

    // --- experience ---

    /** Points from one level to the next, as in the game. */
    private static int pointsToNext(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    /** Adds points: the progress fills and levels go up (or down, for a negative amount). */
    @Override
    public void giveExp(int amount) {
        exp += (float) amount / pointsToNext(level);
        while (exp < 0) {
            if (level == 0) {
                exp = 0;
                break;
            }
            float points = exp * pointsToNext(level);
            giveExpLevels(-1);
            exp = 1 + points / pointsToNext(level);
        }
        while (exp >= 1) {
            float points = (exp - 1) * pointsToNext(level);
            giveExpLevels(1);
            exp = points / pointsToNext(level);
        }
    }

    @Override
    public void giveExpLevels(int amount) {
        level = (int) Math.min(Integer.MAX_VALUE, (long) level + amount);
        if (level < 0) {
            level = 0;
            exp = 0;
        }
    }

    /** The points of the levels reached plus those of the progress into the current one. */
    @Override
    public int calculateTotalExperiencePoints() {
        int points = 0;
        for (int l = 0; l < level; l++) points += pointsToNext(l);
        return points + Math.round(exp * pointsToNext(level));
    }

    @Override
    public void setExperienceLevelAndProgress(int totalExperience) {
        if (totalExperience < 0)
            throw new IllegalArgumentException("Total experience points must not be negative (" + totalExperience + ")");
        int l = 0;
        int left = totalExperience;
        while (left >= pointsToNext(l)) left -= pointsToNext(l++);
        level = l;
        exp = (float) left / pointsToNext(l);
    }

    // --- inventory ---

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public EntityEquipment getEquipment() {
        return inventory;
    }

    /** What the player has open; with nothing open, its own inventory and crafting grid. */
    @Override
    public InventoryView getOpenInventory() {
        if (open != null) return open;
        Component crafting = Component.text(InventoryType.CRAFTING.getDefaultTitle());
        return new StandinInventoryView(this, new StandinInventory(this, InventoryType.CRAFTING, crafting), inventory,
                crafting);
    }

    /** Closes what is open, then InventoryOpenEvent; unless cancelled the inventory opens and its title is shown. */
    @Override
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        Component title = ((StandinInventory) inv).title();
        InventoryView view = new StandinInventoryView(this, inv, inventory, title);
        InventoryOpenEvent e = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        open = view;
        send("inventory", title);
        return view;
    }

    /** InventoryCloseEvent for what is open, if anything is. */
    @Override
    public void closeInventory() {
        InventoryView view = open;
        if (view == null) return;
        open = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    @Override
    public String toString() {
        return "StandinPlayer{name=" + name + "}";
    }
}
