/*
 * Connects a RecyclerView's ItemTouchHelper to the list's adapter and rows. ItemTouchHelper asks
 * this callback which movements are allowed, sends each drag over another row to
 * ItemTouchAdapter.onItemMove and each swipe to onItemDismiss, and tells a row that implements
 * ItemTouchViewHolder when it is picked up and when it is released. Swipe flags are 0, so only
 * vertical drags start.
 */
package itemtouch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback of the drag-to-reorder list: rows are dragged up or down after a long
 * press; moves and swipes go to the ItemTouchAdapter, pick-up and release to the row's
 * ItemTouchViewHolder.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;

    public ItemTouchHelperCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Rows of different view types never trade places; returning false leaves the dragged row
        // where it is.
        if (source.getItemViewType() != target.getItemViewType())
            return false;
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state (a drag here) marks the row as picked up; its release is reported in
        // clearView, after super has reset the row's view.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder)
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder)
            ((ItemTouchViewHolder) viewHolder).onItemClear();
    }
}
