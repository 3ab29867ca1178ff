// Stand-in for WorldEdit 7's com.sk89q.worldedit.world.World: a named extent.
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.extent.Extent;

public interface World extends Extent {

    String getName();
}
