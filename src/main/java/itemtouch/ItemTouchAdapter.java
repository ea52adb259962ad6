package itemtouch;

/**
 * Adapter side of the drag-to-reorder list: told when a row is dragged over another or swiped away.
 */
public interface ItemTouchAdapter {

    /**
     * Returns true when the row was moved from fromPosition to toPosition.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * ItemTouchHelperCallback allows no swipe, so it never calls this.
     */
    void onItemDismiss(int position);
}
