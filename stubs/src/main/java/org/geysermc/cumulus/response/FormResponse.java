// Stand-in for Cumulus 1.1's org.geysermc.cumulus.response.FormResponse.
package org.geysermc.cumulus.response;

/** A player's answer to a form. */
public interface FormResponse {
}
