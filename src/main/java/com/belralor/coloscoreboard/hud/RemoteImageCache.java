package com.belralor.coloscoreboard.hud;

import com.belralor.coloscoreboard.ColoScoreboardMod;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side cache for remote images.
 * <p>
 * Downloads a URL on a background thread, hands the bytes to
 * {@link NativeImage#read(InputStream)}, wraps that in a
 * {@link DynamicTexture}, and registers the result with the
 * texture manager. A {@link ResourceLocation} registered there can be
 * used with {@link net.minecraft.client.gui.GuiGraphics#blit} just like a
 * normal resource pack texture.
 * <p>
 * Each URL is keyed by its SHA-256 digest (not raw URL chars) to produce
 * resource paths that are valid regardless of URL content.
 * <p>
 * All network I/O happens on a {@link CompletableFuture} background executor;
 * texture registration hops back to the main thread via the {@link Minecraft}
 * executor. Callers poll {@link #getOrFetch} and get a {@link ResourceLocation}
 * once the download completes.
 */
@OnlyIn(Dist.CLIENT)
public final class RemoteImageCache {

    /** URL → registered ResourceLocation. */
    private static final Map<String, ResourceLocation> CACHED = new ConcurrentHashMap<>();

    /** URLs currently being downloaded (to avoid duplicate concurrent requests). */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

    /** URLs that failed; not retried until {@link #invalidateAll()} clears them. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /** Largest image we will download/decode, in bytes. Guards against a huge
     *  remote file that would exhaust client memory. */
    private static final int MAX_IMAGE_BYTES = 4 * 1024 * 1024;

    /** Monotonic counter bumped by {@link #invalidateAll()}. Background downloads
     *  capture the value at submit time; if it has changed by the time they finish,
     *  the stale result is discarded instead of resurrecting a cleared entry. */
    private static final AtomicInteger GENERATION = new AtomicInteger();

    private RemoteImageCache() {}

    /**
     * Return the registered {@link ResourceLocation} for {@code url}, or
     * {@code null} if the image is not yet downloaded / registered.
     * <p>
     * On first call for a given URL the download is kicked off on a background
     * thread. Later calls cheaply return the cached location once the download
     * finishes.
     */
    @Nullable
    public static ResourceLocation getOrFetch(String url) {
        ResourceLocation cached = CACHED.get(url);
        if (cached != null) return cached;

        // Already in-flight or failed — don't submit again.
        if (PENDING.contains(url) || FAILED.contains(url)) return null;

        // Marked pending before submitting, so polls during the download return null without
        // starting another request.
        PENDING.add(url);
        // Captured at submit time and compared in the callback, so results from before an
        // invalidateAll are dropped.
        final int generation = GENERATION.get();
        ColoScoreboardMod.LOGGER.debug("[{}] Fetching remote image: {}",
                "coloscoreboard", url);

        // The callback runs on the Minecraft executor, so texture registration happens on the main
        // thread.
        CompletableFuture.supplyAsync(() -> downloadBytes(url))
                .thenAcceptAsync(bytes -> {
                    PENDING.remove(url);
                    // If the cache was invalidated while this download was in
                    // flight, registering now would resurrect a stale entry and
                    // leak its texture.
                    if (generation != GENERATION.get()) return;
                    if (bytes != null) {
                        registerTexture(url, bytes);
                    } else {
                        // Any download error lands here. The URL is not retried until
                        // invalidateAll.
                        FAILED.add(url);
                    }
                }, Minecraft.getInstance());

        return null; // not ready yet
    }

    /** Drop all cached textures and retry flags. */
    public static void invalidateAll() {
        // Bump the generation FIRST so any in-flight download that finishes late
        // is discarded by its thenAcceptAsync callback rather than re-added.
        GENERATION.incrementAndGet();
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            for (ResourceLocation rl : CACHED.values()) {
                mc.getTextureManager().release(rl);
            }
        }
        CACHED.clear();
        // Clearing pending lets a URL be fetched again right away; older in-flight results are
        // discarded by the generation check.
        PENDING.clear();
        FAILED.clear();
        ColoScoreboardMod.LOGGER.debug("[{}] Remote image cache invalidated.",
                "coloscoreboard");
    }

    /** Download {@code url} via HttpURLConnection. Returns null on any error. */
    @Nullable
    private static byte[] downloadBytes(String url) {
        HttpURLConnection conn = null;
        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme();
            // Only http and https are fetched. A missing scheme is rejected too.
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                ColoScoreboardMod.LOGGER.warn("[{}] Refusing non-HTTP(S) image URL: {}",
                        "coloscoreboard", url);
                return null;
            }
            conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(10_000);
            conn.setRequestProperty("User-Agent", "ColoScoreboard/coloscoreboard");
            conn.setInstanceFollowRedirects(true);
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                ColoScoreboardMod.LOGGER.warn("[{}] Remote image HTTP {} for: {}",
                        "coloscoreboard", status, url);
                return null;
            }
            String contentType = conn.getContentType();
            // A missing content type is accepted; only an explicit non-image type is rejected.
            if (contentType != null && !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) {
                ColoScoreboardMod.LOGGER.warn("[{}] Remote image has non-image content type '{}': {}",
                        "coloscoreboard", contentType, url);
                return null;
            }
            // -1 when the server sends no length, in which case only the streaming check below
            // enforces the cap.
            long declared = conn.getContentLengthLong();
            if (declared > MAX_IMAGE_BYTES) {
                ColoScoreboardMod.LOGGER.warn("[{}] Remote image too large ({} bytes, cap {}): {}",
                        "coloscoreboard", declared, MAX_IMAGE_BYTES, url);
                return null;
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(
                        declared > 0 ? (int) Math.min(declared, MAX_IMAGE_BYTES) : 8192);
                byte[] chunk = new byte[8192];
                int read;
                while ((read = is.read(chunk)) != -1) {
                    // Checked before writing, so the buffer never exceeds the cap even if the
                    // declared length is absent or understated.
                    if (out.size() + read > MAX_IMAGE_BYTES) {
                        ColoScoreboardMod.LOGGER.warn("[{}] Remote image exceeded the {} byte cap mid-download: {}",
                                "coloscoreboard", MAX_IMAGE_BYTES, url);
                        return null;
                    }
                    out.write(chunk, 0, read);
                }
                return out.toByteArray();
            }
        } catch (Exception e) {
            ColoScoreboardMod.LOGGER.warn("[{}] Failed to download remote image '{}': {}",
                    "coloscoreboard", url, e.getMessage());
            return null;
        } finally {
            // Runs on every return path, including early rejections.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Decode {@code bytes} with {@link NativeImage}, wrap in {@link DynamicTexture},
     * and register it. On success the {@link ResourceLocation} is added to
     * {@link #CACHED}; on failure the URL is marked as failed.
     */
    private static void registerTexture(String url, byte[] bytes) {
        try {
            NativeImage image;
            try (InputStream in = new ByteArrayInputStream(bytes)) {
                image = NativeImage.read(in);
            }
            DynamicTexture texture = new DynamicTexture(image);
            // The path comes only from the URL hash, so the same URL always maps to the same
            // location.
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(
                    "coloscoreboard", "remote/" + hashPath(url));
            Minecraft.getInstance().getTextureManager().register(rl, texture);
            // If the same URL was already registered under a different location,
            // release the old texture it displaced so it doesn't linger.
            ResourceLocation previous = CACHED.put(url, rl);
            if (previous != null && !previous.equals(rl)) {
                Minecraft.getInstance().getTextureManager().release(previous);
            }
            ColoScoreboardMod.LOGGER.debug("[{}] Registered remote image '{}' → {}",
                    "coloscoreboard", url, rl);
        } catch (Exception e) {
            // Decode or registration errors also block retries until invalidateAll.
            FAILED.add(url);
            ColoScoreboardMod.LOGGER.warn("[{}] Failed to register remote image '{}': {}",
                    "coloscoreboard", url, e.getMessage());
        }
    }

    /** SHA-256 of {@code url} → 32-hex-char path component. Safe for any URL. */
    private static String hashPath(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            // Uses only the first 16 of the 32 digest bytes, as lowercase hex.
            for (int i = 0; i < 16; i++) { // first 16 bytes → 32 hex chars
                sb.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
                sb.append(Character.forDigit(  digest[i]       & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is mandatory on every JVM; this cannot happen in practice.
            return Integer.toHexString(url.hashCode() & 0x7FFFFFFF);
        }
    }
}
