// Stand-in for the client options (Minecraft): chat link options and the registered key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private final OptionInstance<Boolean> chatLinks = new OptionInstance<>(true);
    private final OptionInstance<Boolean> chatLinksPrompt = new OptionInstance<>(true);

    public OptionInstance<Boolean> chatLinks() { return chatLinks; }

    public OptionInstance<Boolean> chatLinksPrompt() { return chatLinksPrompt; }
}
