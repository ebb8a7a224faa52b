/*
 * Turns a scoreboard text template into a per-player string by swapping brace tokens for live
 * Pixelmon and server values. `resolve` checks which token families occur and hands the string to
 * one helper per family: lead Pokémon, party levels and win/loss, bank balance, Pokédex, and
 * server-wide spawner and registry data. Whatever braces remain go to SoftDepResolver last. Each
 * helper catches its own exceptions and logs through `warn`, so one failing source leaves its
 * tokens unreplaced but does not stop the rest. The formatters are shared static instances used by
 * every call.
 */
package com.belralor.coloscoreboard.inserter;

import com.belralor.coloscoreboard.ColoScoreboardMod;
import com.pixelmonmod.pixelmon.Pixelmon;
import com.pixelmonmod.pixelmon.api.economy.BankAccount;
import com.pixelmonmod.pixelmon.api.extensions.PixelmonPlayerExtension;
import com.pixelmonmod.pixelmon.api.pokedex.PokedexStorage;
import com.pixelmonmod.pixelmon.api.pokedex.Region;
import com.pixelmonmod.pixelmon.api.pokedex.status.PokedexRegistrationStatus;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;
import com.pixelmonmod.pixelmon.spawning.LegendarySpawner;
import com.pixelmonmod.pixelmon.spawning.PixelmonSpawning;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.server.level.ServerPlayer;

public final class InsertionResolver {

    /**
     * Uses US grouping, so 1234567 prints as "1,234,567" whatever the server's default locale is.
     */
    private static final NumberFormat COMMA_FORMAT    = NumberFormat.getInstance(Locale.US);
    private static final DecimalFormat TWO_DP_FORMAT  = new DecimalFormat("0.00");
    /**
     * Drops a trailing zero, so 42.5 prints "42.5" and 40.0 prints "40".
     */
    private static final DecimalFormat ONE_DP_FORMAT  = new DecimalFormat("0.#");
    private static final DecimalFormat RATIO_FORMAT   = new DecimalFormat("0.00");

    /**
     * Only the static methods are used; the class is never instantiated.
     */
    private InsertionResolver() {}

    public static String resolve(String template, ServerPlayer player) {
        // A template with no brace cannot hold a token, so it is returned unchanged without
        // touching any player storage.
        if (!template.contains("{")) return template;
        String s = template;

        if (s.contains("{player}")) s = s.replace("{player}", player.getGameProfile().getName());

        // The `{lead_` prefix test covers `{lead_pokemon}`, `{lead_level}` and `{lead_hp}` in one
        // check.
        if (s.contains("{lead_")) s = resolveLeadTokens(s, player);

        // Some entries are open prefixes such as `{trainer_wl_ratio`, so both the plain and the
        // `_rounded` variant trigger the party lookup.
        boolean needsParty = s.contains("{trainer_highest_level}")
                || s.contains("{trainer_lowest_level}")
                || s.contains("{trainer_average_level}")
                || s.contains("{trainer_wins}")
                || s.contains("{trainer_losses}")
                || s.contains("{trainer_wl_ratio");
        if (needsParty) s = resolvePartyAndStatsTokens(s, player);

        if (s.contains("{pokedollars}") || s.contains("{trainer_balance"))
            s = resolveBalanceTokens(s, player);

        if (s.contains("{pokedex}") || s.contains("{trainer_dex"))
            s = resolvePokedexTokens(s, player);

        if (s.contains("{legendary_timer}") || s.contains("{next_legend")
                || s.contains("{last_legend") || s.contains("{next_megaboss")
                || s.contains("{last_megaboss") || s.contains("{pixelmon_version}")
                || s.contains("{pixelmon_dexsize"))
            s = resolveServerTokens(s, player);

        // Runs after every built-in family, so SoftDepResolver only sees braces none of the
        // helpers above replaced.
        if (s.contains("{")) s = SoftDepResolver.resolve(s, player);

        return s;
    }

