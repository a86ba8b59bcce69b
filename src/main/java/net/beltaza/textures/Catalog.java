package net.beltaza.textures;

import java.util.Map;

/**
 * One scan of the library: the icons by name and the items by id, both in catalog order.
 */
record Catalog(Map<String, Icon> icons, Map<String, CustomItem> items) {

    /** What is there before the first build. */
    static final Catalog EMPTY = new Catalog(Map.of(), Map.of());
}
