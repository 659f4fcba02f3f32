/*
 * Part of the stand-in of the pay server (for tests and the example, not the real server):
 * a tiny JSON writer. org.json is not used, because its real implementation is only there
 * under Robolectric and the stand-in also runs in plain JUnit.
 */
package payserver;

import java.util.Arrays;

/** Builds JSON text: obj("k", v, ...) and arr(...) nest, any other value is written as below. */
final class Json {

    /** JSON text that is written as it is. */
    static final class Raw {
        final String text;

        Raw(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private Json() {
    }

    /** An object from alternating keys and values. */
    static Raw obj(Object... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(quote(String.valueOf(keysAndValues[i]))).append(':').append(value(keysAndValues[i + 1]));
        }
        return new Raw(sb.append('}').toString());
    }

    static Raw arr(Object... items) {
        return arr(Arrays.asList(items));
    }

    static Raw arr(Iterable<?> items) {
        StringBuilder sb = new StringBuilder("[");
        for (Object item : items) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(value(item));
        }
        return new Raw(sb.append(']').toString());
    }

    /** null, Raw, Boolean and Number as such (a non-finite double as 0), anything else as a string. */
    static String value(Object v) {
        if (v == null || v instanceof Raw || v instanceof Boolean) {
            return String.valueOf(v);
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? "0" : String.valueOf(v);
        }
        if (v instanceof Number) {
            return v.toString();
        }
        return quote(v.toString());
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
