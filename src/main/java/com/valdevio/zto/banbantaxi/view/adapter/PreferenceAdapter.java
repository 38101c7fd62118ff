/*
 * Shows a list of Preference items in a RecyclerView, with one view-binding button per item.
 * onCreateViewHolder inflates a PreferenceItemBinding, and onBindViewHolder passes the item at
 * that position to the holder's bind. bind sets the required badge, the selected or unselected
 * look and the label. Taps are not handled here: bind forwards them, with the adapter position and
 * the item's value, to whichever PreferenceClickListener was last set through setClickListener,
 * and the owner decides how to change the item and refresh the row.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.binding.PreferenceItemBinding;
import com.valdevio.zto.banbantaxi.model.Preference;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.util.ArrayList;

public final class PreferenceAdapter extends RecyclerView.Adapter<PreferenceAdapter.PreferenceViewHolder> {
    private final Context context;
    /**
     * Tag passed to Logger for the debug messages from view creation and binding.
     */
    private final String logTag = "PreferenceRecyclerViewAdapter";

    private final ArrayList<Preference> items;
    /**
     * Null until setClickListener is called. While it is null, taps are dropped.
     */
    private PreferenceClickListener clickListener;

    public PreferenceAdapter(Context mContext, ArrayList<Preference> mItems) {
        context = mContext;
        items = mItems;
    }

    @Override
    public final PreferenceAdapter.PreferenceViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        // Log a debug message
        Logger.logDebugMessage(logTag, "onCreateViewHolder");

        // Inflate the item binding
        PreferenceItemBinding binding = PreferenceItemBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false);

        // Create the view holder
        PreferenceViewHolder vh = new PreferenceViewHolder(binding);

        // Return the view holder
        return vh;
    }

    public final Context getContext() {
        return context;
    }

    // ViewHolder class
    // Holds the binding of a single preference item
    public final class PreferenceViewHolder extends RecyclerView.ViewHolder {
        private final PreferenceItemBinding binding;

        public PreferenceViewHolder(PreferenceItemBinding binding) {
            // The binding's root becomes the holder's itemView, so the RecyclerView recycles the
            // whole inflated row.
            super(binding.getRoot());

            this.binding = binding;
        }

        /**
         * Each branch below sets every property it touches, in both states, because a recycled
         * holder still carries the look of the item it showed before.
         */
        public final void bind(final Preference item) {
            Logger.logDebugMessage(logTag, "PreferenceViewHolder.set");

            // Set the badge for required
            if (item.isRequired()) {
                binding.badge.setVisibility(View.VISIBLE);
            } else {
                binding.badge.setVisibility(View.GONE);
            }

            // Set the background based on the value
            if (item.isValue()) {
                // A true value gets the pressed background, dark text, bold type and the filled
                // check icon. The else branch resets all four, so a row that goes back to false
                // loses the selected look.
                binding.button.setBackgroundResource(R.drawable.img_shape_rectangle_inner_shadow_pressed);
                binding.button.setTextColor(ContextCompat.getColor(context, R.color.black1E));
                binding.button.setTypeface(Typeface.DEFAULT_BOLD);
                binding.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_on_24, 0, 0, 0);
            } else {
                binding.button.setBackgroundResource(R.drawable.img_shape_rectangle_white_shadow);
                binding.button.setTextColor(ContextCompat.getColor(context, R.color.gray9A));
                binding.button.setTypeface(Typeface.DEFAULT);
                binding.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_off_24, 0, 0, 0);
            }

            // Set the label
            binding.button.setText(item.getLabel());

            // Set an onclick listener for the view
            binding.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The listener field is read when the tap happens, not when the row is bound,
                    // so a listener set after binding still receives taps. It is copied to a local
                    // before the null check.
                    PreferenceClickListener listener = clickListener;
                    if (listener != null) {
                        // getAdapterPosition is looked up at tap time, so it reflects moves since
                        // binding, and it can be RecyclerView.NO_POSITION (-1) while the row is
                        // pending removal. isValue is read from the bound item at tap time.
                        // Nothing here changes it, so the listener gets the value the row shows.
                        listener.onItemClick(getAdapterPosition(), view, item.isValue());
                    }
                }
            });
        }
    }

    public final void setClickListener(PreferenceClickListener listener) {
        this.clickListener = listener;
    }

    public interface PreferenceClickListener {

        /**
         * pos is the adapter position, v is the tapped button, and value is the item's value
         * before the listener acts.
         */
        void onItemClick(int pos, View v, boolean value);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(PreferenceAdapter.PreferenceViewHolder holder, final int position) {

        // Get the data item corresponding to this position
        Preference item = this.items.get(position);
        // Runs on every reuse of a holder, so bind must rebuild the whole row from the item.
        holder.bind(item);
    }
}
