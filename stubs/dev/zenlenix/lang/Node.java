package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;

/** Stand-in for ZenleNix's parsed script pieces. */
public final class Node {

    private Node() {}

    public interface Expression {
        Object eval(ExecutionContext ctx);
    }

    public interface Statement {
        void run(ExecutionContext ctx);
    }
}
