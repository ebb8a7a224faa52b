// Stand-in for Minecraft's EntityArgument (Minecraft): player selectors (@a @p @r @s or a name), resolved when the command runs.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<String> {
    private final boolean single;

    private EntityArgument(boolean single) { this.single = single; }

    public static EntityArgument players() { return new EntityArgument(false); }
    public static EntityArgument player() { return new EntityArgument(true); }

    /**
     * The token is kept as text and matched at run time; Minecraft's parse returns an
     * EntitySelector and also suggests online player names.
     */
    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String token = reader.getString().substring(start, reader.getCursor());
        // A selector with arguments, such as @a[limit=1], fails here as an unknown type; Minecraft
        // parses the bracketed arguments and applies them.
        if (token.startsWith("@")) {
            if (token.length() != 2 || "aprs".indexOf(token.charAt(1)) < 0) {
                throw new CommandSyntaxException("Unknown selector type '" + token + "'");
            }
            if (single && token.equals("@a")) {
                throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
            }
        } else if (token.isEmpty() || token.length() > 16) {
            throw new CommandSyntaxException("Invalid name or UUID");
        }
        return token;
    }

    /** The players the selector matches now; none matched throws "No player was found", as in the game. */
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> online = source.getServer() == null ? List.of() : source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> out = new ArrayList<>();
        switch (selector) {
            case "@a" -> out.addAll(online);
            case "@s" -> { if (source.getPlayer() != null) out.add(source.getPlayer()); }
            // No positions here: the nearest player to a player is that player, else the first online.
            case "@p" -> {
                if (source.getPlayer() != null) out.add(source.getPlayer());
                else if (!online.isEmpty()) out.add(online.get(0));
            }
            case "@r" -> { if (!online.isEmpty()) out.add(online.get(ThreadLocalRandom.current().nextInt(online.size()))); }
            default -> online.stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(selector))
                    .findFirst().ifPresent(out::add);
        }
        if (out.isEmpty()) throw new CommandSyntaxException("No player was found");
        return out;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return getPlayers(context, name).iterator().next();
    }
}
