// Stand-in for brigadier's CommandSyntaxException (brigadier): a command that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final boolean unknown;

    public CommandSyntaxException(String message) { this(message, false); }

    /** unknown: the dispatcher has no such command or argument (a client forwards those to the server). */
    public CommandSyntaxException(String message, boolean unknown) {
        super(message, null, false, false);
        this.unknown = unknown;
    }

    public boolean isUnknown() { return unknown; }
}
