// Stand-in server logic: item meta (display name, lore and, for items with a durability, damage).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class Meta implements ItemMeta {
    private String name;
    private List<String> lore;

    /** A fresh meta for the material: Damageable when it has a max durability. */
    public static ItemMeta of(Material material) {
        // Only materials with a max durability get a Damageable meta here; on a Bukkit server
        // every item meta is Damageable, whatever the material.
        return material.getMaxDurability() > 0 ? new Wear() : new Meta();
    }

    @Override
    public void setDisplayName(String name) {
        this.name = name;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public Meta clone() {
        try {
            Meta copy = (Meta) super.clone();
            copy.setLore(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lore);
    }

    /** As `look` prints it, colour codes removed. */
    @Override
    public String toString() {
        String s = name == null ? "" : " \"" + StandInServer.strip(name) + "\"";
        if (lore != null) s += " [" + StandInServer.strip(String.join(" | ", lore)) + "]";
        return s;
    }

    static final class Wear extends Meta implements Damageable {
        private int damage;

        @Override
        public int getDamage() {
            return damage;
        }

        @Override
        public void setDamage(int damage) {
            this.damage = damage;
        }

        @Override
        public String toString() {
            return super.toString() + (damage > 0 ? " damage " + damage : "");
        }
    }
}
