/*
 * Sends each panel's current rows as a list of snapshots, where a row is either text or an image
 * resource with a size. encode and decode share one wire layout: a panel count, then each panel's
 * id and row count, then for each row a type byte, the content string, and width and height as
 * varints. Decoding checks both counts against fixed limits before sizing any list, and it returns
 * immutable lists.
 */
package com.belralor.coloscoreboard.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload carrying the current rows of every panel. Each row is either
 * text or an image.
 */
public record HudValuesPayload(List<PanelSnapshot> panels) implements CustomPacketPayload {

    /**
     * type selects how content is used: as text to show, or as an image resource with width and
     * height.
     */
    public record RenderRow(byte type, String content, int width, int height) {
        public static final byte TEXT  = 0;
        public static final byte IMAGE = 1;

        /**
         * Text rows carry a width and height of 0, and these still go on the wire as two varints.
         */
        public static RenderRow text(String content) {
            return new RenderRow(TEXT, content, 0, 0);
        }
        public static RenderRow image(String resource, int w, int h) {
            return new RenderRow(IMAGE, resource, w, h);
        }
    }

    public record PanelSnapshot(String panelId, List<RenderRow> rows) {}

    public static final Type<HudValuesPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("coloscoreboard", "hud_values"));

    public static final StreamCodec<FriendlyByteBuf, HudValuesPayload> STREAM_CODEC =
            StreamCodec.of(HudValuesPayload::encode, HudValuesPayload::decode);

    // Wire-format sanity bounds — defend against malformed packets that claim
    // absurd lengths to drive a giant allocation in the loops below.
    private static final int MAX_PANELS         = 256;
    /**
     * Together the two limits cap one packet at 256 × 1024 = 262,144 rows.
     */
    private static final int MAX_ROWS_PER_PANEL = 1024;

    private static void encode(FriendlyByteBuf buf, HudValuesPayload payload) {
        // Each count is written as a varint ahead of its items, so decode knows how many to read.
        buf.writeVarInt(payload.panels.size());
        for (PanelSnapshot snap : payload.panels) {
            // Strings use writeUtf's default length limit, and decode reads them with the matching
            // readUtf default.
            buf.writeUtf(snap.panelId());
            buf.writeVarInt(snap.rows().size());
            for (RenderRow row : snap.rows()) {
                buf.writeByte(row.type());
                buf.writeUtf(row.content());
                buf.writeVarInt(row.width());
                buf.writeVarInt(row.height());
            }
        }
    }

    private static HudValuesPayload decode(FriendlyByteBuf buf) {
        // A varint decodes to a signed int, so a negative count can arrive. Both a negative count
        // and one over the limit throw DecoderException before any allocation.
        int panelCount = buf.readVarInt();
        if (panelCount < 0 || panelCount > MAX_PANELS)
            throw new DecoderException(
                    "HudValuesPayload panel count out of range: " + panelCount);

        // The list is sized only after panelCount is known to be within 0 to 256.
        List<PanelSnapshot> panels = new ArrayList<>(panelCount);
        for (int i = 0; i < panelCount; i++) {
            String panelId = buf.readUtf();
            int rowCount = buf.readVarInt();
            if (rowCount < 0 || rowCount > MAX_ROWS_PER_PANEL)
                throw new DecoderException(
                        "HudValuesPayload row count out of range: " + rowCount);

            List<RenderRow> rows = new ArrayList<>(rowCount);
            for (int j = 0; j < rowCount; j++) {
                byte type    = buf.readByte();
                String content = buf.readUtf();
                int w        = buf.readVarInt();
                int h        = buf.readVarInt();
                rows.add(new RenderRow(type, content, w, h));
            }
            // List.copyOf turns the collected rows into an unmodifiable list.
            panels.add(new PanelSnapshot(panelId, List.copyOf(rows)));
        }
        return new HudValuesPayload(List.copyOf(panels));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
