// Stand-in for Cumulus 1.1's org.geysermc.cumulus.form.Form.
package org.geysermc.cumulus.form;

/** A Bedrock form. */
public interface Form {

    String title();
}
