/*
 * Renders PopupMessage items as rows with a title, an optional description and, on the second row
 * only, an on/off switch icon. Binding reads everything from items by position, and the switch
 * shows the item's isCancelable state. Each holder is given the adapter that created it in
 * onCreateViewHolder. It forwards taps, ignoring repeats within one second, to that adapter's
 * listener with the adapter position.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.PopupMessage;

import java.util.ArrayList;

public class SingleLineAdapter extends RecyclerView.Adapter<SingleLineAdapter.SingleLineViewHolder> {

    /**
     * Kept by reference, so changes to the caller's list appear only once the adapter is notified.
     */
    private ArrayList<PopupMessage> items;

    public static class SingleLineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private long lastClickTime = 0;

        /**
         * Set by onCreateViewHolder right after construction, and used at tap time to reach the
         * listener.
         */
        private SingleLineAdapter adapter;

        public TextView titleView;

        public TextView descView;

        public ImageView toggleView;

        public SingleLineViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            this.titleView = itemView.findViewById(R.id.tvSingleLineTitle);
            this.descView = itemView.findViewById(R.id.tvSingleLineDesc);
            this.toggleView = itemView.findViewById(R.id.ivSingleLineToggle);
        }

        @Override
        public void onClick(View view) {
            if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                // 중복 터치 방지를 위해 1초 내에 클릭이 일어나면 무시
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            // The position is resolved when the tap happens. The listener is read through the
            // adapter and is not null-checked.
            adapter.itemClickListener.onItemClick(getAdapterPosition(), view);
        }
    }

    public SingleLineAdapter(ArrayList<PopupMessage> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(SingleLineViewHolder holder, int position) {
        holder.titleView.setText(this.items.get(position).getTitle());

        // A null desc clears descView's text.
        if (this.items.get(position).getDesc() != null) {
            holder.descView.setText(this.items.get(position).getDesc());
        } else {
            holder.descView.setText(null);
        }

        // Only index 1 gets the switch. Every other row hides it, which also clears the switch
        // from a recycled holder that last showed row 1. For example, if
        // items.get(1).isCancelable() is true, row 1 shows ic_switch_on.
        if (position == 1) {
            holder.toggleView.setVisibility(View.VISIBLE);

            if (this.items.get(position).isCancelable()) {
                holder.toggleView.setImageResource(R.drawable.ic_switch_on);
            } else {
                holder.toggleView.setImageResource(R.drawable.ic_switch_off);
            }
        } else {
            holder.toggleView.setVisibility(View.GONE);
        }
    }

    @Override
    public SingleLineViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.listitem_singleline, viewGroup, false);

        SingleLineViewHolder holder = new SingleLineViewHolder(view);
        holder.adapter = this;
        return holder;
    }

    /**
     * Each adapter keeps its own listener; holders reach it through the adapter that created them.
     */
    private SingleLineClickListener itemClickListener;

    public void setItemClickListener(SingleLineClickListener itemClickListener) {
        // May be called after holders exist, because holders read the listener when a tap happens.
        this.itemClickListener = itemClickListener;
    }

    public interface SingleLineClickListener {

        void onItemClick(int position, View v);
    }
}
