// Stand-in of the Paper API.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.inventory.MerchantRecipe;

public class AbstractVillager extends Ageable {
    private List<MerchantRecipe> recipes = List.of();

    public AbstractVillager(EntityType type, Location location) { super(type, location); }

    public List<MerchantRecipe> getRecipes() { return recipes; }
    public void setRecipes(List<MerchantRecipe> recipes) { this.recipes = List.copyOf(recipes); }
}
