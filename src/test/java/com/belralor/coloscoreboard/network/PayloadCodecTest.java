/*
 * Round-trips every network payload through its STREAM_CODEC on a heap FriendlyByteBuf, requiring
 * an equal value and no bytes left over. Then feeds hand-written buffers whose counts are negative
 * or over the limits and requires decode to fail with DecoderException.
 */
package com.belralor.coloscoreboard.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

/** The payloads' STREAM_CODECs through a FriendlyByteBuf. */
class PayloadCodecTest {

    static <T> void roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        assertEquals(value, codec.decode(buf));
        // A decoder reading fewer bytes than the encoder wrote would leave some here and misread
        // whatever followed in the same buffer.
        assertEquals(0, buf.readableBytes(), "bytes left after " + value);
    }

    /**
     * Lets a test write raw bytes, so counts the encoder itself would never produce can reach
     * decode.
     */
    static FriendlyByteBuf bytes(Consumer<FriendlyByteBuf> writer) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        writer.accept(buf);
        return buf;
    }

    @Test
    void everyPayloadSurvivesItsCodec() {
        roundTrip(ClientHelloPayload.STREAM_CODEC, ClientHelloPayload.INSTANCE);
        roundTrip(ClosePanelPayload.STREAM_CODEC, new ClosePanelPayload("main"));
        // The accented letter checks that non-ASCII text survives writeUtf and readUtf as UTF-8.
        roundTrip(PanelActionPayload.STREAM_CODEC, new PanelActionPayload("main", "élan"));
        roundTrip(HudConfigPayload.STREAM_CODEC, new HudConfigPayload("{\"panels\":[]}"));
        roundTrip(ChatFilterConfigPayload.STREAM_CODEC, new ChatFilterConfigPayload("[{\"id\":\"g\"}]"));
        roundTrip(SaveLayoutPayload.STREAM_CODEC, new SaveLayoutPayload("{\"main\":{\"width\":80}}"));
        roundTrip(SavePanelPayload.STREAM_CODEC, new SavePanelPayload("{\"removed\":[\"x\"]}"));
        roundTrip(PopupPayload.STREAM_CODEC, new PopupPayload("Hi §aSteve", "minecraft:item/apple", "#FF0000"));
        roundTrip(PanelVisibilityPayload.STREAM_CODEC, new PanelVisibilityPayload(Set.of("a", "b")));
        // One panel with a text row and an image row, plus one with no rows, so an empty list
        // round-trips too.
        roundTrip(HudValuesPayload.STREAM_CODEC, new HudValuesPayload(List.of(
                new HudValuesPayload.PanelSnapshot("main", List.of(
                        HudValuesPayload.RenderRow.text("Steve"),
                        HudValuesPayload.RenderRow.image("x:y.png", 16, 9))),
                new HudValuesPayload.PanelSnapshot("empty", List.of()))));
    }

    @Test
    void countsBeyondTheLimitsAreRefused() {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 256; i++) ids.add("p" + i);
        // 256 ids still round-trip, while the 257 below are refused.
        roundTrip(PanelVisibilityPayload.STREAM_CODEC, new PanelVisibilityPayload(ids));
        // All 257 ids are really written, so the refusal comes from the count and not from running
        // out of bytes.
        assertThrows(DecoderException.class, () -> PanelVisibilityPayload.STREAM_CODEC.decode(bytes(b -> {
            b.writeVarInt(257);
            for (int i = 0; i < 257; i++) b.writeUtf("p" + i);
        })));
        assertThrows(DecoderException.class, () -> PanelVisibilityPayload.STREAM_CODEC.decode(bytes(b -> b.writeVarInt(-1))));
        // Nothing follows the count; a DecoderException rather than a read past the end shows the
        // count is checked before any panel is read.
        assertThrows(DecoderException.class, () -> HudValuesPayload.STREAM_CODEC.decode(bytes(b -> b.writeVarInt(257))));
        assertThrows(DecoderException.class, () -> HudValuesPayload.STREAM_CODEC.decode(bytes(b -> b.writeVarInt(-1))));
        assertThrows(DecoderException.class, () -> HudValuesPayload.STREAM_CODEC.decode(bytes(b -> {
            b.writeVarInt(1);
            b.writeUtf("main");
            // One panel named main, then a count of 1025 rows with none written, so the row count
            // alone must trip the limit.
            b.writeVarInt(1025);
        })));
    }
}
