// Stand-in plug-in "WorldGuard": on enable, sets WorldGuard's platform with regions kept in memory.
package standin.plugins;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        RegionContainer regions = new RegionContainer() {
            @Override
            protected RegionManager load(World world) {
                return new RegionManager();
            }
        };
        WorldGuardPlatform platform = () -> regions;
        // Unlike real WorldGuard, nothing else runs on enable: no configuration, listeners or
        // saved regions.
        WorldGuard.getInstance().setPlatform(platform);
    }
}
