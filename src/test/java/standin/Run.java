package standin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/** Test helper: the launcher on a game folder, with what each batch of input lines printed. */
public final class Run implements AutoCloseable {

    public final Launcher launcher;
    public final Path game;

    private Run(Path game, Set<String> mods) {
        this.game = game;
        this.launcher = Launcher.start(game, mods);
    }

    public static Run start(Path game, String... mods) {
        return new Run(game, Set.of(mods));
    }

    /** Runs the lines as the launcher reads them from standard input; returns what they printed. */
    public String lines(String... lines) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            for (String l : lines) launcher.line(l);
        } finally {
            System.setOut(original);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        original.print(printed);
        return printed;
    }

    /** The online player with that name. */
    public ServerPlayer player(String name) {
        return launcher.server().getPlayerList().getPlayers().stream()
                .filter(p -> p.getGameProfile().getName().equals(name)).findFirst().orElseThrow();
    }

    @Override
    public void close() {
        launcher.stop();
    }
}
