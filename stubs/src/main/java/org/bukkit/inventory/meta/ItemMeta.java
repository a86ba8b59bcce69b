// Stand-in for the Bukkit/Spigot API (stubs/): only the members the plugin and the stand-in server use.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();

    /** The stand-in's one kind of meta. */
    final class Data implements ItemMeta, PersistentDataContainer {
        private String name;
        private List<String> lore;
        private Integer model;
        private Map<String, Object> data = new TreeMap<>();

        @Override public boolean hasDisplayName() { return name != null; }
        @Override public String getDisplayName() { return name; }
        @Override public void setDisplayName(String name) { this.name = name; }
        @Override public boolean hasLore() { return lore != null; }
        @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
        @Override public boolean hasCustomModelData() { return model != null; }
        @Override public int getCustomModelData() { return model == null ? 0 : model; }
        @Override public void setCustomModelData(Integer data) { model = data; }
        @Override public PersistentDataContainer getPersistentDataContainer() { return this; }

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            data.put(key.toString(), value);
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().cast(data.get(key.toString()));
        }

        @Override
        public boolean has(NamespacedKey key) { return data.containsKey(key.toString()); }

        @Override
        public Data clone() {
            try {
                Data copy = (Data) super.clone();
                copy.lore = lore == null ? null : new ArrayList<>(lore);
                copy.data = new TreeMap<>(data);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Data that && Objects.equals(name, that.name) && Objects.equals(lore, that.lore)
                && Objects.equals(model, that.model) && data.equals(that.data);
        }

        @Override
        public int hashCode() { return Objects.hash(name, lore, model, data); }

        /** What the stand-in console prints of an item's data, e.g. {sktextures:item=ruby}. */
        public Map<String, Object> values() { return data; }
    }
}
