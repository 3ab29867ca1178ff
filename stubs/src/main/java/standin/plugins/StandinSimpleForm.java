// Stand-in: the Cumulus SimpleForm that SimpleForm.builder() builds; keeps its buttons and result handlers.
package standin.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

/** A built simple form: title, content, button labels and what runs on the answer. */
public final class StandinSimpleForm implements SimpleForm {

    private final String title;
    private final String content;
    private final List<String> buttons;
    private final Consumer<SimpleFormResponse> valid;
    private final Runnable closed;

    private StandinSimpleForm(Builder b) {
        title = b.title;
        content = b.content;
        buttons = List.copyOf(b.buttons);
        valid = b.valid;
        closed = b.closed;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String content() {
        return content;
    }

    /** The button labels, an image shown as {@code text (TYPE data)}. */
    public List<String> buttons() {
        return buttons;
    }

    /** The player presses button {@code index}; an index outside the form is an invalid answer. */
    void answer(int index) {
        if (index < 0 || index >= buttons.size()) {
            close();
        } else if (valid != null) {
            valid.accept(() -> index);
        }
    }

    /** The player closes the form. */
    void close() {
        if (closed != null) {
            closed.run();
        }
    }

    /** Builds a {@link StandinSimpleForm}. */
    public static final class Builder implements SimpleForm.Builder {

        private String title = "";
        private String content = "";
        private final List<String> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> valid;
        private Runnable closed;

        @Override
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        @Override
        public Builder content(String content) {
            this.content = content;
            return this;
        }

        @Override
        public Builder button(String text, FormImage.Type type, String data) {
            buttons.add(text + " (" + type + " " + data + ")");
            return this;
        }

        @Override
        public Builder button(String text) {
            buttons.add(text);
            return this;
        }

        @Override
        public Builder validResultHandler(Consumer<SimpleFormResponse> validResultHandler) {
            valid = validResultHandler;
            return this;
        }

        @Override
        public Builder closedOrInvalidResultHandler(Runnable closedOrInvalidResultHandler) {
            closed = closedOrInvalidResultHandler;
            return this;
        }

        @Override
        public SimpleForm build() {
            return new StandinSimpleForm(this);
        }
    }
}
