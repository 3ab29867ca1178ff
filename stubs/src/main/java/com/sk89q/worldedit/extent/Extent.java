// Stand-in for WorldEdit 7's Extent: only the type, which a Location holds.
package com.sk89q.worldedit.extent;

public interface Extent {
}
