// Stand-in for Paper 1.21.4's org.bukkit.Sound: common sounds as constants, looked up by key or by constant name.
package org.bukkit;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

/** A sound the server can play; each constant's key is its sound event. */
public interface Sound extends Keyed {

    Sound AMBIENT_CAVE = sound("ambient.cave");
    Sound BLOCK_ANVIL_LAND = sound("block.anvil.land");
    Sound BLOCK_ANVIL_USE = sound("block.anvil.use");
    Sound BLOCK_BELL_USE = sound("block.bell.use");
    Sound BLOCK_CHEST_CLOSE = sound("block.chest.close");
    Sound BLOCK_CHEST_OPEN = sound("block.chest.open");
    Sound BLOCK_GLASS_BREAK = sound("block.glass.break");
    Sound BLOCK_LEVER_CLICK = sound("block.lever.click");
    Sound BLOCK_NOTE_BLOCK_BASS = sound("block.note_block.bass");
    Sound BLOCK_NOTE_BLOCK_BELL = sound("block.note_block.bell");
    Sound BLOCK_NOTE_BLOCK_CHIME = sound("block.note_block.chime");
    Sound BLOCK_NOTE_BLOCK_HARP = sound("block.note_block.harp");
    Sound BLOCK_NOTE_BLOCK_PLING = sound("block.note_block.pling");
    Sound BLOCK_PORTAL_TRAVEL = sound("block.portal.travel");
    Sound BLOCK_STONE_BREAK = sound("block.stone.break");
    Sound ENTITY_ARROW_HIT_PLAYER = sound("entity.arrow.hit_player");
    Sound ENTITY_BAT_TAKEOFF = sound("entity.bat.takeoff");
    Sound ENTITY_BLAZE_SHOOT = sound("entity.blaze.shoot");
    Sound ENTITY_CAT_AMBIENT = sound("entity.cat.ambient");
    Sound ENTITY_CHICKEN_EGG = sound("entity.chicken.egg");
    Sound ENTITY_ENDER_DRAGON_GROWL = sound("entity.ender_dragon.growl");
    Sound ENTITY_ENDERMAN_TELEPORT = sound("entity.enderman.teleport");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = sound("entity.experience_orb.pickup");
    Sound ENTITY_FIREWORK_ROCKET_LAUNCH = sound("entity.firework_rocket.launch");
    Sound ENTITY_GENERIC_EXPLODE = sound("entity.generic.explode");
    Sound ENTITY_ITEM_BREAK = sound("entity.item.break");
    Sound ENTITY_ITEM_PICKUP = sound("entity.item.pickup");
    Sound ENTITY_LIGHTNING_BOLT_THUNDER = sound("entity.lightning_bolt.thunder");
    Sound ENTITY_PLAYER_BURP = sound("entity.player.burp");
    Sound ENTITY_PLAYER_HURT = sound("entity.player.hurt");
    Sound ENTITY_PLAYER_LEVELUP = sound("entity.player.levelup");
    Sound ENTITY_VILLAGER_NO = sound("entity.villager.no");
    Sound ENTITY_VILLAGER_YES = sound("entity.villager.yes");
    Sound ENTITY_WITHER_SPAWN = sound("entity.wither.spawn");
    Sound ENTITY_ZOMBIE_AMBIENT = sound("entity.zombie.ambient");
    Sound ITEM_TOTEM_USE = sound("item.totem.use");
    Sound MUSIC_DISC_CAT = sound("music_disc.cat");
    Sound UI_BUTTON_CLICK = sound("ui.button.click");
    Sound UI_TOAST_CHALLENGE_COMPLETE = sound("ui.toast.challenge_complete");

    /**
     * Each constant only holds its key, and just the listed sounds exist; Paper's constants are
     * fetched from the sound registry.
     */
    private static Sound sound(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return () -> k;
    }

    /**
     * The sound whose constant has that name (ENTITY_PLAYER_LEVELUP).
     *
     * @throws IllegalArgumentException if there is none
     */
    @Deprecated
    static @NotNull Sound valueOf(@NotNull String name) {
        try {
            // Only an exact constant name matches here: ENTITY_PLAYER_LEVELUP works, but
            // entity_player_levelup throws. Paper also tries the name as a registry key and
            // compares case-insensitively.
            Field f = Sound.class.getField(name);
            if (f.getType() == Sound.class) return (Sound) f.get(null);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            // not a constant of this interface
        }
        throw new IllegalArgumentException("No sound found with the name " + name);
    }
}