    // ─── Lead Pokémon ─────────────────────────────────────────────────────────

    private static String resolveLeadTokens(String s, ServerPlayer player) {
        try {
            PlayerPartyStorage party = StorageProxy.getPartyNow(player);
            // Slot 0 is taken as the lead; with no party or an empty slot, the name becomes "None"
            // and level and HP become "—".
            Pokemon lead = (party != null) ? party.get(0) : null;
            s = s
                .replace("{lead_pokemon}", lead != null ? lead.getDisplayName().getString() : "None")
                .replace("{lead_level}",   lead != null ? String.valueOf(lead.getPokemonLevel()) : "—")
                .replace("{lead_hp}",      lead != null ? lead.getHealth() + "/" + lead.getMaxHealth() : "—");
        } catch (Exception e) { warn("lead", player, e); }
        return s;
    }

    // ─── Party level stats + W/L stats (both from the party storage) ──────────

    private static String resolvePartyAndStatsTokens(String s, ServerPlayer player) {
        try {
            PlayerPartyStorage party = StorageProxy.getPartyNow(player);
            // With no party storage, every party and win/loss token is left in the text as
            // written.
            if (party == null) return s;

            // Party level stats
            if (s.contains("{trainer_highest_level}") || s.contains("{trainer_lowest_level}")
                    || s.contains("{trainer_average_level}")) {
                // `lowest` starts at `Integer.MAX_VALUE` so the first real level always replaces
                // it.
                int highest = 0, lowest = Integer.MAX_VALUE, total = 0, count = 0;
                // Scans the six party slots, skipping empty slots and eggs. For example, levels
                // 10, 20 and 25 give highest 25, lowest 10 and average 55/3 = 18, because integer
                // division truncates.
                for (int i = 0; i < 6; i++) {
                    Pokemon p = party.get(i);
                    if (p == null || p.isEgg()) continue;
                    int lvl = p.getPokemonLevel();
                    if (lvl > highest) highest = lvl;
                    if (lvl < lowest)  lowest  = lvl;
                    total += lvl;
                    count++;
                }
                // Without this reset, a party of only eggs or empty slots would show
                // `Integer.MAX_VALUE` as the lowest level.
                if (count == 0) lowest = 0;
                int average = count > 0 ? total / count : 0;
                s = s
                    .replace("{trainer_highest_level}", String.valueOf(highest))
                    .replace("{trainer_lowest_level}",  String.valueOf(lowest))
                    .replace("{trainer_average_level}", String.valueOf(average));
            }

            // W/L stats
            if (s.contains("{trainer_wins}") || s.contains("{trainer_losses}") || s.contains("{trainer_wl_ratio")) {
                int wins   = party.stats.getWins();
                int losses = party.stats.getLosses();
                // With zero losses, the ratio falls back to the win count, so 5 wins and 0 losses
                // shows 5.0. With 7 wins and 2 losses it is 3.5, printed as "3.50" for the rounded
                // token.
                double ratio = losses > 0 ? (double) wins / losses : wins;
                s = s
                    .replace("{trainer_wins}",              String.valueOf(wins))
                    .replace("{trainer_losses}",            String.valueOf(losses))
                    .replace("{trainer_wl_ratio_rounded}",  RATIO_FORMAT.format(ratio))
                    .replace("{trainer_wl_ratio}",          String.valueOf(ratio));
            }
        } catch (Exception e) { warn("party/stats", player, e); }
        return s;
    }

    // ─── Pokédollars (from the player's bank account) ────────────────────────

    private static String resolveBalanceTokens(String s, ServerPlayer player) {
        try {
            // Assumes the ServerPlayer also implements PixelmonPlayerExtension; a failing cast is
            // caught below and logged.
            BankAccount account = ((PixelmonPlayerExtension) player).getBankAccountNow();
            // `longValue` drops any fraction, and a missing account reads as 0. So
            // `{trainer_balance}` always ends in ".00", e.g. 1500 becomes "1500.00".
            long bal = account != null ? account.getBalance().longValue() : 0L;
            s = s
                .replace("{pokedollars}",             COMMA_FORMAT.format(bal))
                .replace("{trainer_balance}",         TWO_DP_FORMAT.format(bal))
                .replace("{trainer_balance_int}",     String.valueOf(bal));
        } catch (Exception e) { warn("balance", player, e); }
        return s;
    }

