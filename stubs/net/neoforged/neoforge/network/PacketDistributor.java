// Stand-in for NeoForge's PacketDistributor (NeoForge): encodes payloads and queues their delivery; the launcher's pump() delivers.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Channel;

public final class PacketDistributor {
    /** Stand-in only: the server side of the launcher's own client, or null when it is not connected. */
    public static ServerPlayer client;
    private static final Deque<Runnable> QUEUE = new ArrayDeque<>();

    private PacketDistributor() {}

    /** From the launcher's client to the server. */
    public static void sendToServer(CustomPacketPayload payload) {
        if (client == null) throw new UnsupportedOperationException("Not connected to a server");
        sendAsPlayer(client, payload);
    }

    /** Stand-in only: a payload the given player's game sends to the server. */
    public static void sendAsPlayer(ServerPlayer from, CustomPacketPayload payload) {
        Channel<CustomPacketPayload> c = channel(PayloadRegistrar.TO_SERVER, from, payload, "server");
        FriendlyByteBuf buf = encode(c, payload);
        QUEUE.add(() -> {
            if (online(from)) c.handler().handle(decode(c, buf), () -> from);
        });
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Channel<CustomPacketPayload> c = channel(PayloadRegistrar.TO_CLIENT, player, payload, "client");
        FriendlyByteBuf buf = encode(c, payload);
        toClient(player, () -> {
            CustomPacketPayload p = decode(c, buf);
            if (player == client) {
                if (Minecraft.getInstance().player != null) c.handler().handle(p, () -> Minecraft.getInstance().player);
            } else {
                String s = p.toString();
                String name = p.getClass().getSimpleName();
                if (s.startsWith(name + "[")) s = s.substring(name.length() + 1, s.length() - 1);
                System.out.println("[to " + player.getGameProfile().getName() + "] " + name + " " + s);
            }
        });
    }

    /** Stand-in only: queues what reaches a player's game, in order; dropped if the player has left by then. */
    public static void toClient(ServerPlayer player, Runnable delivery) {
        QUEUE.add(() -> {
            if (online(player)) delivery.run();
        });
    }

    /** Stand-in only: delivers the oldest queued item; false when the queue is empty. */
    public static boolean deliverNext() {
        Runnable next = QUEUE.poll();
        if (next == null) return false;
        next.run();
        return true;
    }

    private static boolean online(ServerPlayer p) {
        return p.getServer().getPlayerList().getPlayers().contains(p);
    }

    @SuppressWarnings("unchecked")
    private static Channel<CustomPacketPayload> channel(Map<ResourceLocation, Channel<?>> side, ServerPlayer player,
                                                        CustomPacketPayload payload, String to) {
        Channel<?> c = player.hasMod ? side.get(payload.type().id()) : null;
        if (c == null) throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the " + to + "!");
        return (Channel<CustomPacketPayload>) c;
    }

    private static FriendlyByteBuf encode(Channel<CustomPacketPayload> c, CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        c.codec().encode(buf, payload);
        return buf;
    }

    private static CustomPacketPayload decode(Channel<CustomPacketPayload> c, FriendlyByteBuf buf) {
        CustomPacketPayload p = c.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new DecoderException("Payload " + p.type().id() + " was larger than expected, found " + buf.readableBytes() + " bytes extra");
        }
        return p;
    }
}
