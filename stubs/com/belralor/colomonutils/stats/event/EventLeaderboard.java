// Stand-in for an event leaderboard (colomonutils): its id, state and each player's score gained in the event.
package com.belralor.colomonutils.stats.event;

import java.util.Map;
import java.util.UUID;

public final class EventLeaderboard {
    public enum State { ACTIVE, ENDED, DELETED }

    public final String id;
    public final State state;
    final Map<UUID, Long> scores;

    public EventLeaderboard(String id, State state, Map<UUID, Long> scores) {
        this.id = id;
        this.state = state;
        this.scores = scores;
    }
}
