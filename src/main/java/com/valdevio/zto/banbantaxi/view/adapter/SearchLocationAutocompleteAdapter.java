/*
 * Shows autocomplete suggestion strings in a RecyclerView, with the keyword highlighted in each.
 * onBindViewHolder escapes the suggestion, wraps each occurrence of the keyword with the
 * search_location_search_result format string, and renders the result as HTML. Each view holder
 * gets a reference to the adapter that created it in onCreateViewHolder. On a tap, the holder
 * calls that adapter's listener with the row position.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.R;

import java.util.ArrayList;

public class SearchLocationAutocompleteAdapter extends RecyclerView.Adapter<SearchLocationAutocompleteAdapter.AutocompleteViewHolder> {

    private Context context;

    private ArrayList<String> suggestions;

    private String keyword;

    /**
     * Because the class is static, it has no implicit reference to the adapter. The adapter field
     * takes that role and is assigned right after construction, before the holder is returned.
     */
    public static class AutocompleteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private long lastClickTime = 0;

        private SearchLocationAutocompleteAdapter adapter;

        public TextView titleView;

        public AutocompleteViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            this.titleView = itemView.findViewById(R.id.tvSLACTitle);
        }

        @Override
        public void onClick(View view) {
            // lastClickTime starts at 0, so the first tap is never suppressed.
            if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                // 중복 터치 방지를 위해 1초 내에 클릭이 일어나면 무시
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            // The listener is read through the adapter when the tap happens, so
            // setItemClickListener may run after holders exist. It is not null-checked.
            adapter.itemClickListener.onItemClick(getAdapterPosition(), view);
        }
    }

    public SearchLocationAutocompleteAdapter(Context context, ArrayList<String> suggestions, String keyword) {
        this.context = context;
        this.suggestions = suggestions;
        this.keyword = keyword;
    }

    public void setKeyword(String keyword) {
        // Affects only rows bound after this call; nothing is redrawn here.
        this.keyword = keyword;
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    @Override
    public void onBindViewHolder(AutocompleteViewHolder holder, int position) {
        String p = TextUtils.htmlEncode(this.suggestions.get(position));

        if (this.keyword != null && this.suggestions.get(position).contains(this.keyword)) {
            // The raw contains check decides whether to highlight, and the encoded keyword is what
            // gets matched in the encoded text. Every occurrence is wrapped.
            p = p.replace(TextUtils.htmlEncode(this.keyword), String.format(context.getString(R.string.search_location_search_result), TextUtils.htmlEncode(this.keyword)));
        }

        // The whole title is parsed as HTML; markup characters in a suggestion are encoded first
        // so they are shown as typed.
        holder.titleView.setText(Html.fromHtml(p));
    }

    @Override
    public AutocompleteViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.listitem_search_location_autocomplete, viewGroup, false);

        AutocompleteViewHolder holder = new AutocompleteViewHolder(view);
        holder.adapter = this;

        return holder;
    }

    /**
     * Held per adapter instance; each holder reaches it through the adapter that created it.
     */
    private AutocompleteClickListener itemClickListener;

    public void setItemClickListener(AutocompleteClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface AutocompleteClickListener {

        void onItemClick(int position, View v);
    }
}
