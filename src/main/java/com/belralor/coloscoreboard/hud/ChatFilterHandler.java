package com.belralor.coloscoreboard.hud;

import com.belralor.coloscoreboard.ColoScoreboardMod;
import com.belralor.coloscoreboard.config.HudConfig;
import com.belralor.coloscoreboard.config.JsonConfig;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;

/**
 * Client-side only. Listens for incoming chat messages and fires popups when
 * they match a server-synced or client-local filter rule.
 *
 * All rules are stored and matched in compiled form (Pattern objects),
 * derived once when the rules are installed rather than per message.
 *
 * Pattern strings may contain a {@code {player}} placeholder, which is
 * substituted with the player's own username (with regex metacharacters
 * quoted via {@link Pattern#quote}). Rules containing this placeholder are
 * stored in a deferred form and compiled lazily at match time.
 */
@EventBusSubscriber(modid = "coloscoreboard", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class ChatFilterHandler {

    /**
     * The TypeToken keeps the generic element type so Gson builds ChatFilterGroup objects, not
     * maps.
     */
    private static final Type FILTER_GROUPS_TYPE =
            new TypeToken<List<HudConfig.ChatFilterGroup>>() {}.getType();

    /**
     * Matches the opening of a named group, e.g. "(?<item>\w+)" yields "item". Requiring a letter
     * after '<' excludes the lookbehinds "(?<=" and "(?<!".
     */
    private static final Pattern NAMED_GROUP_RE =
            Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

    /** Hard ceiling on total matching work per chat message, in CharSequence
     *  character accesses. A pathological pattern shaped like (.*)* on a long
     *  message blows far past this inside one find() call; degenerate rules
     *  die cheaply instead of freezing chat handling. */
    private static final int MAX_MATCH_STEPS = 200_000;

    // Pre-compiled server-synced rules, swapped atomically on sync.
    private static volatile List<CompiledRule> compiledRules = List.of();

    // Pre-compiled client-local rules, swapped atomically.
    private static volatile List<CompiledRule> clientCompiledRules = List.of();

    private ChatFilterHandler() {}

    /**
     * Installs a fresh rule set received from the server. Parses JSON and
     * compiles all static pattern strings once.
     */
    public static void applyRules(String groupsJson) {
        try {
            // On any parse or compile exception the previously installed server rules stay in
            // place.
            List<HudConfig.ChatFilterGroup> groups =
                    JsonConfig.GSON.fromJson(groupsJson, FILTER_GROUPS_TYPE);
            // A JSON null result clears the server rules.
            if (groups == null) {
                compiledRules = List.of();
                return;
            }
            compiledRules = compileGroups(groups, "server");
            ColoScoreboardMod.LOGGER.debug(
                    "[{}] Loaded {} server chat filter rule(s) across {} group(s).",
                    "coloscoreboard", compiledRules.size(), groups.size());
        } catch (Exception e) {
            ColoScoreboardMod.LOGGER.error(
                    "[{}] Failed to parse chat filter groups: {}",
                    "coloscoreboard", e.getMessage());
        }
    }

    /**
     * Installs client-local filter rules. Compiles patterns immediately on the
     * calling thread.
     *
     * {@code {player}} placeholders are compiled lazily at match time to reflect
     * the current player name.
     */
    public static void applyClientRules(List<HudConfig.ChatFilterGroup> groups) {
        // Replaces the whole client rule list; the server rules are untouched.
        clientCompiledRules = compileGroups(groups, "client");
    }

    @SubscribeEvent
    public static void onChatReceived(ClientChatReceivedEvent event) {
        // Read each volatile field once so one message is matched against a single consistent
        // snapshot, even if a sync swaps the lists mid-loop.
        List<CompiledRule> serverRules = compiledRules;
        List<CompiledRule> clientRules = clientCompiledRules;
        if (serverRules.isEmpty() && clientRules.isEmpty()) return;

        String rawText = event.getMessage().getString();
        String stripped = ChatFormatting.stripFormatting(rawText);
        String plainText = stripped != null ? stripped : rawText;
        // Resolved once per message and shared by every dynamic rule and template.
        String playerName = resolvePlayerName();

        // Server rules checked first, then client-local rules.
        for (List<CompiledRule> ruleSet : List.of(serverRules, clientRules)) {
            for (CompiledRule cr : ruleSet) {
                if (cr.disabled) continue;  // circuit-broken, skip for the rest of the session
                // Checked before resolve so skipped rules never trigger lazy compilation.
                if (cr.rule.ignorePlayerChat && isPlayerChat(plainText)) continue;

                Pattern pattern = cr.resolve(playerName);
                if (pattern == null) continue;

                // Each rule gets a fresh wrapper, so the MAX_MATCH_STEPS budget applies to each
                // rule's find() separately.
                Matcher matcher = pattern.matcher(new BoundedCharSequence(plainText, MAX_MATCH_STEPS));
                boolean matched;
                try {
                    matched = matcher.find();
                } catch (MatchBudgetExceeded e) {
                    // Degenerate pattern (catastrophic backtracking). Disable it
                    // permanently for this session so one bad rule can't keep
                    // stalling chat handling on every message.
                    cr.disabled = true;
                    ColoScoreboardMod.LOGGER.warn(
                            "[{}] Disabled chat filter pattern after it exceeded {} match steps (catastrophic backtracking?): {}",
                            "coloscoreboard", MAX_MATCH_STEPS, cr.rule.pattern);
                    continue;
                }
                if (!matched) continue;

                if (cr.rule.cancel) {
                    // Cancelling still shows the popup below; only the chat line is hidden.
                    event.setCanceled(true);
                }
                String popupText = resolveTemplate(cr, plainText, playerName, matcher);
                String icon = cr.group.iconResource != null ? cr.group.iconResource : "";
                String color = cr.group.color != null ? cr.group.color : "";
                PopupClientHandler.push(popupText, icon, color);
                // The first matching rule wins: one popup per message, and server rules shadow
                // client rules.
                return;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Compilation
    // -------------------------------------------------------------------------

    private static List<CompiledRule> compileGroups(List<HudConfig.ChatFilterGroup> groups, String source) {
        List<CompiledRule> compiled = new ArrayList<>();
        for (HudConfig.ChatFilterGroup group : groups) {
            if (group.rules == null) continue;
            for (HudConfig.ChatFilterRule rule : group.rules) {
                // Blank patterns are dropped silently; invalid static ones are dropped with a
                // warning.
                if (rule.pattern == null || rule.pattern.isBlank()) continue;

                List<String> namedGroups = extractNamedGroups(rule.pattern);
                boolean isDynamic = rule.pattern.contains("{player}");

                if (!isDynamic) {
                    // Static: compile now, not per message.
                    try {
                        compiled.add(new CompiledRule(Pattern.compile(rule.pattern), null, namedGroups, rule, group));
                    } catch (PatternSyntaxException e) {
                        ColoScoreboardMod.LOGGER.warn(
                                "[{}] Invalid {} filter pattern \"{}\": {}",
                                "coloscoreboard", source, rule.pattern, e.getMessage());
                    }
                } else {
                    // Dynamic ({player} placeholder): defer compilation to match time.
                    compiled.add(new CompiledRule(null, rule.pattern, namedGroups, rule, group));
                }
            }
        }
        // An immutable copy, so a list already published through a volatile field is never
        // modified afterwards.
        return List.copyOf(compiled);
    }

    /** Extracts named group names from a pattern string in declaration order. */
    private static List<String> extractNamedGroups(String patternStr) {
        List<String> names = new ArrayList<>();
        Matcher m = NAMED_GROUP_RE.matcher(patternStr);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names.isEmpty() ? List.of() : List.copyOf(names);
    }

    /**
     * Resolves a template string by substituting {@code {message}}, {@code {player}},
     * and any named capture groups present on the Matcher from the pattern.
     */
    private static String resolveTemplate(CompiledRule cr, String plainText, String playerName, Matcher matcher) {
        String template = cr.rule.template;
        // With no template, the popup shows the stripped message itself.
        if (template == null || template.isEmpty()) return plainText;

        String result = template
                .replace("{message}", plainText)
                .replace("{player}", playerName);

        for (String name : cr.namedGroups) {
            String val = matcher.group(name);
            // Groups that did not take part in the match return null and leave their placeholder
            // in the text.
            if (val != null) result = result.replace("{" + name + "}", val);
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Player helpers
    // -------------------------------------------------------------------------

    private static String resolvePlayerName() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            return mc.player.getGameProfile().getName();
        }
        // With no local player, the name is empty and {player} substitutes to nothing.
        return "";
    }

    /**
     * Returns {@code true} if the stripped chat message looks like it came from a player.
     * Standard chat messages start with {@code <username>} (stripped of any color codes).
     */
    private static boolean isPlayerChat(String strippedText) {
        // True for "<name> hi"; the '>' may appear anywhere, not only after a name.
        return strippedText.length() > 1 && strippedText.charAt(0) == '<' && strippedText.contains(">");
    }

    // -------------------------------------------------------------------------
    // Inner types
    // -------------------------------------------------------------------------

    private static final class CompiledRule {
        /** Pre-compiled pattern for static (no {player}) rules. Null for dynamic rules. */
        final Pattern pattern;

        /** Raw pattern string for dynamic ({player}) rules. Null for static rules. */
        final String rawPattern;

        /** Named group names from the pattern, in declaration order. Cached at compile time. */
        final List<String> namedGroups;

        final HudConfig.ChatFilterRule rule;
        final HudConfig.ChatFilterGroup group;
        /**
         * Once set, stays set until the rules are recompiled by applyRules or applyClientRules.
         */
        boolean disabled = false;

        // Lazy compilation cache for dynamic rules.
        private Pattern resolved;
        private String resolvedFor;

        CompiledRule(Pattern pattern, String rawPattern, List<String> namedGroups,
                     HudConfig.ChatFilterRule rule, HudConfig.ChatFilterGroup group) {
            this.pattern = pattern;
            this.rawPattern = rawPattern;
            this.namedGroups = namedGroups;
            this.rule = rule;
            this.group = group;
        }

        /**
         * Returns the compiled pattern for this rule. Static rules return the
         * pre-compiled pattern immediately. Dynamic rules substitute
         * {@code {player}} with the quoted player name and compile it lazily,
         * caching the result for subsequent calls with the same name.
         * Returns {@code null} if compilation fails.
         */
        Pattern resolve(String playerName) {
            if (pattern != null) return pattern;
            if (rawPattern == null) return null;
            // A failed compile is cached too: resolved is null, so the same name is not retried on
            // every message.
            if (playerName.equals(resolvedFor)) return resolved;

            resolvedFor = playerName;
            // Quoting makes the name match literally, so regex characters in a username can't
            // change the pattern.
            String literal = rawPattern.replace("{player}", Pattern.quote(playerName));
            try {
                resolved = Pattern.compile(literal);
            } catch (PatternSyntaxException e) {
                resolved = null;
                ColoScoreboardMod.LOGGER.warn(
                        "[{}] Dynamic pattern resolution error \"{}\": {}",
                        "coloscoreboard", literal, e.getMessage());
            }
            return resolved;
        }
    }

    /** Thrown from inside Matcher work when a degenerate pattern blows its budget. */
    private static final class MatchBudgetExceeded extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * Suppression and stack trace are turned off, so throwing costs almost nothing.
         */
        MatchBudgetExceeded() { super(null, null, false, false); }
    }

    /**
     * CharSequence wrapper that throws {@link MatchBudgetExceeded} once its
     * character-access budget is exhausted, bounding the work of one find().
     */
    private static final class BoundedCharSequence implements CharSequence {
        private final CharSequence delegate;
        private int budget;

        BoundedCharSequence(CharSequence delegate, int budget) {
            this.delegate = delegate;
            this.budget = budget;
        }

        @Override
        public int length() {
            return delegate.length();
        }

        @Override
        public char charAt(int index) {
            // Counts every character access Matcher makes; e.g. a budget of 3 allows three reads
            // and throws on the fourth.
            if (--budget < 0) throw new MatchBudgetExceeded();
            return delegate.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Slices come back unwrapped and don't draw on the budget.
            return delegate.subSequence(start, end);
        }

        @Override
        public String toString() {
            return delegate.toString();
        }
    }
}
