// Stand-in for brigadier's RequiredArgumentBuilder (brigadier): a named, typed argument in a command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() { return this; }

    /**
     * Brigadier parses arguments in the ArgumentCommandNode built from this builder; here the
     * builder parses the text itself.
     */
    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException { return type.parse(reader); }

    @Override
    public String argumentName() { return name; }
}
