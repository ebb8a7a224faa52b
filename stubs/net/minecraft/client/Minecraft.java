// Stand-in for the game client (Minecraft): one window, screens, input in window pixels, client ticks, chat and frames.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * Unlike the game's client, this one is driven from outside: start() creates the instance,
 * connect() and disconnect() stand in for joining and leaving, and input arrives as method calls.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public Screen screen;
    public LocalPlayer player;

    private final Window window = new Window(854, 480, 2);
    private final TextureManager textureManager = new TextureManager();
    private final CommandDispatcher<CommandSourceStack> clientDispatcher = new CommandDispatcher<>();
    // execute() may be called from download threads; the tasks run on the next tick().
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Set<Integer> keysDown = new HashSet<>();
    private int buttonDown = -1;

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public static Minecraft start(Path gameDir) {
        instance = new Minecraft(gameDir.toFile());
        return instance;
    }

    public static void log(String line) {
        System.out.println(line);
    }

    public Window getWindow() { return window; }

    public TextureManager getTextureManager() { return textureManager; }

    public CommandDispatcher<CommandSourceStack> clientDispatcher() { return clientDispatcher; }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) {
            old.removed();
            log("[screen] closed " + old.getClass().getSimpleName());
        }
        // The game also opens the title screen when null is set with no world loaded, and NeoForge
        // posts screen opening and closing events; this stub does neither.
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            log("[screen] opened " + next.getClass().getSimpleName());
        }
    }

    // ── connection ──────────────────────────────────────────────────────────

    public void connect(LocalPlayer localPlayer, Predicate<String> serverCommand) {
        localPlayer.connection = new ClientPacketListener(serverCommand);
        player = localPlayer;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    public void disconnect() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        player = null;
        if (screen != null) setScreen(null);
    }

    /** A system message reaching the client from the server. */
    public void receiveChat(Component msg) {
        if (!NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(msg)).isCanceled()) {
            log("[chat] " + msg.getString());
        }
    }

    /** What the chat screen sends on Enter: a /command, or a chat line of the player's own. */
    public void sendChat(String text) {
        if (player == null) return;
        // In the game a chat line goes to the server, which sends it back; here it is echoed
        // locally.
        if (!text.startsWith("/")) {
            receiveChat(Component.literal("<" + player.getGameProfile().getName() + "> " + text));
            return;
        }
        String command = text.substring(1);
        CommandSourceStack source = new CommandSourceStack(player.getGameProfile().getName(),
                player.permissionLevel(), null, null, c -> log("[chat] " + c.getString()));
        try {
            clientDispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            // Not a client command (or not one of its arguments): the server gets it and reports.
            if (e.isUnknown()) player.connection.sendCommand(command);
            else log("[chat] " + e.getMessage());
        }
    }

    // ── ticks and frames ────────────────────────────────────────────────────

    public void tick() {
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        renderFrame();
    }

    public GuiGraphics renderFrame() {
        GuiGraphics g = new GuiGraphics();
        // No world without a connected player, and so no HUD, as in the game; screens still draw.
        if (player != null) {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g));
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        }
        if (screen != null) screen.render(g, (int) guiX(), (int) guiY(), 0f);
        return g;
    }

    // ── input, in window pixels ─────────────────────────────────────────────
    // The game draws frames all the time, so after each input event one frame is drawn (and
    // dropped), as after each tick: screens and the HUD set up their click areas while drawing.

    public boolean isKeyDown(int glfwKey) {
        return keysDown.contains(glfwKey);
    }

    public void keyPress(int key, int mods) {
        keysDown.add(key);
        if (screen != null) {
            screen.keyPressed(key, 0, mods);
        } else if (key == GLFW.GLFW_KEY_T) {
            setScreen(new ChatScreen(""));
        } else {
            KeyMapping.click(InputConstants.getKey(key, 0));
        }
        renderFrame();
    }

    public void keyRelease(int key, int mods) {
        keysDown.remove(key);
        renderFrame();
    }

    public void charTyped(char c, int mods) {
        if (screen != null) screen.charTyped(c, mods);
        renderFrame();
    }

    public void mouseMove(double x, double y) {
        double dx = (x - mouseHandler.xpos()) / window.getGuiScale();
        double dy = (y - mouseHandler.ypos()) / window.getGuiScale();
        mouseHandler.setPos(x, y);
        if (buttonDown >= 0 && screen != null) screen.mouseDragged(guiX(), guiY(), buttonDown, dx, dy);
        renderFrame();
    }

    public void mousePress(int button) {
        buttonDown = button;
        Screen s = screen;
        if (!NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_PRESS)).isCanceled() && s != null
                && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(guiX(), guiY(), button)).isCanceled()) {
            s.mouseClicked(guiX(), guiY(), button);
        }
        renderFrame();
    }

    public void mouseRelease(int button) {
        buttonDown = -1;
        if (!NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_RELEASE)).isCanceled() && screen != null) {
            screen.mouseReleased(guiX(), guiY(), button);
        }
        renderFrame();
    }

    public void mouseScroll(double amount) {
        if (screen != null) screen.mouseScrolled(guiX(), guiY(), 0, amount);
        renderFrame();
    }

    private double guiX() { return mouseHandler.xpos() / window.getGuiScale(); }

    private double guiY() { return mouseHandler.ypos() / window.getGuiScale(); }
}