    // ─── Pokédex (from the player's Pokédex storage) ─────────────────────────

    private static String resolvePokedexTokens(String s, ServerPlayer player) {
        try {
            PokedexStorage dex = ((PixelmonPlayerExtension) player).getPokedexNow();
            // With no Pokédex storage, every dex token is left in the text unchanged.
            if (dex == null) return s;

            // `{pokedex}` and `{trainer_dex_caught}` are two names for the same caught count,
            // computed once.
            if (s.contains("{pokedex}") || s.contains("{trainer_dex_caught}")) {
                String caughtStr = String.valueOf(dex.countCaught());
                s = s
                    .replace("{pokedex}",            caughtStr)
                    .replace("{trainer_dex_caught}", caughtStr);
            }
            if (s.contains("{trainer_dex_seen}")) {
                s = s.replace("{trainer_dex_seen}", String.valueOf(dex.countSeen()));
            }
            if (s.contains("{trainer_dex_percent_caught")) {
                // Multiplied by 100 for display. For example, a 42.5 result prints "42.50" as
                // rounded, "42" as int (the cast truncates) and "42.5" as plain.
                double pct = dex.getPercentage(PokedexRegistrationStatus.CAUGHT) * 100;
                s = s
                    .replace("{trainer_dex_percent_caught_rounded}", TWO_DP_FORMAT.format(pct))
                    .replace("{trainer_dex_percent_caught_int}",     String.valueOf((int) pct))
                    .replace("{trainer_dex_percent_caught}",         ONE_DP_FORMAT.format(pct));
            }
            if (s.contains("{trainer_dex_percent_seen")) {
                double pct = dex.getPercentage(PokedexRegistrationStatus.SEEN) * 100;
                s = s
                    .replace("{trainer_dex_percent_seen_rounded}", TWO_DP_FORMAT.format(pct))
                    .replace("{trainer_dex_percent_seen_int}",     String.valueOf((int) pct))
                    .replace("{trainer_dex_percent_seen}",         ONE_DP_FORMAT.format(pct));
            }

            if (s.contains("{trainer_dex_caught_gen_") || s.contains("{trainer_dex_seen_gen_")
                    || s.contains("{trainer_dex_percent_caught_gen_") || s.contains("{trainer_dex_percent_seen_gen_")) {

                // Per-generation tokens need the Region entries, which are looked up through the
                // level's registry access.
                Registry<Region> regionRegistry = player.level().registryAccess().registryOrThrow(Region.REGISTRY);
                for (int gen = 1; gen <= 8; gen++) {
                    final int g = gen;
                    final String genSuffix = "_gen_" + gen;
                    // A quick substring test skips the registry stream for generations the
                    // template does not mention.
                    if (!s.contains(genSuffix)) continue;
                    // Picks the first region whose `generationId` matches. If none matches, that
                    // generation's tokens stay in the text unchanged.
                    Optional<Region> regionOpt = regionRegistry.stream()
                            .filter(r -> r.generationId() == g).findFirst();
                    if (regionOpt.isEmpty()) continue;
                    Region region = regionOpt.get();

                    if (s.contains("{trainer_dex_caught_gen_" + gen + "}"))
                        s = s.replace("{trainer_dex_caught_gen_" + gen + "}",
                                String.valueOf(dex.getCaughtCount(region)));

                    if (s.contains("{trainer_dex_seen_gen_" + gen + "}"))
                        s = s.replace("{trainer_dex_seen_gen_" + gen + "}",
                                String.valueOf(dex.getSeenCount(region)));

                    if (s.contains("{trainer_dex_percent_caught_gen_" + gen)) {
                        double pct = dex.getPercentage(region, PokedexRegistrationStatus.CAUGHT) * 100;
                        s = s
                            .replace("{trainer_dex_percent_caught_gen_" + gen + "_rounded}", TWO_DP_FORMAT.format(pct))
                            .replace("{trainer_dex_percent_caught_gen_" + gen + "_int}",     String.valueOf((int) pct))
                            .replace("{trainer_dex_percent_caught_gen_" + gen + "}",         ONE_DP_FORMAT.format(pct));
                    }
                    if (s.contains("{trainer_dex_percent_seen_gen_" + gen)) {
                        double pct = dex.getPercentage(region, PokedexRegistrationStatus.SEEN) * 100;
                        s = s
                            .replace("{trainer_dex_percent_seen_gen_" + gen + "_rounded}", TWO_DP_FORMAT.format(pct))
                            .replace("{trainer_dex_percent_seen_gen_" + gen + "_int}",     String.valueOf((int) pct))
                            .replace("{trainer_dex_percent_seen_gen_" + gen + "}",         ONE_DP_FORMAT.format(pct));
                    }
                }
            }
        } catch (Exception e) { warn("pokedex", player, e); }
        return s;
    }

