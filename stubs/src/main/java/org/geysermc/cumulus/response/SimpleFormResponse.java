// Stand-in for Cumulus 1.1's org.geysermc.cumulus.response.SimpleFormResponse.
package org.geysermc.cumulus.response;

/** The answer to a simple form: the button pressed. */
public interface SimpleFormResponse extends FormResponse {

    int clickedButtonId();
}
