/*
 * Renders preference items as toggle-style buttons and reports taps to a listener. Each bind sets
 * the badge (required, preferred or none), the checked or unchecked look, the label, and a fresh
 * click handler for that item. The adapter never flips an item's checked state itself. The
 * listener gets the position, the tapped view and the item's current checked flag. Because the
 * look is only set in bind, the row must be bound again for a change to show.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.binding.EvaluationItemBinding;
import com.valdevio.zto.banbantaxi.model.PreferenceItem;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.util.ArrayList;

public final class EvaluationAdapter extends RecyclerView.Adapter<EvaluationAdapter.EvaluationViewHolder> {
    private OnEvaluationItemClickListener listener;
    /**
     * Held by reference from the constructor; getItemCount and onBindViewHolder read it directly
     * each time.
     */
    private final ArrayList<PreferenceItem> items;
    private final Context context;
    private final String TAG;

    public final void setListener(OnEvaluationItemClickListener listener) {
        this.listener = listener;
    }

    public final Context getContext() {
        return this.context;
    }

    @Override
    public EvaluationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.logDebugMessage(TAG, "onCreateViewHolder");
        EvaluationItemBinding binding = EvaluationItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new EvaluationViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(EvaluationViewHolder holder, int position) {
        Logger.logDebugMessage(TAG,"EvaluationViewHolder.onBindViewHolder = " + position);
        PreferenceItem item = this.items.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public EvaluationAdapter(Context context, ArrayList<PreferenceItem> items) {
        this.context = context;
        this.items = items;
        this.TAG = "EvaluationRecyclerViewAdapter";
    }

    public interface OnEvaluationItemClickListener {
        void onItemClick(int position, View view, boolean isItemSelected);
    }

    public final class EvaluationViewHolder extends RecyclerView.ViewHolder {

        private final EvaluationItemBinding binding;

        public final void bind(PreferenceItem item) {
            // When an item is both required and preferred, the required badge wins, because its
            // image is set after the preferred one.
            if (item.isRequired() || item.isPreferred()) {
                this.binding.badgeImage.setVisibility(View.VISIBLE);
                if (item.isPreferred()) {
                    this.binding.badgeImage.setImageResource(R.drawable.ic_prefer_badge);
                }

                if (item.isRequired()) {
                    this.binding.badgeImage.setImageResource(R.drawable.ic_required_badge);
                }
            } else {
                // GONE, so an unmarked item's badge takes no space.
                this.binding.badgeImage.setVisibility(View.GONE);
            }

            // Both branches set the background, text color, typeface and icon, so a recycled
            // holder never keeps the style of the item it showed before.
            if(item.isChecked()) {
                this.binding.itemButton.setBackgroundResource(R.drawable.img_shape_rectangle_inner_shadow_pressed);
                this.binding.itemButton.setTextColor(ContextCompat.getColor(context, R.color.black1E));
                this.binding.itemButton.setTypeface(Typeface.DEFAULT_BOLD);
                this.binding.itemButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_on_24, 0, 0, 0);
            } else {
                this.binding.itemButton.setBackgroundResource(R.drawable.img_shape_rectangle_white_shadow);
                this.binding.itemButton.setTextColor(ContextCompat.getColor(context, R.color.gray9A));
                this.binding.itemButton.setTypeface(Typeface.DEFAULT);
                this.binding.itemButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_off_24, 0, 0, 0);
            }

            this.binding.itemButton.setText(item.getLabel());
            // A new click handler is attached on every bind, so it closes over the item that this
            // holder shows now.
            this.binding.itemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // The adapter's listener is read at tap time, so a listener set after binding
                    // still takes effect. With none set, the tap is ignored.
                    OnEvaluationItemClickListener itemClickListener = EvaluationAdapter.this.listener;
                    if(itemClickListener != null) {
                        // isChecked() is read at the moment of the tap, so it gives the state
                        // before any change the listener makes.
                        itemClickListener.onItemClick(EvaluationAdapter.EvaluationViewHolder.this.getAdapterPosition(), it, item.isChecked());
                    }

                }
            });
        }

        public EvaluationViewHolder(EvaluationItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

}
