/*
 * Lists place search results in a RecyclerView. Each row shows the address with the search keyword
 * highlighted, the place's memo, and either an action label or a checkbox. onBindViewHolder builds
 * each row from items, pointType, keyword and selectionMode. updateItems and toggleSelectionMode
 * change that state and redraw every row, while setKeyword does not redraw. Taps, long presses and
 * checkbox changes go from the view holder to the two listeners held by the adapter, with the
 * adapter position so the owner can look up the Place. Neither listener is null-checked, so both
 * need to be set before rows are used.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.Place;

import java.util.ArrayList;

/**
 *
 * 검색 위치(장소) 목록을 보여주는 RecyclerView를 위한 Adapter 클래스.
 *
 */
public class SearchLocationAdapter extends RecyclerView.Adapter<SearchLocationAdapter.SearchLocationViewHolder> {

    private Context context;

    private ArrayList<Place> items;

    /**
     * Chooses the action label text. 2000 selects the starting-point label, and any other value
     * selects the destination label.
     */
    private int pointType;

    /**
     * Text to highlight in each address. A null keyword turns highlighting off.
     */
    private String keyword;

    /**
     * When true, rows show a checkbox bound to the place's isChecked in place of the action label.
     */
    private boolean selectionMode = false;

    public SearchLocationAdapter(Context context, ArrayList<Place> items, int pointType, String keyword) {
        this.context = context;
        this.items = items;
        this.pointType = pointType;
        this.keyword = keyword;
    }

    @Override
    public SearchLocationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemViewLayout = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.listitem_search_location, viewGroup, false);
        return new SearchLocationViewHolder(itemViewLayout);
    }

    public class SearchLocationViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, CheckBox.OnCheckedChangeListener {

        /**
         * onClick and onLongClick share this field, so either gesture blocks the other for one
         * second.
         */
        private long lastClickTime = 0;

        public TextView titleView;

        public TextView subtitleView;

        public TextView actionView;

        public CheckBox checkBox;

        public SearchLocationViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            this.titleView = itemView.findViewById(R.id.tvSearchLocationListTitle);
            this.subtitleView = itemView.findViewById(R.id.tvSearchLocationListSubTitle);
            this.actionView = itemView.findViewById(R.id.tvSearchLocationListItemSelect);

            this.checkBox = itemView.findViewById(R.id.cbSearchLocationListItemSelect);
            // The listener is attached once per holder and stays through recycling. It reports
            // whichever position the holder shows at that moment.
            this.checkBox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The position comes from getAdapterPosition at the time of the change. This method
            // does not write the Place's checked flag; the listener owns that update.
            checkedChangeListener.onItemCheckedChanged(getAdapterPosition(), isChecked);
        }

        @Override
        public void onClick(View view) {
            // A lastClickTime of 0 means there has been no earlier tap, so the first tap always
            // goes through. Example: after a tap at 5000 ms, a tap at 5600 ms is dropped and a tap
            // at 6000 ms goes through.
            if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                // 중복 터치 방지를 위해 1초 내에 클릭이 일어나면 무시
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            itemClickListener.onItemClick(getAdapterPosition(), view);
        }

        @Override
        public boolean onLongClick(View view) {
            if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                // 중복 터치 방지를 위해 1초 내에 클릭이 일어나면 무시
                return false;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            itemClickListener.onItemLongClick(getAdapterPosition(), view);

            // Returning false leaves the long press unconsumed. Because lastClickTime was just
            // set, a click that follows within a second is dropped by onClick's check.
            return false;
        }
    }

    /**
     * Both listeners belong to this adapter instance. A setter call replaces the listener for this
     * instance only.
     */
    private CheckedChangeListener checkedChangeListener;

    public void setCheckedChangeListener(SearchLocationAdapter.CheckedChangeListener itemChangeListener) {
        this.checkedChangeListener = itemChangeListener;
    }

    private SearchLocationClickListener itemClickListener;

    public void setItemClickListener(SearchLocationClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Changing the mode changes whether each row shows the checkbox or the action label, so every
     * row is rebound.
     */
    public void toggleSelectionMode() {
        this.selectionMode = !selectionMode;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void updateItems(ArrayList<Place> items, int pointType) {
        // Stores the caller's list itself instead of copying it, and every later bind reads that
        // list.
        this.items = items;
        this.pointType = pointType;
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SearchLocationViewHolder holder, int position) {
        String p = TextUtils.htmlEncode(this.items.get(position).getAddress());

        // The same highlight as the autocomplete list: each keyword occurrence is wrapped through
        // the format resource, and the address, its markup characters encoded first, is then
        // parsed as HTML.
        if (this.keyword != null && this.items.get(position).getAddress().contains(this.keyword)) {
            // The contains check uses the raw strings, but the replace looks for the encoded
            // keyword inside the encoded address, so both sides carry the same escaping. For
            // example, the keyword a&b is matched as a&amp;b. String.replace wraps every
            // occurrence, not only the first.
            p = p.replace(TextUtils.htmlEncode(this.keyword), String.format(context.getString(R.string.search_location_search_result), TextUtils.htmlEncode(this.keyword)));
        }

        holder.titleView.setText(Html.fromHtml(p));

        // 2000: 출발지 검색
        if (this.pointType == 2000) {
            holder.actionView.setText(R.string.search_starting_point_listitem_btn_label_arrive);
        } else {
            holder.actionView.setText(R.string.search_destination_listitem_btn_label_arrive);
        }

        holder.subtitleView.setText(this.items.get(position).getMemo());

        if (this.selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The checked state is set from the Place on every bind, because a recycled holder
            // keeps the previous row's check.
            holder.checkBox.setChecked(this.items.get(position).isChecked());
            holder.actionView.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.actionView.setVisibility(View.VISIBLE);
        }
    }

    public interface CheckedChangeListener {

        /**
         * position is an adapter position, and checked is the checkbox's new state.
         */
        void onItemCheckedChanged(int position, boolean checked);
    }

    public interface SearchLocationClickListener {

        void onItemClick(int position, View v);

        /**
         * Subject to the same one-second guard as onItemClick, and that guard is shared with it.
         */
        void onItemLongClick(int position, View v);
    }
}
