package dev.zenlenix.lang;

/** Stand-in for ZenleNix's Values: how a script value reads as a number or as text. */
public final class Values {

    private Values() {}

    public static double toNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(text(value).trim());
        } catch (NumberFormatException e) {
            throw new ScriptException("'" + text(value) + "' is not a number");
        }
    }

    /** Nothing reads as empty text, and a whole number without its fraction. */
    public static String text(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? "" : String.valueOf(value);
    }
}
