/*
 * Shows a point history list in which each row has a description, a registration date, a point
 * amount and a label for the entry type. Used and expired entries are drawn in red. Any other type
 * is treated as an addition and shown in black with a plus sign and an expiry line that depends on
 * the days left. The adapter reads its given list on each bind and formats amounts with its own
 * AppUtil instance.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.PointHistory;
import com.valdevio.zto.banbantaxi.util.AppUtil;

import java.util.ArrayList;

public class PointHistoryAdapter extends RecyclerView.Adapter<PointHistoryAdapter.PointHistoryViewHolder> {
    
    private ArrayList<PointHistory> items;
    private Context context;
    private AppUtil formatter;
    
    public PointHistoryAdapter(Context context, ArrayList<PointHistory> items) {
        this.context = context;
        this.items = items;
        this.formatter = new AppUtil();
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    @Override
    public void onBindViewHolder(PointHistoryViewHolder holder, int position) {
        PointHistory item = items.get(position);

        holder.title.setText(item.getDescription());
        holder.registerDate.setText(item.getFormattedRegDate());
        // The expiry line is hidden first because only the default branch shows it; otherwise a
        // reused row that showed one would keep it for a used or expired entry.
        holder.expireDate.setVisibility(View.INVISIBLE);
        // USE and EXP differ only in their label. Neither adds a sign, so the amount is shown as
        // the formatter returns it.
        switch(item.getPointType()) {
            case USE:
                holder.point.setTextColor(context.getResources().getColor(R.color.redF2));
                holder.point.setText(formatter.formatWithCommas(item.getPoints()));
                holder.pointDesc.setTextColor(context.getResources().getColor(R.color.redF2));
                holder.pointDesc.setText(R.string.use_point_used);
                break;
            case EXP:
                holder.point.setTextColor(context.getResources().getColor(R.color.redF2));
                holder.point.setText(formatter.formatWithCommas(item.getPoints()));
                holder.pointDesc.setTextColor(context.getResources().getColor(R.color.redF2));
                holder.pointDesc.setText(R.string.use_point_expired);
                break;
            default:
                holder.point.setTextColor(Color.BLACK);
                // Additions get a leading "+" before the formatted amount.
                holder.point.setText("+" + formatter.formatWithCommas(item.getPoints()));
                holder.pointDesc.setTextColor(Color.BLACK);
                holder.pointDesc.setText(R.string.use_point_add);
                holder.expireDate.setVisibility(View.VISIBLE);
                // The expiry text has three cases by days left. A positive count uses the
                // remaining-days string with the date and the count, zero uses the same-day
                // string, and a negative count uses the plain date string. For example, 3 days
                // left fills the date and 3 into the first string.
                if(item.getDaysUntilExpiry() > 0) {
                    holder.expireDate.setText(Html.fromHtml(String.format(context.getString(R.string.use_point_expire_date_has_remaining),
                            item.getFormattedExpDate(), item.getDaysUntilExpiry())));
                } else {
                    // Only the first two strings are parsed as HTML; the negative-days text is set
                    // as plain text.
                    if (item.getDaysUntilExpiry() == 0) {
                        holder.expireDate.setText(Html.fromHtml(String.format(context.getString(R.string.use_point_expire_date_dday), item.getFormattedExpDate())));
                    } else {
                        holder.expireDate.setText(String.format(context.getString(R.string.use_point_expire_date), item.getFormattedExpDate()));
                    }
                }
                break;
        }
    }

    @Override
    public PointHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_point_history, parent, false);
        PointHistoryViewHolder viewHolder = new PointHistoryViewHolder(view);
        return viewHolder;
    }
    
    public class PointHistoryViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView registerDate;
        public TextView expireDate;
        public TextView point;
        public TextView pointDesc;

        public PointHistoryViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvUsePointDetailListTitle);
            registerDate = itemView.findViewById(R.id.tvUsePointDetailListRegisterDate);
            expireDate = itemView.findViewById(R.id.tvUsePointDetailListExpireDate);
            point = itemView.findViewById(R.id.tvUsePointDetilListPoint);
            pointDesc = itemView.findViewById(R.id.tvUsePointDetailListPointDsc);
        }
    }
    
}
