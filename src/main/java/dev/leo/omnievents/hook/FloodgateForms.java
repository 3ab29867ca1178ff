/*
 * Shows Bedrock players simple button forms through Floodgate and Cumulus, which are reached only
 * by reflection. The constructor resolves every class, method and image-type constant once, from
 * the Floodgate plugin's class loader, so a missing API fails construction rather than a later
 * send. isBedrock asks the Floodgate API about a player's UUID. send builds a fresh form per call,
 * wires the button and close callbacks, and sends it. Both methods turn any reflection or runtime
 * failure into false instead of throwing.
 */
package dev.leo.omnievents.hook;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Bedrock forms through Floodgate and Cumulus, reflected so the plugin does
 * not need the dependency.
 *
 * <ul>
 *   <li>a button image starting with http is sent as a URL image, any other
 *       non-blank image as a path image</li>
 *   <li>the content is only set when it is not empty</li>
 *   <li>the clicked button id is passed on as an int; if it cannot be read,
 *       the close handler runs instead</li>
 * </ul>
 */
public final class FloodgateForms implements Forms {

    /**
     * Resolved once in the constructor and shared by every call; Floodgate's API instance is
     * fetched anew through getInstance on each use.
     */
    private final Method getInstance, isFloodgatePlayer, sendForm;
    private final Method builder, title, content, button, buttonImage, onValid, onClosed, build;
    private final Method clickedId;
    private final Object imageUrl, imagePath;

    public FloodgateForms(Plugin floodgate) throws ReflectiveOperationException {
        ClassLoader cl = floodgate.getClass().getClassLoader();
        // Loading through Floodgate's own class loader is what lets this plugin see Cumulus
        // without compiling against it.
        Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi", true, cl);
        Class<?> form = Class.forName("org.geysermc.cumulus.form.Form", true, cl);
        Class<?> simple = Class.forName("org.geysermc.cumulus.form.SimpleForm", true, cl);
        Class<?> imageType = Class.forName("org.geysermc.cumulus.util.FormImage$Type", true, cl);
        Class<?> response = Class.forName("org.geysermc.cumulus.response.SimpleFormResponse", true, cl);

        getInstance = api.getMethod("getInstance");
        isFloodgatePlayer = api.getMethod("isFloodgatePlayer", UUID.class);
        sendForm = api.getMethod("sendForm", UUID.class, form);
        builder = simple.getMethod("builder");
        // The builder's methods are looked up on the return type of builder(), so no builder class
        // name has to be written here.
        Class<?> builderType = builder.getReturnType();
        title = builderType.getMethod("title", String.class);
        content = builderType.getMethod("content", String.class);
        button = builderType.getMethod("button", String.class);
        // The three-argument button overload takes the text, an image type constant and the image
        // string, in that order.
        buttonImage = builderType.getMethod("button", String.class, imageType, String.class);
        onValid = builderType.getMethod("validResultHandler", Consumer.class);
        onClosed = builderType.getMethod("closedOrInvalidResultHandler", Runnable.class);
        build = builderType.getMethod("build");
        clickedId = response.getMethod("clickedButtonId");
        imageUrl = enumValue(imageType, "URL");
        imagePath = enumValue(imageType, "PATH");
    }

    /**
     * Scans the enum constants by name because the enum type is only known at run time; a missing
     * name throws IllegalStateException out of the constructor.
     */
    private static Object enumValue(Class<?> type, String name) {
        for (Object c : type.getEnumConstants()) {
            if (((Enum<?>) c).name().equals(name)) return c;
        }
        throw new IllegalStateException("FormImage.Type sin " + name);
    }

    @Override
    public boolean isBedrock(Player player) {
        try {
            // Both calls are static-style: getInstance is invoked with a null target, and its
            // result is the target of isFloodgatePlayer.
            return (Boolean) isFloodgatePlayer.invoke(getInstance.invoke(null), player.getUniqueId());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean send(Player player, String formTitle, String formContent, List<Button> buttons,
                        IntConsumer onButton, Runnable onClose) {
        try {
            // A new builder per send, so forms from concurrent or repeated calls never share
            // buttons or handlers.
            Object builderInstance = builder.invoke(null);
            title.invoke(builderInstance, formTitle);
            if (formContent != null && !formContent.isEmpty()) content.invoke(builderInstance, formContent);
            // Buttons are added in list order, so their position in the form follows the list.
            for (Button entry : buttons) {
                if (entry.image() != null && !entry.image().isBlank()) {
                    buttonImage.invoke(builderInstance, entry.text(),
                            entry.image().startsWith("http") ? imageUrl : imagePath, entry.image());
                } else {
                    button.invoke(builderInstance, entry.text());
                }
            }
            Consumer<Object> valid = response -> {
                try {
                    // If the clicked id cannot be read through reflection, the close callback runs
                    // instead, so the caller still gets exactly one of the two callbacks; an
                    // exception thrown by onButton itself is not caught here.
                    onButton.accept(((Number) clickedId.invoke(response)).intValue());
                } catch (ReflectiveOperationException e) {
                    onClose.run();
                }
            };
            onValid.invoke(builderInstance, valid);
            // onClose is passed as the Runnable itself, so closing or an invalid response calls it
            // directly.
            onClosed.invoke(builderInstance, onClose);
            Object result = sendForm.invoke(getInstance.invoke(null), player.getUniqueId(),
                    build.invoke(builderInstance));
            // Only an explicit Boolean false from sendForm reports failure; a null or non-Boolean
            // result counts as sent.
            return !(result instanceof Boolean ok) || ok;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
