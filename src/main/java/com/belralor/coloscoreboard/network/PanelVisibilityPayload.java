/*
 * Sends panel ids as a varint count followed by that many strings. Decoding rejects any count
 * outside 0 to 256 before allocating, collapses duplicate ids into one entry and returns an
 * immutable set. The write order follows the set's iteration order and carries no meaning.
 */
package com.belralor.coloscoreboard.network;

import io.netty.handler.codec.DecoderException;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload carrying the set of panel IDs the client should NOT render.
 */
public record PanelVisibilityPayload(Set<String> disabledIds) implements CustomPacketPayload {

    public static final Type<PanelVisibilityPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("coloscoreboard", "panel_visibility"));

    public static final StreamCodec<FriendlyByteBuf, PanelVisibilityPayload> STREAM_CODEC =
            StreamCodec.of(PanelVisibilityPayload::encode, PanelVisibilityPayload::decode);

    // Bound the wire-format count to defend against an allocation bomb from
    // malformed packets.
    private static final int MAX_IDS = 256;

    private static void encode(FriendlyByteBuf buf, PanelVisibilityPayload payload) {
        // The count is the set's size, so it matches the number of strings written after it.
        buf.writeVarInt(payload.disabledIds.size());
        for (String id : payload.disabledIds) buf.writeUtf(id);
    }

    private static PanelVisibilityPayload decode(FriendlyByteBuf buf) {
        // A count below 0 or above MAX_IDS throws before the HashSet is created.
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_IDS)
            throw new DecoderException(
                    "PanelVisibilityPayload id count out of range: " + count);
        Set<String> ids = new HashSet<>(count);
        // Repeated ids on the wire collapse into one entry, so the set can end up smaller than
        // count.
        for (int i = 0; i < count; i++) ids.add(buf.readUtf());
        // Set.copyOf returns an unmodifiable set.
        return new PanelVisibilityPayload(Set.copyOf(ids));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
