// Stand-in for Cumulus 1.1's org.geysermc.cumulus.form.util.FormBuilder.
package org.geysermc.cumulus.form.util;

import java.util.function.Consumer;

import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.response.FormResponse;

/** Builds a form and its result handlers. */
public interface FormBuilder<T extends FormBuilder<T, F, R>, F extends Form, R extends FormResponse> {

    T title(String title);

    T validResultHandler(Consumer<R> validResultHandler);

    T closedOrInvalidResultHandler(Runnable closedOrInvalidResultHandler);

    F build();
}