    // ─── Server-wide tokens ───────────────────────────────────────────────────

    private static String resolveServerTokens(String s, ServerPlayer player) {

        // Each server token group has its own try, so a failure in one source, such as a missing
        // spawner field, leaves the other groups resolved.
        if (s.contains("{pixelmon_version}")) {
            try { s = s.replace("{pixelmon_version}", Pixelmon.getVersion()); }
            catch (Exception e) { warn("pixelmon_version", player, e); }
        }

        if (s.contains("{pixelmon_dexsize")) {
            try {
                Registry<Region> regionRegistry = player.level().registryAccess().registryOrThrow(Region.REGISTRY);
                if (s.contains("{pixelmon_dexsize}")) {
                    // The total dex size is the sum of every registered region's Pokémon list
                    // size.
                    int total = regionRegistry.stream().mapToInt(r -> r.pokemon().size()).sum();
                    s = s.replace("{pixelmon_dexsize}", String.valueOf(total));
                }
                for (int gen = 1; gen <= 8; gen++) {
                    String token = "{pixelmon_dexsize_gen_" + gen + "}";
                    if (s.contains(token)) {
                        final int g = gen;
                        // Uses only the first region with the matching generation id; an unknown
                        // generation prints 0 instead of leaving the token.
                        int size = regionRegistry.stream()
                                .filter(r -> r.generationId() == g)
                                .mapToInt(r -> r.pokemon().size())
                                .findFirst().orElse(0);
                        s = s.replace(token, String.valueOf(size));
                    }
                }
            } catch (Exception e) { warn("pixelmon_dexsize", player, e); }
        }

        if (s.contains("{legendary_timer}") || s.contains("{next_legend")) {
            try {
                LegendarySpawner sp = PixelmonSpawning.legendarySpawner;
                // A missing spawner or a spawn time already passed both yield 0 milliseconds, and
                // `Math.max` keeps the value from going negative.
                long msRemaining = sp != null ? Math.max(0L, sp.nextSpawnTime - System.currentTimeMillis()) : 0L;

                // At 0 ms this shows "Soon". Otherwise minutes are unpadded and seconds are two
                // digits, so 125000 ms becomes 125 s, shown as "2:05".
                if (s.contains("{legendary_timer}")) {
                    long totalSecs = msRemaining / 1000;
                    s = s.replace("{legendary_timer}",
                            msRemaining <= 0 ? "Soon"
                                    : (totalSecs / 60) + ":" + String.format("%02d", totalSecs % 60));
                }
                if (s.contains("{next_legend"))  s = replaceSpawnerNextTokens(s, "next_legend",  msRemaining);
            } catch (Exception e) { warn("next_legend", player, e); }
        }

        if (s.contains("{last_legend")) {
            try {
                LegendarySpawner sp = PixelmonSpawning.legendarySpawner;
                // A missing spawner or a non-positive `lastSpawnTime` gives 0, which later formats
                // as "00:00:00".
                long msSince = (sp != null && sp.lastSpawnTime > 0) ? System.currentTimeMillis() - sp.lastSpawnTime : 0L;
                s = replaceSpawnerLastTokens(s, "last_legend", msSince);
            } catch (Exception e) { warn("last_legend", player, e); }
        }

        if (s.contains("{next_megaboss")) {
            try {
                // Same countdown logic as the legendary block, but read from the mega boss spawner
                // field.
                LegendarySpawner sp = PixelmonSpawning.megaBossSpawner;
                long msRemaining = sp != null ? Math.max(0L, sp.nextSpawnTime - System.currentTimeMillis()) : 0L;
                s = replaceSpawnerNextTokens(s, "next_megaboss", msRemaining);
            } catch (Exception e) { warn("next_megaboss", player, e); }
        }

        if (s.contains("{last_megaboss")) {
            try {
                LegendarySpawner sp = PixelmonSpawning.megaBossSpawner;
                long msSince = (sp != null && sp.lastSpawnTime > 0) ? System.currentTimeMillis() - sp.lastSpawnTime : 0L;
                s = replaceSpawnerLastTokens(s, "last_megaboss", msSince);
            } catch (Exception e) { warn("last_megaboss", player, e); }
        }

        return s;
    }

