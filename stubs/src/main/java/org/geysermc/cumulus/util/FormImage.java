// Stand-in for Cumulus 1.1's org.geysermc.cumulus.util.FormImage.
package org.geysermc.cumulus.util;

/** A button image. */
public interface FormImage {

    /** Where the image comes from. */
    enum Type {
        PATH, URL
    }
}
