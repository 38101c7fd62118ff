/*
 * Binds point events to rows built from one layout that holds both a single-title section and a
 * complex section, showing one section per row according to the button type. Each bind first hides
 * every optional part, and the matching branch then reveals and fills only its own parts. In the
 * default complex case, the event's coupon state chooses an active or grayed style, and on active
 * rows the button type chooses a blue or white container. Point text comes from formatPoint, which
 * prefers the whole-number point and falls back to a rate cut to one decimal.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.PointEvent;
import com.valdevio.zto.banbantaxi.model2.CouponStatus;
import com.valdevio.zto.banbantaxi.model2.PromotionSource;
import com.valdevio.zto.banbantaxi.util.AppUtil;

import java.util.ArrayList;

/**
 * Point menu rows. POINT_CODE uses the single-title layout, and INVITE and all other types use the
 * complex layout. A click anywhere on a row goes to this adapter's listener.
 */
public class PointMenuAdapter extends RecyclerView.Adapter<PointMenuAdapter.PointMenuViewHolder> {

    /**
     * Held by reference and read on every bind and every click.
     */
    private ArrayList<PointEvent> items;
    
    /**
     * Each instance holds its own listener, set through setListener on that instance.
     */
    private PointMenuListener listener;
    
    /**
     * One formatter per adapter, used by formatPoint for the comma form of whole points.
     */
    private AppUtil formatter = new AppUtil();
    
    private Context context;
    
    public PointMenuAdapter(Context context, ArrayList<PointEvent> items) {
        this.context = context;
        this.items = items;
    }
    
    /**
     * Builds the point text plus its unit for the item at the given position. The whole point is
     * used when it is above zero, or when the rate is not above zero. Only a point of zero or less
     * combined with a positive rate uses the rate. For example, point 0 and rate 2.57 give
     * floor(25.7)/10 = 2.5, shown as "2.5" followed by the unit.
     */
    private String formatPoint(int position) {
        String formattedPoint;
        if((items.get(position).getPoint() > 0 || !(items.get(position).getPointRate() > 0))) {
            formattedPoint = formatter.formatWithCommas(items.get(position).getPoint());
        } else {
            double value = items.get(position).getPointRate();
            // This truncates rather than rounds to one decimal, so 2.99 becomes 2.9, not 3.0.
            // Because a double is turned into text, a whole rate such as 3 prints as "3.0".
            value = Math.floor(value* 10)/10;
            formattedPoint = value + "";
        }
        return formattedPoint + items.get(position).getPointUnit();
    }
    
