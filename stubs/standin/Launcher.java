// Stand-in for the game and its loader (Minecraft, NeoForge): starts the server and the mod on a game folder, connects the local client, and plays one input line at a time.
package standin;

import com.belralor.coloscoreboard.ColoScoreboardMod;
import com.belralor.coloscoreboard.network.ClientHelloPayload;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Usage: Launcher &lt;gameDir&gt; &lt;optional mods loaded, comma-separated&gt;, then one line per action on stdin
 * (see {@link #line}). Mouse coordinates in those lines are GUI coordinates.
 */
public final class Launcher {
    private final Path gameDir;
    private final Minecraft mc;
    private MinecraftServer server;
    private String localName;
    private int localOp;
    private boolean stopped;

    private Launcher(Path gameDir) {
        this.gameDir = gameDir;
        this.mc = Minecraft.start(gameDir);
    }

    public static void main(String[] args) throws IOException {
        Set<String> mods = new HashSet<>(Arrays.asList(args.length > 1 && args[1] != null ? args[1].split(",") : new String[0]));
        mods.remove("");
        Launcher l = start(Path.of(args.length > 0 ? args[0] : "run"), mods);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String s; !l.stopped && (s = in.readLine()) != null; ) {
            try {
                l.line(s);
            } catch (RuntimeException e) {
                System.out.println("[launcher] " + e);
                e.printStackTrace();
            }
        }
        if (!l.stopped) l.stop();
    }

    /** Loads the mod as the game does, with the client running, and starts the server on gameDir/world. */
    public static Launcher start(Path gameDir, Set<String> optionalMods) {
        // The event bus logs through log4j-api; with no log4j implementation here, its simple logger is chosen quietly.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        FMLPaths.setGameDir(gameDir);
        Set<String> loaded = new HashSet<>(optionalMods);
        loaded.add(ColoScoreboardMod.MOD_ID);
        // pixelmon is marked loaded on every start whatever the arguments name, unlike NeoForge's
        // ModList, which lists only the mods actually installed.
        loaded.add("pixelmon");
        ModList.setLoaded(loaded);
        // A new game bus is built on each start, unlike NeoForge, where NeoForge.EVENT_BUS is one
        // final bus created once for the whole run.
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        PacketDistributor.client = null;
        try {
            Files.createDirectories(FMLPaths.CONFIGDIR.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Launcher l = new Launcher(gameDir);
        IEventBus modBus = BusBuilder.builder().build();
        new ColoScoreboardMod(modBus, new ModContainer());
        // Subscribers are found here by walking the mod's class files and reading the annotation,
        // where NeoForge reads them from the loader's scan data; only those whose dists include
        // CLIENT are registered, since this process also plays the client.
        for (Class<?> c : modClasses()) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && Arrays.asList(sub.value()).contains(Dist.CLIENT)) {
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            }
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new FMLClientSetupEvent());
        l.startServer(true);
        return l;
    }

    /** Every class in the mod's package, from the folder or jar ColoScoreboardMod was loaded from. */
    private static List<Class<?>> modClasses() {
        String pkg = ColoScoreboardMod.class.getPackageName().replace('.', '/');
        try {
            Path root = Path.of(ColoScoreboardMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root);
                 Stream<Path> files = Files.walk((jar == null ? root : jar.getPath("/")).resolve(pkg))) {
                Path base = jar == null ? root : jar.getPath("/");
                return files.map(p -> base.relativize(p).toString().replace('\\', '/'))
                        .filter(n -> n.endsWith(".class"))
                        .<Class<?>>map(n -> load(n.substring(0, n.length() - 6).replace('/', '.')))
                        .toList();
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the mod's classes", e);
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, ColoScoreboardMod.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startServer(boolean first) {
        server = new MinecraftServer(gameDir.resolve("world"));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        if (first) NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent());
        OtherMods.load(server);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    /** Delivers every queued payload and chat line, including those sent while delivering. */
    public static void pump() {
        while (true) {
            try {
                // Payloads and chat wait in a queue until pumped and are handled on this thread,
                // unlike NeoForge, which sends them over each player's connection; a failing
                // delivery is printed and the loop goes on with the next one.
                if (!PacketDistributor.deliverNext()) return;
            } catch (RuntimeException e) {
                System.out.println("[network] " + e);
                e.printStackTrace();
            }
        }
    }

    public MinecraftServer server() { return server; }

    public Minecraft client() { return mc; }

    /** Runs one input line, then delivers what it sent. */
    public void line(String input) {
        String s = input.strip();
        if (stopped || s.isEmpty() || s.startsWith("#")) return;
        if (s.startsWith("/")) {
            if (mc.player == null) System.out.println("[launcher] not logged in");
            else mc.sendChat(s);
            pump();
            return;
        }
        String[] a = s.split(" +");
        String rest = s.substring(a[0].length()).strip();
        double scale = mc.getWindow().getGuiScale();
        int button = a[a.length - 1].equals("right") ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT;
        switch (a[0]) {
            case "login" -> login(a[1], op(a));
            case "join" -> join(a[1], op(a), Arrays.asList(a).contains("mod"));
            case "logout" -> logout(a.length > 1 ? a[1] : localName);
            case "console" -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), rest);
            case "chat" -> mc.receiveChat(Component.literal(rest));
            case "tick" -> {
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) {
                    // Each tick runs the server, delivers what it sent, then runs the client,
                    // always in that order on one thread, unlike the game, whose integrated server
                    // ticks on its own thread.
                    server.tick();
                    pump();
                    mc.tick();
                }
            }
            case "frame" -> System.out.println(mc.renderFrame().describe().stripTrailing());
            case "key" -> key(a[1]);
            case "hold" -> mc.keyPress(keyCode(a[1]), 0);
            case "release" -> mc.keyRelease(keyCode(a[1]), 0);
            case "type" -> {
                String typed = input.stripLeading();   // the text after "type " exactly, spaces included
                typed.substring(Math.min(typed.length(), 5)).chars().forEach(c -> mc.charTyped((char) c, 0));
            }
            case "mouse" -> mc.mouseMove(num(a[1]) * scale, num(a[2]) * scale);
            case "click", "mousedown", "mouseup" -> {
                mc.mouseMove(num(a[1]) * scale, num(a[2]) * scale);
                if (!a[0].equals("mouseup")) mc.mousePress(button);
                if (!a[0].equals("mousedown")) mc.mouseRelease(button);
            }
            case "drag" -> {
                double x1 = num(a[1]), y1 = num(a[2]), x2 = num(a[3]), y2 = num(a[4]);
                mc.mouseMove(x1 * scale, y1 * scale);
                mc.mousePress(button);
                for (int i = 1; i <= 4; i++) mc.mouseMove((x1 + (x2 - x1) * i / 4) * scale, (y1 + (y2 - y1) * i / 4) * scale);
                mc.mouseRelease(button);
            }
            case "scroll" -> {
                mc.mouseMove(num(a[1]) * scale, num(a[2]) * scale);
                mc.mouseScroll(num(a[3]));
            }
            case "wait" -> {
                try {
                    Thread.sleep(Long.parseLong(a[1]));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            case "restart" -> restart();
            case "quit" -> stop();
            default -> System.out.println("[launcher] unknown line: " + s);
        }
        pump();
    }

    private static int op(String[] a) {
        for (String w : a) if (w.startsWith("op=")) return Integer.parseInt(w.substring(3));
        return 0;
    }

    private static double num(String s) { return Double.parseDouble(s); }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** The local client connects with the mod; its game sends the hello when it logs in. */
    private void login(String name, int op) {
        if (mc.player != null) {
            System.out.println("[launcher] already logged in as " + localName);
            return;
        }
        ServerPlayer sp = new ServerPlayer(server, profile(name), op, true);
        server.getPlayerList().getPlayers().add(sp);
        PacketDistributor.client = sp;
        localName = name;
        localOp = op;
        LocalPlayer lp = new LocalPlayer(profile(name));
        lp.setPermissionLevel(op);
        // The client's commands reach the server through this callback and run at once with the
        // local player's source, with no connection between them as in the game; once a logout
        // clears the client player, nothing runs.
        mc.connect(lp, cmd -> {
            if (PacketDistributor.client != null) {
                server.getCommands().performPrefixedCommand(PacketDistributor.client.createCommandSourceStack(), cmd);
            }
            return true;
        });
    }

    /** Another player, on the server only; with the mod it sends the hello, and what it receives is printed. */
    private void join(String name, int op, boolean withMod) {
        ServerPlayer sp = new ServerPlayer(server, profile(name), op, withMod);
        server.getPlayerList().getPlayers().add(sp);
        // A joined player has no client here, so the hello a modded client would send is sent in
        // its name.
        if (withMod) PacketDistributor.sendAsPlayer(sp, ClientHelloPayload.INSTANCE);
    }

    private void logout(String name) {
        ServerPlayer sp = server.getPlayerList().getPlayers().stream()
                .filter(p -> p.getGameProfile().getName().equals(name)).findFirst().orElse(null);
        if (sp == null) {
            System.out.println("[launcher] no player " + name);
            return;
        }
        if (sp == PacketDistributor.client) {
            mc.disconnect();
            PacketDistributor.client = null;
        }
        server.getPlayerList().getPlayers().remove(sp);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(sp));
    }

    /** Saves, stops and starts the server again; the local player reconnects. */
    private void restart() {
        String name = PacketDistributor.client != null ? localName : null;
        stopServer();
        startServer(false);
        if (name != null) login(name, localOp);
    }

    private void stopServer() {
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) logout(p.getGameProfile().getName());
        server.saveAll();
    }

    /** Disconnects everyone and saves. */
    public void stop() {
        if (stopped) return;
        stopServer();
        pump();
        stopped = true;
    }

    private void key(String spec) {
        int mods = 0;
        List<Integer> held = new ArrayList<>();
        String[] parts = spec.split("\\+");
        for (int i = 0; i < parts.length - 1; i++) {
            int bit = switch (parts[i].toLowerCase()) {
                case "shift" -> GLFW.GLFW_MOD_SHIFT;
                case "ctrl" -> GLFW.GLFW_MOD_CONTROL;
                case "alt" -> GLFW.GLFW_MOD_ALT;
                default -> throw new IllegalArgumentException("unknown modifier " + parts[i]);
            };
            int modKey = bit == GLFW.GLFW_MOD_SHIFT ? GLFW.GLFW_KEY_LEFT_SHIFT
                    : bit == GLFW.GLFW_MOD_CONTROL ? GLFW.GLFW_KEY_LEFT_CONTROL : GLFW.GLFW_KEY_LEFT_ALT;
            mc.keyPress(modKey, mods);
            mods |= bit;
            held.add(modKey);
        }
        int k = keyCode(parts[parts.length - 1]);
        mc.keyPress(k, mods);
        mc.keyRelease(k, mods);
        for (int i = held.size() - 1; i >= 0; i--) mc.keyRelease(held.get(i), mods);
    }

    /** GLFW key code for a name such as T, F8, ESCAPE, MINUS, ENTER, LEFT_SHIFT. */
    static int keyCode(String name) {
        String n = name.toUpperCase();
        try {
            return GLFW.class.getField("GLFW_KEY_" + n).getInt(null);
        } catch (ReflectiveOperationException e) {
            // not among the stand-in's constants: GLFW's own numbering
        }
        if (n.length() == 1 && n.charAt(0) > ' ' && n.charAt(0) < 'a') return n.charAt(0);
        if (n.matches("F([1-9]|1[0-9]|2[0-5])")) return 289 + Integer.parseInt(n.substring(1));
        int i = List.of("INSERT", "DELETE", "RIGHT", "LEFT", "DOWN", "UP", "PAGE_UP", "PAGE_DOWN", "HOME", "END").indexOf(n);
        if (i >= 0) return 260 + i;
        throw new IllegalArgumentException("unknown key " + name);
    }
}
