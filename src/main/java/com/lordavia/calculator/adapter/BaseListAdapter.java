/*
 * Base recycler adapter that keeps a raw item list and turns view types into inflated holders
 * through subclass hooks. The recycler view calls getItemViewType, then onCreateViewHolder, which
 * uses the view type as an index into getLayoutIds, then onBindViewHolder. Binding runs the
 * subclass's bindViewHolder and then attaches the stored click and long-click listeners with the
 * row's position. None of the list mutators notify the recycler view, so callers must do that
 * themselves.
 */
package com.lordavia.calculator.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseListAdapter extends RecyclerView.Adapter {

    protected ArrayList items = new ArrayList();
    protected BaseViewHolder.OnItemClickListener itemClickListener;
    protected OnItemSelectListener selectListener;
    protected BaseViewHolder.OnItemLongClickListener itemLongClickListener;

    public abstract BaseViewHolder newViewHolder(View view, int viewType);

    /**
     * With ids {A, B}, view type 1 inflates B; a negative type or an empty or null id array
     * returns null instead of a holder.
     */
    public BaseViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        if (viewType < 0) return null;
        int[] ids = getLayoutIds();
        if (ids == null || ids.length < 1) return null;
        // a single layout serves every view type
        int layoutId = ids.length == 1 ? ids[0] : ids[viewType];
        return newViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false), viewType);
    }

    /**
     * Inserts without a change notification, so the rows shown do not update by this call alone.
     */
    public void addItem(int index, Object object) {
        items.add(index, object);
    }

    /**
     * This overload stores the select listener that subclasses call from their row buttons, not
     * the whole-row click listener.
     */
    public void setItemClickListener(OnItemSelectListener listener) {
        this.selectListener = listener;
    }

    public void setItemClickListener(BaseViewHolder.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemLongClickListener(BaseViewHolder.OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public abstract void bindViewHolder(BaseViewHolder holder, int position);

    public void addAll(Collection items) {
        this.items.addAll(items);
    }

    /**
     * A null list leaves the adapter empty rather than failing.
     */
    public void setItems(List items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public abstract int[] getLayoutIds();

    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException where the caller
     * assigns the result.
     */
    public <T> T getItem(int position) {
        return (T) items.get(position);
    }

    /**
     * Any exception from binding is printed and swallowed; if bindViewHolder throws, the listener
     * calls after it are skipped, so the row keeps its previous listeners.
     */
    public void bindItem(BaseViewHolder holder, int position) {
        try {
            bindViewHolder(holder, position);
            holder.setOnItemClickListener(itemClickListener, position);
            holder.setOnItemLongClickListener(itemLongClickListener, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract int getViewTypeAt(int position);

    /**
     * Returns the live list, so changes through it change what the adapter shows.
     */
    public List getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getViewTypeAt(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public interface OnItemSelectListener {
        void onSelect(View view);
    }
}