    public void setListener(PointMenuListener listener) {
        this.listener = listener;
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    /**
     * Hides every section and the count text before branching, so a recycled row never keeps parts
     * from a different type, and each branch then shows only what it fills. The switch is on the
     * button type, and only the default branch checks the coupon state.
     */
    @Override
    public void onBindViewHolder(PointMenuViewHolder holder, int position) {
        
        /**
         * 현재 포인트 메뉴의 종류에는 다음 두가지가 있음.
         *
         * 1. 단일 포인트 버튼
         * 2. 복합 포인트 버튼
         */
        
        // 레이아웃 먼저 모두 잠금
        holder.singleTitle.setVisibility(View.INVISIBLE);
        holder.complexTitleLayout.setVisibility(View.INVISIBLE);
        holder.regPointContainer.setVisibility(View.INVISIBLE);
        holder.pointContainer.setVisibility(View.INVISIBLE);
        holder.divider.setVisibility(View.INVISIBLE);
        holder.countText.setVisibility(View.INVISIBLE);
    
        /*
         * 1. 단일 포인트 버튼
         */
        switch(items.get(position).getPointButtonType()) {
            // Code-entry rows show just the event name and the registration section with the
            // button text; no point value is computed.
            case POINT_CODE:
                
                holder.singleTitle.setVisibility(View.VISIBLE);
                holder.singleTitle.setText(items.get(position).getEventName());
    
                holder.regPointContainer.setVisibility(View.VISIBLE);
                holder.regPointTitle.setText(items.get(position).getButtonDesc());
    
                break;
            // Invite rows always get the blue container with white text, whatever their coupon
            // state, and never show the divider or the count.
            case INVITE:

                holder.complexTitleLayout.setVisibility(View.VISIBLE);
                holder.complexTitle.setText(items.get(position).getEventName());
                holder.complexDesc.setText(items.get(position).getEventDesc());
    
                holder.pointContainer.setVisibility(View.VISIBLE);
                holder.pointContainer.setBackgroundResource(R.drawable.shape_blue_rectangle_cornered_4);
                holder.pointTitle.setTextColor(Color.WHITE);
                holder.pointTitle.setText(formatPoint(position));
                holder.pointSubTitle.setTextColor(Color.WHITE);
                holder.pointSubTitle.setText(items.get(position).getButtonDesc());
                
                break;
            default:
                /*
                 * 2. 복합 포인트 버튼
                 */
                holder.complexTitleLayout.setVisibility(View.VISIBLE);
                holder.complexTitle.setText(items.get(position).getEventName());
                holder.complexDesc.setText(items.get(position).getEventDesc());
    
                holder.pointContainer.setVisibility(View.VISIBLE);
                // Only AVAILABLE events get the active style; every other state falls to the gray
                // branch below.
                if(items.get(position).getState() == CouponStatus.AVAILABLE) {

                    holder.divider.setVisibility(View.VISIBLE);
                    holder.complexTitle.setTextColor(Color.BLACK);
                    holder.complexDesc.setTextColor(Color.BLACK);

                    // Among active rows, the APP button type gets the blue filled container with
                    // white text. Other types get a white container with blue point text and a
                    // black subtitle.
                    if(items.get(position).getPointButtonType() == PromotionSource.APP) {
                        holder.pointContainer.setBackgroundResource(R.drawable.shape_blue_rectangle_cornered_4);
                        holder.pointTitle.setTextColor(Color.WHITE);
                        holder.pointSubTitle.setTextColor(Color.WHITE);
                    } else {
                        holder.pointContainer.setBackgroundColor(Color.WHITE);
                        holder.pointTitle.setTextColor(context.getResources().getColor(R.color.blue23));
                        holder.pointSubTitle.setTextColor(Color.BLACK);
                    }

                    holder.pointTitle.setText(formatPoint(position));
                    holder.pointSubTitle.setText(items.get(position).getButtonDesc());

                    // The count appears only when a maximum above zero is set. It shows the count
                    // in bold followed by "/max" in the same green; for example, count 2 and max 5
                    // display as 2/5 with the 2 in bold.
                    if (items.get(position).getMaxCount() > 0) {
                        holder.countText.setVisibility(View.VISIBLE);

                        String sourceString = "<font color=\"#4aea00\"><b>"
                                + items.get(position).getCount() + "</b></font>"
                                + "<font color=\"#4aea00\">/" + items.get(position).getMaxCount() + "</font>";
                        holder.countText.setText(Html.fromHtml(sourceString));
                    }

                }
                else {
                    //이벤트 만료 상태로 변경
                    holder.pointContainer.setBackgroundResource(R.drawable.shape_gray_rectangle_cornered);
                    // Non-available events keep the divider and count hidden from the reset and
                    // dim both title lines, but still show the point value and button text in
                    // white.
                    holder.complexTitle.setTextColor(context.getResources().getColor(R.color.gray75));
                    holder.complexDesc.setTextColor(context.getResources().getColor(R.color.gray75));
                    holder.pointTitle.setTextColor(Color.WHITE);
                    holder.pointTitle.setText(formatPoint(position));
                    holder.pointSubTitle.setTextColor(Color.WHITE);
                    holder.pointSubTitle.setText((items.get(position).getButtonDesc()));
                }
        }
        
    }
    
    @Override
    public PointMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_point_menu, parent, false);
        PointMenuViewHolder viewHolder = new PointMenuViewHolder(view);
        return viewHolder;
    }
    
    public interface PointMenuListener {
        void onItemClick(PointEvent item);
    }
    
    public class PointMenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView singleTitle;
        private TextView complexTitle;
        private TextView complexDesc;
        private TextView countText;
        private TextView pointTitle;
        private TextView pointSubTitle;
        private TextView regPointTitle;
    
        private LinearLayout complexTitleLayout;
        private LinearLayout pointContainer;
        private LinearLayout regPointContainer;
    
        private View divider;

        public PointMenuViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            singleTitle = itemView.findViewById(R.id.tvPointMenuListItemSingleTitle);
            complexTitle = itemView.findViewById(R.id.tvPointMenuListItemComplexTitle);
            complexDesc = itemView.findViewById(R.id.tvPointMenuListItemComplexDesc);
            countText = itemView.findViewById(R.id.tvPointMenuListItemCountText);
            pointTitle = itemView.findViewById(R.id.tvPointMenuListItemPointTitle);
            pointSubTitle = itemView.findViewById(R.id.tvPointMenuListItemPointSubTitle);
            regPointTitle = itemView.findViewById(R.id.tvPointMenuListItemRegPointTitle);
            complexTitleLayout = itemView.findViewById(R.id.llPointMenuListItemComplexTitle);
            pointContainer = itemView.findViewById(R.id.llPointMenuListItemPointContainer);
            regPointContainer = itemView.findViewById(R.id.llPointMenuListItemRegPointContainer);
            divider = itemView.findViewById(R.id.vPointMenuListItemDivider);
        }

        @Override
        public void onClick(View view) {
            // Passes the item at the holder's current adapter position, so the event reported is
            // the one now in that slot of the list.
            listener.onItemClick(items.get(getAdapterPosition()));
        }
    }
    
}
