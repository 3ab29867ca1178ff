// Stand-in for Cumulus 1.1's org.geysermc.cumulus.form.SimpleForm: a form of buttons.
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

import standin.plugins.StandinSimpleForm;

/** A form with a text and a list of buttons. */
public interface SimpleForm extends Form {

    String content();

    static Builder builder() {
        return new StandinSimpleForm.Builder();
    }

    /** Builds a {@link SimpleForm}. */
    interface Builder extends FormBuilder<Builder, SimpleForm, SimpleFormResponse> {

        Builder content(String content);

        Builder button(String text, FormImage.Type type, String data);

        Builder button(String text);
    }
}
