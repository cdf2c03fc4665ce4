/*
 * Backs a RecyclerView list of editable currencies whose rows can be swiped with the
 * advrecyclerview swipe library. Rows are bound from an internal list that setCurrencies fills.
 * Each row shows a flag, the upper-cased code, a marker on the base currency and the text value,
 * and it shows either the display or an error view depending on price. Clicks and long clicks on
 * the row mask and the replace button go to one ItemActionListener, which also gets the row index
 * once a swipe-out slide ends. The setters for selection, base code and list only store values and
 * call no notify method, so callers must refresh the adapter themselves.
 */
package com.lordavia.calculator.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.lordavia.calculator.R;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.provider.EditableCurrency;
import com.lordavia.calculator.provider.SwipeableData;
import com.lordavia.calculator.util.RecyclerViewUtils;

import java.util.ArrayList;
import java.util.List;

public class CurrencyEditAdapter extends RecyclerView.Adapter<CurrencyEditAdapter.CurrencyViewHolder>
        implements SwipeableItemAdapter<CurrencyEditAdapter.CurrencyViewHolder> {
    /**
     * The adapter owns this list. setCurrencies copies elements into it, and getCurrencies hands
     * out this same live list.
     */
    private List<EditableCurrency> currencies = new ArrayList<>();
    private ItemActionListener listener;
    private Context context;
    /**
     * One Animation instance is loaded once and started on whichever row is currently selected.
     */
    private Animation fadeAnimation = null;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    /**
     * It starts as NO_POSITION (-1), so no row matches and no cursor shows until
     * setSelectedPosition is called.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private Drawable locationIcon = null;
    private String baseCurrencyCode;
    /**
     * This is read from a boolean resource and picks the single direction in which rows may be
     * swiped.
     */
    private boolean swipeLeftToRight = false;

    public CurrencyEditAdapter(Context ctx) {
        context = ctx;
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_out_reverse);
        swipeLeftToRight = context.getResources().getBoolean(R.bool.swipe_left_to_right);

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyClick(view);
            }
        };

        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onItemLongClick(view);
                }
                // Returning true consumes the long press even when no listener is set, so no click
                // follows it.
                return true;
            }
        };
        // Item ids come from getItemId, so RecyclerView tracks rows by swipe data id rather than
        // by position.
        setHasStableIds(true);
        locationIcon = ContextCompat.getDrawable(context, R.drawable.location);
        // setCompoundDrawables draws nothing for a drawable with empty bounds, so the bounds are
        // set once here to the intrinsic size.
        locationIcon.setBounds(0, 0, locationIcon.getIntrinsicWidth(), locationIcon.getIntrinsicHeight());

    }

    private void notifyClick(View view) {
        if (listener != null) {
            listener.onItemClick(view);
        }
    }

    /**
     * A swipe is allowed only when the touch point falls inside listItem, and only in one
     * direction. For example, with swipeLeftToRight false and a touch inside the row, the result
     * is REACTION_CAN_SWIPE_LEFT. A touch outside gives REACTION_CAN_NOT_SWIPE_ANY.
     */
    @Override
    public int onGetSwipeReactionType(CurrencyEditAdapter.CurrencyViewHolder holder, int position, int x, int y) {
        return RecyclerViewUtils.isPointInView(((CurrencyViewHolder) holder).getSwipeableContainerView(), x, y) ?
                (swipeLeftToRight ? SwipeableItemConstants.REACTION_CAN_SWIPE_RIGHT :
                        SwipeableItemConstants.REACTION_CAN_SWIPE_LEFT) : SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;

    }

    @Override
    public void onSetSwipeBackground(CurrencyEditAdapter.CurrencyViewHolder holder, int position, int type) {
        ;
    }

    @Override
    public void onSwipeItemStarted(CurrencyEditAdapter.CurrencyViewHolder holder, int position) {
    }

    @Override
    public SwipeResultAction onSwipeItem(CurrencyEditAdapter.CurrencyViewHolder holder, int position, int result) {
        return createSwipeAction(holder, position, result);
    }

    public static final class CurrencyViewHolder extends AbstractSwipeableItemViewHolder {
        public View listItem;
        public View mask;
        public ImageView flagView;
        public TextView nameView;
        public TextView formulaView;
        public TextView resultView;
        public View errorView;
        public View displayView;
        View replaceButton;
        View cursorView;

        public CurrencyViewHolder(View v) {
            super(v);
            listItem = v.findViewById(R.id.list_item);
            mask = v.findViewById(R.id.mask);
            flagView = (ImageView) v.findViewById(R.id.flag);
            nameView = (TextView) v.findViewById(R.id.currency_name);
            formulaView = (TextView) v.findViewById(R.id.formula);
            resultView = (TextView) v.findViewById(R.id.result);
            errorView = v.findViewById(R.id.display_error);
            displayView = v.findViewById(R.id.display);
            replaceButton = v.findViewById(R.id.btn_replace);
            cursorView = v.findViewById(R.id.view_cursor);
        }

        /**
         * listItem is the view the library slides, and onGetSwipeReactionType also uses it as the
         * hit area.
         */
        @Override
        public View getSwipeableContainerView() {
            return listItem;
        }

    }

    /**
     * onItemClick gets the clicked view, either the mask or the replace button, so implementers
     * tell them apart by view. onItemRemoved gets the position captured when the swipe ended.
     */
    public interface ItemActionListener {
        public void onItemClick(View view);

        public void onItemLongClick(View view);

        void onItemRemoved(int index);
    }

    /**
     * Used for swipe results other than left or right. A pinned row is unpinned and rebound, and
     * binding then sets its slide amount back to 0.
     */
    private static class PinSwipeAction extends SwipeResultActionDefault {
        private CurrencyEditAdapter adapter;
        private final int position;

        PinSwipeAction(CurrencyEditAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;

        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            SwipeableData data = adapter.getCurrency(position);
            if (data.isPinned()) {
                data.setPinned(false);
                adapter.notifyItemChanged(position);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            adapter = null;
        }
    }

    /**
     * Lets the library slide the row out. The adapter list is not changed here; any removal is
     * left to the listener's onItemRemoved.
     */
    private static class RemoveSwipeAction extends SwipeResultActionRemoveItem {
        private CurrencyEditAdapter adapter;
        private final int position;

        RemoveSwipeAction(CurrencyEditAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;

        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
            if (adapter.listener != null) {
                adapter.listener.onItemRemoved(position);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            adapter = null;
        }
    }

    /**
     * Walks up the ancestors of the view and returns the first FrameLayout whose id is container,
     * or null once the root is passed. The cast to View happens only after the FrameLayout check,
     * so a top-level ViewParent that is not a View is never cast.
     */
    public View findContainer(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof FrameLayout) {
                View layout = (View) parent;
                if (layout.getId() == R.id.container)
                    return layout;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    public CurrencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_currency_edit_swipe, parent, false);
        return new CurrencyViewHolder(view);
    }

    public EditableCurrency getCurrency(int position) {
        return currencies.get(position);
    }


    public List<EditableCurrency> getCurrencies() {
        return currencies;
    }

    /**
     * Listeners are set again on every bind because holders are recycled between positions.
     */
    @Override
    public void onBindViewHolder(CurrencyViewHolder holder, int position) {
        holder.mask.setOnClickListener(clickListener);
        holder.mask.setOnLongClickListener(longClickListener);
        holder.replaceButton.setOnClickListener(clickListener);
        EditableCurrency data = currencies.get(position);
        Currency currency = data.getCurrency();
        if (currency != null) {
            holder.flagView.setImageDrawable(Currency.getFlag(context, currency.getCountryCode()));
        } else {
            holder.flagView.setImageDrawable(null);
        }
        // The match is exact, so the base code must be stored upper-case. For example, a base code
        // of "usd" never matches "USD" and the location icon never appears.
        String name = currency != null ? currency.getCode().toUpperCase() : "";
        holder.nameView.setText(name.toUpperCase());
        if (name.equals(baseCurrencyCode)) {
            holder.nameView.setCompoundDrawables(null, null, locationIcon, null);
        } else {
            holder.nameView.setCompoundDrawables(null, null, null, null);
        }
        holder.resultView.setText(data.getTextValue());

        // A pinned row stays slid open by 30% of its width (-0.3f). Unpinned rows get 0, so
        // rebinding after an unpin closes the row.
        holder.setSwipeItemHorizontalSlideAmount(data.isPinned() ? -0.3f : 0);
        boolean isSelected = position == getSelectedPosition();
        holder.listItem.setSelected(isSelected);
        holder.cursorView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        // The shared fade animation runs only on the selected row's cursor. Other rows clear it,
        // so a recycled holder stops blinking.
        if (isSelected) {
            holder.cursorView.startAnimation(fadeAnimation);
        } else {
            holder.cursorView.clearAnimation();
            holder.formulaView.setVisibility(View.GONE);
            // Aligning the cursor's top and bottom with the result view makes the cursor span the
            // height of the result text.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.cursorView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.result);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.result);
            holder.cursorView.setLayoutParams(params);
        }

        // Both lines use the same price test, so exactly one of the error and display views is
        // visible. A price of 0 shows the error.
        holder.errorView.setVisibility(data.getPrice() == 0 ? View.VISIBLE : View.GONE);
        holder.displayView.setVisibility(data.getPrice() == 0 ? View.GONE : View.VISIBLE);
    }


    public void setListener(ItemActionListener l) {
        listener = l;
    }

    @Override
    public long getItemId(int position) {
        EditableCurrency currency = getCurrency(position);
        // The swipe data id becomes the stable item id, so it has to be unique per item.
        return currency.getSwipeDataId();
    }

    @Override
    public int getItemCount() {
        return currencies.size();
    }

    public void setBaseCurrencyCode(String code) {
        this.baseCurrencyCode = code;
    }

    /**
     * The elements are copied, so later edits to the caller's list do not appear here. No notify
     * call is made.
     */
    public void setCurrencies(List<EditableCurrency> currencies) {
        this.currencies.clear();
        this.currencies.addAll(currencies);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * A left or right swipe result gives a RemoveSwipeAction. Any other result gives a
     * PinSwipeAction, or null when the position is NO_POSITION. For example, a cancelled swipe at
     * position 2 gives PinSwipeAction(2).
     */
    public SwipeResultAction createSwipeAction(CurrencyViewHolder holder, final int position, int result) {
        SwipeResultAction action = null;
        switch (result) {
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                action = new RemoveSwipeAction(CurrencyEditAdapter.this, position);
                break;
            default:
                if (position != RecyclerView.NO_POSITION) {
                    action = new PinSwipeAction(CurrencyEditAdapter.this, position);
                }
                break;
        }
        return action;
    }

    /**
     * True only for an index inside the list whose price is positive. A price of 0 gives false.
     */
    public boolean canSwipe(int position) {
        return position >= 0 && position < getItemCount() && getCurrency(position).getPrice() > 0;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