    /**
     * Expands one prefix into four tokens from whole seconds. For 3725 s: plain "01:02:05",
     * `_minutes` "62:05", `_minutes_rounded` "62" and `_seconds` "3725".
     */
    private static String replaceSpawnerNextTokens(String s, String prefix, long msRemaining) {
        // Milliseconds are truncated to whole seconds, so 1999 ms counts as 1 s.
        long totalSecs = msRemaining / 1000;
        s = s
            .replace("{" + prefix + "}",                  formatHHMMSS(totalSecs))
            .replace("{" + prefix + "_minutes}",           formatMMSS(totalSecs))
            .replace("{" + prefix + "_minutes_rounded}",   String.valueOf(totalSecs / 60))
            .replace("{" + prefix + "_seconds}",           String.valueOf(totalSecs));
        return s;
    }

    /**
     * Builds the same four token shapes as `replaceSpawnerNextTokens`, but fed with elapsed time
     * since the last spawn instead of time remaining.
     */
    private static String replaceSpawnerLastTokens(String s, String prefix, long msSince) {
        long totalSecs = msSince / 1000;
        s = s
            .replace("{" + prefix + "}",                  formatHHMMSS(totalSecs))
            .replace("{" + prefix + "_minutes}",           formatMMSS(totalSecs))
            .replace("{" + prefix + "_minutes_rounded}",   String.valueOf(totalSecs / 60))
            .replace("{" + prefix + "_seconds}",           String.valueOf(totalSecs));
        return s;
    }

    private static String formatHHMMSS(long totalSecs) {
        // Hours are not capped, so 360000 s prints as "100:00:00"; the `%02d` width is only a
        // minimum.
        long h = totalSecs / 3600, m = (totalSecs % 3600) / 60, s = totalSecs % 60;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    private static String formatMMSS(long totalSecs) {
        // Minutes are not wrapped into hours, so 3725 s prints as "62:05".
        long m = totalSecs / 60, s = totalSecs % 60;
        return String.format("%02d:%02d", m, s);
    }

    private static void warn(String token, ServerPlayer player, Exception e) {
        // Logs the failing group name in braces together with the player name and only the
        // exception message. No stack trace reaches the log.
        ColoScoreboardMod.LOGGER.warn("[{}] Failed to resolve {{}} for {}: {}",
                "coloscoreboard", token, player.getGameProfile().getName(), e.getMessage());
    }
}
