package dev.zenlenix.api;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;

/** Stand-in for ZenleNix's Reader: one script line as words, numbers and quoted text. */
public final class Reader {

    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /** Quoted text keeps its opening quote, so it is never taken for a word. */
    private final List<String> tokens = new ArrayList<>();
    private int at;

    public Reader(String line) {
        Matcher token = TOKEN.matcher(line);
        while (token.find()) {
            tokens.add(token.group(1) != null ? "\"" + token.group(1) : token.group(2));
        }
    }

    public boolean peekWord(String word) {
        return peekWordAt(0, word);
    }

    public boolean peekWordAt(int ahead, String word) {
        return at + ahead < tokens.size() && tokens.get(at + ahead).equalsIgnoreCase(word);
    }

    public boolean matchWord(String word) {
        if (peekWord(word)) {
            at++;
            return true;
        }
        return false;
    }

    public void expectWord(String word) {
        if (!matchWord(word)) {
            throw new ScriptException("Expected '" + word + "' but found " + (at < tokens.size()
                ? "'" + tokens.get(at) + "'" : "the end of the line"));
        }
    }

    /** A number or a quoted text. */
    public Node.Expression value() {
        String token = next("a value");
        if (token.startsWith("\"")) {
            String text = token.substring(1);
            return ctx -> text;
        }
        try {
            double number = Double.parseDouble(token);
            return ctx -> number;
        } catch (NumberFormatException e) {
            throw new ScriptException("Expected a number or a quoted text but found '" + token + "'");
        }
    }

    /** A player's name, bare or quoted. */
    public Node.Expression audience() {
        String name = next("a player").replace("\"", "");
        return ctx -> name;
    }

    private String next(String wanted) {
        if (at >= tokens.size()) {
            throw new ScriptException("Expected " + wanted + " but found the end of the line");
        }
        return tokens.get(at++);
    }
}
