package net.beltaza.textures;

import java.util.Locale;

import org.bukkit.Material;

/**
 * One icon: a character of the font, and the same picture as an item model.
 *
 * @param codepoint the character in the Private Use Area
 * @param model     the model number of its picture on {@link #BASE}
 * @param chat      whether players may write it as {@code :name:}
 */
record Icon(String name, String file, int codepoint, int model, int height, int ascent, boolean chat, byte[] png) {

    /** The flat item that carries the icon pictures - and the default material of custom items. */
    static final Material BASE = Material.PAPER;

    /** The character itself, ready to put into text. */
    String glyph() {
        return Character.toString(codepoint);
    }

    /** For people: {@code U+E000}. */
    String codepointText() {
        return String.format(Locale.ROOT, "U+%04X", codepoint);
    }
}
