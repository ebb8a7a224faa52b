/*
 * Wires the HUD mod into NeoForge: the constructor subscribes to payload registration, command
 * registration and server start, and forwards server start, logout and tick events to the one
 * shared HudServerHandler. Ten payload types are declared: five the client sends (hello, panel
 * click, panel close, layout save, panel save) and five the server sends (layout config, template
 * values, panel visibility, popups, chat filter rules). Each handler defers its work to the main
 * thread through enqueueWork. Server-bound work only runs when the sender is a ServerPlayer, and
 * client-bound work goes to static client handlers. The command tree reloads config, sends popups
 * only to players the server handler reports as mod-aware, and lists or toggles panels per player.
 */
package com.belralor.coloscoreboard;

import com.belralor.coloscoreboard.config.HudConfig;
import com.belralor.coloscoreboard.data.PanelVisibilitySavedData;
import com.belralor.coloscoreboard.hud.ChatFilterHandler;
import com.belralor.coloscoreboard.hud.HudClientHandler;
import com.belralor.coloscoreboard.hud.HudServerHandler;
import com.belralor.coloscoreboard.hud.PopupClientHandler;
import com.belralor.coloscoreboard.network.ChatFilterConfigPayload;
import com.belralor.coloscoreboard.network.ClientHelloPayload;
import com.belralor.coloscoreboard.network.ClosePanelPayload;
import com.belralor.coloscoreboard.network.HudConfigPayload;
import com.belralor.coloscoreboard.network.HudValuesPayload;
import com.belralor.coloscoreboard.network.PanelActionPayload;
import com.belralor.coloscoreboard.network.PanelVisibilityPayload;
import com.belralor.coloscoreboard.network.PopupPayload;
import com.belralor.coloscoreboard.network.SaveLayoutPayload;
import com.belralor.coloscoreboard.network.SavePanelPayload;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

/**
 * Entry point for the coloscoreboard mod.
 */
@Mod(ColoScoreboardMod.MOD_ID)
public class ColoScoreboardMod {

    public static final String MOD_ID = "coloscoreboard";
    /**
     * Shared logger, public so other classes of the mod can log through it.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Singleton server-side handler, accessible from event listeners. */
    public static final HudServerHandler HUD_SERVER = new HudServerHandler();

