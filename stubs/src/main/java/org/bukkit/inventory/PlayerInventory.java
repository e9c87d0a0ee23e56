// Stand-in for the server API: a player's 36 slots.
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    /**
     * Fills stacks of the same material up to its max stack size, then empty slots. What does not
     * fit comes back keyed by the index of its argument.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                    boolean fits = pass == 0 ? slots[slot] != null && slots[slot].getType() == item.getType() : slots[slot] == null;
                    if (fits) {
                        if (slots[slot] == null) slots[slot] = new ItemStack(item.getType(), 0);
                        int moved = Math.min(remaining, item.getType().getMaxStackSize() - slots[slot].getAmount());
                        slots[slot].setAmount(slots[slot].getAmount() + moved);
                        remaining -= moved;
                    }
                }
            }
            if (remaining > 0) leftover.put(index, new ItemStack(item.getType(), remaining));
        }
        return leftover;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }
}
