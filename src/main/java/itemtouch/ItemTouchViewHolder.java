package itemtouch;

/**
 * Row side of the drag-to-reorder list: told when its row is picked up and when it is released.
 */
public interface ItemTouchViewHolder {

    /**
     * Called when a drag starts; onItemClear follows once the row is released.
     */
    void onItemSelected();

    void onItemClear();
}
