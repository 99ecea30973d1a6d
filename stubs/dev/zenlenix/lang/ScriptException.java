package dev.zenlenix.lang;

/** Stand-in for ZenleNix's ScriptException: a script line that cannot be read or run. */
public class ScriptException extends RuntimeException {
    public ScriptException(String message) {
        super(message);
    }
}