    /**
     * NeoForge supplies the mod's own event bus; payload registration is a mod-bus event, while
     * server lifecycle, command and player events arrive on NeoForge.EVENT_BUS.
     */
    public ColoScoreboardMod(IEventBus modEventBus, ModContainer modContainer) {
        // RegisterPayloadHandlersEvent fires on the mod bus, which is why this one listener is not
        // on NeoForge.EVENT_BUS.
        modEventBus.addListener(this::onRegisterPayloads);
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        // Server start, logout and tick events go straight to the shared HUD server instance, so it
        // handles per-player cleanup and periodic work.
        NeoForge.EVENT_BUS.addListener(HUD_SERVER::onServerStarting);
        NeoForge.EVENT_BUS.addListener(HUD_SERVER::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(HUD_SERVER::onServerTick);
        LOGGER.info("[{}] Registered event listeners.", MOD_ID);
    }

    // -------------------------------------------------------------------------
    // Packet registration
    // .optional() lets the other side connect without this mod.
    // -------------------------------------------------------------------------
    private void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // The string given to registrar() is the network version for these payloads; here the mod
        // id serves as it.
        PayloadRegistrar registrar = event.registrar(MOD_ID).optional();

        // Server receives: "I have this mod" — only from mod-aware clients
        registrar.playToServer(
                ClientHelloPayload.TYPE,
                ClientHelloPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // ctx.player() is the sender of the packet; only a ServerPlayer is acted on,
                    // and any other sender is ignored without a reply.
                    var player = ctx.player();
                    if (player instanceof ServerPlayer sp) {
                        // Hands the sender to the shared handler; the popup commands below consult
                        // HUD_SERVER.isModAware before sending anything to a player.
                        HUD_SERVER.onClientHello(sp);
                    }
                })
        );

        // Client receives: panel layout JSON
        registrar.playToClient(
                HudConfigPayload.TYPE,
                HudConfigPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        HudClientHandler.applyConfig(payload.configJson()))
        );

        // Client receives: panel template values
        registrar.playToClient(
                HudValuesPayload.TYPE,
                HudValuesPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        HudClientHandler.applyValues(payload.panels()))
        );

        // Client receives: which panels are disabled for this player
        registrar.playToClient(
                PanelVisibilityPayload.TYPE,
                PanelVisibilityPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        HudClientHandler.applyVisibility(payload.disabledIds()))
        );

        // Client receives: a popup notification to display on screen
        registrar.playToClient(
                PopupPayload.TYPE,
                PopupPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        PopupClientHandler.push(payload.message(), payload.icon(), payload.hexColor()))
        );

        // Client receives: chat filter rules
        registrar.playToClient(
                ChatFilterConfigPayload.TYPE,
                ChatFilterConfigPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() ->
                        ChatFilterHandler.applyRules(payload.rulesJson()))
        );

        // Server receives: a panel element was clicked
        registrar.playToServer(
                PanelActionPayload.TYPE,
                PanelActionPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // Same sender check as the hello handler; panelId and elementId are passed on
                    // exactly as decoded from the packet.
                    var player = ctx.player();
                    if (player instanceof ServerPlayer sp) {
                        HUD_SERVER.handlePanelAction(sp, payload.panelId(), payload.elementId());
                    }
                })
        );

        // Server receives: a panel was closed
        registrar.playToServer(
                ClosePanelPayload.TYPE,
                ClosePanelPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // Only the panel id travels with a close request; the handler decides what
                    // closing means for this player.
                    var player = ctx.player();
                    if (player instanceof ServerPlayer sp) {
                        HUD_SERVER.handleClosePanel(sp, payload.panelId());
                    }
                })
        );

        // Server receives: layout overrides
        registrar.playToServer(
                SaveLayoutPayload.TYPE,
                SaveLayoutPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // The overrides arrive as a JSON string and are passed through unparsed;
                    // parsing happens inside the handler.
                    var player = ctx.player();
                    if (player instanceof ServerPlayer sp) {
                        HUD_SERVER.handleSaveLayout(sp, payload.overridesJson());
                    }
                })
        );

        // Server receives: panel settings
        registrar.playToServer(
                SavePanelPayload.TYPE,
                SavePanelPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // Like the layout save, the panel settings stay raw JSON until the handler
                    // reads them.
                    var player = ctx.player();
                    if (player instanceof ServerPlayer sp) {
                        HUD_SERVER.handleSavePanel(sp, payload.panelsJson());
                    }
                })
        );

        LOGGER.info("[{}] Payload handlers registered.", MOD_ID);
    }

    // -------------------------------------------------------------------------
    // Commands
    //   /coloscoreboard reload                          — reload config from disk (op only)
    //   /coloscoreboard popup <targets> <message>       — show popup to players (op only)
    //   /coloscoreboard popup <targets> styled <icon> <color> <message>
    //   /coloscoreboard panel list
    //   /coloscoreboard panel toggle <panelId> [target]
    // -------------------------------------------------------------------------
    private void onRegisterCommands(RegisterCommandsEvent event) {
        // The root literal has no permission check, so panel list and toggle are open to every
        // player, while reload, popup and toggling for another player each carry their own
        // requires(hasPermission(2)).
        event.getDispatcher().register(
                Commands.literal("coloscoreboard")
                        .then(Commands.literal("reload")
                                .requires(src -> src.hasPermission(2))
                                .executes(ctx -> {
                                    // Reloading runs before the broadcast, so clients are pushed
                                    // the config only after it has been read again from disk.
                                    HudConfig.reload();
                                    HUD_SERVER.broadcastConfig(ctx.getSource().getServer());
                                    // The true flag also broadcasts this feedback to other
                                    // operators and the server log, not just to the caller.
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("[ColoScoreboard] Config reloaded and pushed to all clients."), true);
                                    // A return of 1 tells Brigadier the reload ran once
                                    // successfully.
                                    return 1;
                                })
                        )
                        .then(Commands.literal("popup")
                                .requires(src -> src.hasPermission(2))
                                // popup <targets> <message>  (icon/color default to "")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // Target selectors are resolved when the command
                                                    // runs, so a selector matching no players fails
                                                    // with "No player was found" and nothing is sent.
                                                    var targets = EntityArgument.getPlayers(ctx, "targets");
                                                    // greedyString consumes the rest of the input,
                                                    // spaces included, so the message must be the last
                                                    // argument.
                                                    var msg = StringArgumentType.getString(ctx, "message");
                                                    // Counts only players who actually got a packet. For
                                                    // example, if @a matches 3 players and 2 are
                                                    // mod-aware, 2 packets go out and the feedback reads
                                                    // 2.
                                                    int sent = 0;
                                                    for (var t : targets) {
                                                        if (HUD_SERVER.isModAware(t)) {
                                                            // The single-argument PopupPayload constructor is
                                                            // used here, so no icon or color is sent explicitly.
                                                            PacketDistributor.sendToPlayer(t, new PopupPayload(msg));
                                                            sent++;
                                                        }
                                                    }
                                                    // The lambda given to sendSuccess may only capture
                                                    // effectively final locals, so the mutable counter
                                                    // is copied first.
                                                    final int count = sent;
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal("[ColoScoreboard] Popup sent to " + count + " player(s)."), true);
                                                    // The result is the number of popups delivered, so a
                                                    // run that reaches no mod-aware player returns 0.
                                                    return count;
                                                })
                                        )
                                        // popup <targets> styled <icon> <color> <message>
                                        .then(Commands.literal("styled").then(Commands.argument("icon", StringArgumentType.string())
                                                .then(Commands.argument("color", StringArgumentType.string())
                                                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                                                .executes(ctx -> {
                                                                    var targets = EntityArgument.getPlayers(ctx, "targets");
                                                                    // "-" stands in for "no icon" or "no color"; this
                                                                    // lets a caller give a color without an icon, e.g.
                                                                    // styled - "#FF0000" Hello yields icon "" and color
                                                                    // "#FF0000". Quote a texture icon or a "#" color.
                                                                    String icon = optionalArg(StringArgumentType.getString(ctx, "icon"));
                                                                    // string() accepts a bare word or a quoted string; a
                                                                    // value like #FF0000 has to be quoted to be read as
                                                                    // one argument.
                                                                    String color = optionalArg(StringArgumentType.getString(ctx, "color"));
                                                                    var msg = StringArgumentType.getString(ctx, "message");
                                                                    // Same delivery rule as the plain form: players who
                                                                    // are not mod-aware are skipped and not counted.
                                                                    int sent = 0;
                                                                    for (var t : targets) {
                                                                        if (HUD_SERVER.isModAware(t)) {
                                                                            PacketDistributor.sendToPlayer(t,
                                                                                    new PopupPayload(msg, icon, color));
                                                                            sent++;
                                                                        }
                                                                    }
                                                                    final int count = sent;
                                                                    ctx.getSource().sendSuccess(
                                                                            () -> Component.literal("[ColoScoreboard] Popup sent to " + count + " player(s)."), true);
                                                                    // As with the plain popup, the command result equals
                                                                    // the number of players reached.
                                                                    return count;
                                                                })
                                                        )
                                                )
                                        ))
                                )
                        )
                        .then(Commands.literal("panel")
                                // panel list — anyone can use
                                .then(Commands.literal("list")
                                        .executes(ctx -> {
                                            // Fails with a command error when run from the console
                                            // or a command block, because the list is per player.
                                            var self = ctx.getSource().getPlayerOrException();
                                            var panels = HudConfig.getPanels();
                                            // With no panels configured the command reports that
                                            // and returns 0 rather than printing an empty list.
                                            if (panels.isEmpty()) {
                                                self.sendSystemMessage(Component.literal("[ColoScoreboard] §eNo panels configured on this server."));
                                                return 0;
                                            }
                                            // Per-player visibility lives in server saved data
                                            // keyed by UUID, so choices persist across restarts
                                            // and logins.
                                            var vd = PanelVisibilitySavedData.get(ctx.getSource().getServer());
                                            // The disabled and explicitly enabled sets are read
                                            // once, before the loop, and checked for each panel.
                                            var disabled = vd.getDisabled(self.getUUID());
                                            var explicit = vd.getExplicitlyEnabled(self.getUUID());
                                            var sb = new StringBuilder("[ColoScoreboard] §6Panels (" + panels.size() + "):");
                                            for (var p : panels) {
                                                // Disabled beats explicitly enabled, which beats the
                                                // panel default. A panel with defaultEnabled false
                                                // shows as visible if only in the explicit set, and
                                                // as hidden if it is in both sets.
                                                boolean vis = disabled.contains(p.id) ? false
                                                        : explicit.contains(p.id) ? true
                                                        : p.defaultEnabled;
                                                // § codes are Minecraft formatting: a gives green
                                                // and c gives red, so visible panels read green and
                                                // hidden ones red.
                                                String status = vis ? "§avisible" : "§chidden";
                                                // The title is appended only when it is non-null and
                                                // non-empty; otherwise only the id is shown.
                                                String title = (p.title != null && !p.title.isEmpty())
                                                        ? "  §7\"" + p.title + "\"" : "";
                                                sb.append("\n  §f").append(p.id).append(title)
                                                  .append(" §8(").append(status).append("§8)");
                                            }
                                            sb.append("\n§7Use §f/coloscoreboard panel toggle <id>§7 to change.");
                                            self.sendSystemMessage(Component.literal(sb.toString()));
                                            // The result is the number of configured panels
                                            // listed, regardless of how many are visible.
                                            return panels.size();
                                        })
                                )
                                // panel toggle <panelId> — toggle for yourself
                                .then(Commands.literal("toggle")
                                        .then(Commands.argument("panelId", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    var self = ctx.getSource().getPlayerOrException();
                                                    // word() reads only an unquoted token (letters,
                                                    // digits, and _ - . +), so panel ids containing
                                                    // other characters cannot be typed here.
                                                    var id = StringArgumentType.getString(ctx, "panelId");
                                                    // All toggling, including any check of the id and
                                                    // any feedback, is left to the shared handler; this
                                                    // branch always returns 1.
                                                    HUD_SERVER.togglePanel(self, id);
                                                    return 1;
                                                })
                                                // panel toggle <panelId> <target> — op only, toggle for another player
                                                .then(Commands.argument("target", EntityArgument.player())
                                                        .requires(src -> src.hasPermission(2))
                                                        .executes(ctx -> {
                                                            // EntityArgument.player() must resolve to exactly
                                                            // one player, or the command fails before reaching
                                                            // this line.
                                                            var target = EntityArgument.getPlayer(ctx, "target");
                                                            var id = StringArgumentType.getString(ctx, "panelId");
                                                            HUD_SERVER.togglePanel(target, id);
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )
        );
    }

    /** Converts the sentinel value "-" used for optional string args into an empty string. */
    private static String optionalArg(String arg) {
        // Only an exact "-" becomes empty. For example, "-" gives "", while "#FF0000" and "--"
        // come back unchanged.
        return "-".equals(arg) ? "" : arg;
    }

    // -------------------------------------------------------------------------
    // Config loading
    // -------------------------------------------------------------------------
    private void onServerStarting(ServerStartingEvent event) {
        // Loads the panel config when the server starts, the same call the reload command makes,
        // so panel list and the handlers have data from the first tick.
        HudConfig.reload();
        LOGGER.info("[{}] Configs loaded.", MOD_ID);
    }
}
