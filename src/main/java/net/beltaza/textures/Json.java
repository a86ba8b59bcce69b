package net.beltaza.textures;

import java.util.Locale;

/**
 * The little JSON the pack needs, written by hand.
 */
final class Json {

    private Json() {
    }

    /** A JSON string literal. Anything else passes as it is - the files are UTF-8. */
    static String quote(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20) {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        return sb.append('"').toString();
    }

    /** A text component in its plainest form: the string itself. Section-sign colours still work in it. */
    static String component(String text) {
        return quote(text);
    }
}
