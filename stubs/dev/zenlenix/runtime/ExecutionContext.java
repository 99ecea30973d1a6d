package dev.zenlenix.runtime;

/** Stand-in for ZenleNix's ExecutionContext: what a script line runs for. */
public final class ExecutionContext {

    /** The player the line runs for, or null for the console. */
    public final Object player;

    public ExecutionContext(Object player) {
        this.player = player;
    }
}
