/*
 * Recycler holder base that looks up child views by id and wires whole-row click and long-click
 * callbacks. The position handed to the listeners is the one passed when the listener is attached
 * during binding.
 */
package com.lordavia.calculator.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The cast is unchecked; asking for the wrong view type fails where the result is assigned.
     */
    protected <V extends View> V findView(int id) {
        return (V) itemView.findViewById(id);
    }

    /**
     * A null listener clears any earlier one, since recycled rows would otherwise keep the
     * listener and position from their last binding.
     */
    public void setOnItemClickListener(final OnItemClickListener listener, final int position) {
        if (listener == null) {
            itemView.setOnClickListener(null);
            return;
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, position);
            }
        });
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener listener, final int position) {
        if (listener == null) {
            itemView.setOnLongClickListener(null);
            return;
        }
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return listener.onItemLongClick(view, position);
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View v, int position);
    }
}
