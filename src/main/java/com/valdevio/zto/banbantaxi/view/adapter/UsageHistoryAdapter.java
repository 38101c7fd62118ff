/*
 * Shows a ride-history list in a RecyclerView. Adapter position 0 is a header row and each later
 * position is one Reservation, so every list index equals the adapter position minus one.
 * onCreateViewHolder picks a layout from getItemViewType. onBindViewHolder fills a row with times,
 * places, car and driver data, the driver-evaluation state through bindEvaluation, and a fare
 * computed from the reservation's fees and discounts. Taps on a row's detail area, delete button
 * or evaluation box pass through a one-second guard that all rows share, then go to the listener
 * set with setListener, so that listener must be set before any row is tapped.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.Reservation;
import com.valdevio.zto.banbantaxi.model2.AssessmentStatus;
import com.valdevio.zto.banbantaxi.model2.PaymentMethod;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class UsageHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Every view holder of this adapter shares this value, so the one-second guard in onClick
     * spans all rows and all three buttons rather than each button separately. A value of 0 means
     * no tap has been accepted yet.
     */
    private long lastClickTime = 0;                       // 连续点击防护: 上次点击时间

    /**
     * Used to load string and color resources while binding rows.
     */
    private Context context;                               // Activity 上下文
    private AppUtil fareFormatter;                        // 费用格式化

    /**
     * The constructor keeps the caller's list itself rather than a copy. Its size sets
     * getItemCount, and entry i is shown at adapter position i + 1.
     */
    private ArrayList<Reservation> items;                  // 预约记录
    /**
     * Each instance holds its own listener, set through setListener on that instance.
     */
    private UsageHistoryListener listener;         // 列表点击事件监听器

    // 数据绑定控件: 搭车历史列表标题布局
    public class UsageHistoryHeaderViewHolder extends RecyclerView.ViewHolder {
        public UsageHistoryHeaderViewHolder(View itemView) {
            super(itemView);
            TextView headerDescText = itemView.findViewById(R.id.tvUsageHistoryHeaderDesc);
        }
    }

    // 数据绑定控件: 搭车历史列表内容布局
    public class UsageHistoryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RelativeLayout detailLayout;                   // 费用详情
        public TextView dateText;                             // 支付日
        public TextView startDateText;                        // 上车时间
        public TextView endDateText;                          // 下车时间
        public TextView startLocationText;                    // 上车地点
        public TextView destinationText;                      // 下车地点
        public TextView licensePlateText;                     // 车辆号码
        public TextView modelNameText;                        // 车辆型号
        public TextView driverNameText;                       // 司机昵称
        public TextView callOptionText;                       // 呼叫选项
        public TextView originalFareText;                     // 原始费用
        public TextView fareText;                             // 费用合计
        public ImageButton deleteButton;                      // 删除
        public ConstraintLayout evaluationScoreContainer;     // 司机评价容器布局
        public TextView evaluationScoreText;                  // 司机评价分数
        public TextView evaluationDescText;                   // 司机评价描述
        public ImageView evaluationIconImage;                 // 司机评价图标
        public ImageView detailIconImage;                     // 费用详情图标

        /**
         * Looks up each row view once per holder. It registers this holder as the click listener
         * of the delete button, the detail area and the evaluation box, and onClick tells them
         * apart by view id.
         */
        public UsageHistoryItemViewHolder(@NonNull View itemView) {
            super(itemView);
            dateText            = itemView.findViewById(R.id.tvUsageHistoryDate);
            startDateText       = itemView.findViewById(R.id.tvUsageHistoryStartDate);
            endDateText         = itemView.findViewById(R.id.tvUsageHistoryEndDate);
            startLocationText   = itemView.findViewById(R.id.tvUsageHistoryStartLocation);
            destinationText     = itemView.findViewById(R.id.tvUsageHistoryDestination);
            licensePlateText    = itemView.findViewById(R.id.tvUsageHistoryLicensePlate);
            modelNameText       = itemView.findViewById(R.id.tvUsageHistoryModelName);
            driverNameText      = itemView.findViewById(R.id.tvUsageHistoryDriverName);
            callOptionText      = itemView.findViewById(R.id.tvUsageHistoryCallOption);
            originalFareText    = itemView.findViewById(R.id.tvUsageHistoryOriginalFare);
            fareText            = itemView.findViewById(R.id.tvUsageHistoryFare);
            evaluationScoreText = itemView.findViewById(R.id.tvUsageHistoryEvaluationScore);
            evaluationDescText  = itemView.findViewById(R.id.tvUsageHistoryEvaluationDesc);
            evaluationIconImage = itemView.findViewById(R.id.ivUsageHistoryEvaluationIcon);
            detailIconImage     = itemView.findViewById(R.id.ivDetailIcon);
            deleteButton        = itemView.findViewById(R.id.ibtnUsageHistoryDelete);
            deleteButton.setOnClickListener(this);
            detailLayout        = itemView.findViewById(R.id.rlUsageHistoryDetail);
            detailLayout.setOnClickListener(this);
            evaluationScoreContainer = itemView.findViewById(R.id.clUsageHistoryEvaluationScoreContainer);
            evaluationScoreContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Drops any tap that comes less than 1000 ms after the last accepted tap on any row.
            // elapsedRealtime keeps counting through device sleep and is not moved by wall-clock
            // changes.
            if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                return;
            }
            // The time is recorded before dispatch, so an evaluation tap that is not forwarded
            // below still starts a new one-second block.
            lastClickTime = SystemClock.elapsedRealtime();

            switch (view.getId()) {
                // Adapter positions count the header, so each listener call receives the
                // reservation index: the row at adapter position 3 reports index 2.
                case R.id.rlUsageHistoryDetail:
                    // 查看详情
                    listener.onDetailClick(getAdapterPosition()-1, view);
                    break;
                case R.id.ibtnUsageHistoryDelete:
                    // 删除
                    listener.onDeleteClick(getAdapterPosition()-1, view);
                    break;
                // Forwarded only while the reservation's status is NOT_ASSESSED. For a rated or
                // expired ride the tap only resets the guard.
                case R.id.clUsageHistoryEvaluationScoreContainer:
                    // 评价
                    if (items.get(getAdapterPosition()-1).getDriverAssessmentStatus() == AssessmentStatus.NOT_ASSESSED) {
                        listener.onEvaluationClick(getAdapterPosition()-1, view);
                    }
                    break;
            }
        }
    }

    // Implement Constructor
    public UsageHistoryAdapter(Context context, ArrayList<Reservation> items) {
        // Nothing in this adapter adds or removes entries of the stored list.
        this.context = context;
        this.items = items;
        fareFormatter = new AppUtil();
    }

    // 注册监听器
    public void setListener(UsageHistoryListener listener) {
        this.listener = listener;
    }

    // Implement RecyclerView.Adapter
    @Override
    public int getItemCount() { return items.size() + 1; }  // +标题头部

    // 视图类型: 0 => 标题, 1 => 内容
    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header (type 0) and every later position is a reservation row
        // (type 1). With an empty list getItemCount is 1, so only the header shows.
        if (position == 0 ) { // Header
            return 0;
        } else {              // Item
            return 1;
        }
    }

    // 加载项布局文件
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Type 0 gets the header layout. Any other value gets the reservation row layout and its
        // click-wired holder.
        if (viewType == 0) { // Header
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_usage_history_header, parent, false);
            viewHolder = new UsageHistoryHeaderViewHolder(view);
        } else {             // Item
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_usage_history, parent, false);
            viewHolder = new UsageHistoryItemViewHolder(view);
        }

        return viewHolder;
    }

    // 绑定数据源进行显示
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Header rows carry no reservation data, so binding does nothing for view type 0.
        if (viewHolder.getItemViewType() != 0) { // Item
            UsageHistoryItemViewHolder holder   = (UsageHistoryItemViewHolder) viewHolder;
            // Skips the header: position 1 binds items.get(0).
            int itemPosition                    = position - 1;

            SimpleDateFormat simpleDateTimeFormat = null;
            try {
                // The formatters use the device's default locale and time zone. dateText takes
                // only the day part of the start timestamp, while the start and end fields show
                // hour and minute.
                simpleDateTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
                SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");

                holder.dateText.setText(simpleDateFormat.format(items.get(itemPosition).getStartTimestamp()));
                holder.startDateText.setText(simpleTimeFormat.format(items.get(itemPosition).getStartTimestamp()));
                holder.endDateText.setText(simpleTimeFormat.format(items.get(itemPosition).getEndTimestamp()));
            } catch (Exception e) {
                // Any failure in building or applying the formats is logged and the rest of the
                // row is still bound. The three time fields then keep their earlier text, which on
                // a recycled holder belongs to another row.
                Logger.logException("UsageHistoryRecyclerViewAdapter", "onBindViewHolder", e);
            }
            // Keeps only the text before the first underscore: "Central_Gate3" shows "Central". A
            // name with no underscore shows in full, and one that starts with an underscore shows
            // empty.
            holder.startLocationText.setText(items.get(itemPosition).getStartLocationName().split("_")[0]);
            holder.destinationText.setText(items.get(itemPosition).getEndLocationName().split("_")[0]);
            holder.licensePlateText.setText(items.get(itemPosition).getCarNum());
            holder.modelNameText.setText(items.get(itemPosition).getCarModelName());
            holder.driverNameText.setText(items.get(itemPosition).getDriverName());
            holder.callOptionText.setText(items.get(itemPosition).getCallOptionLabel() + " /");

            // Re-enabled and re-shown on every bind because the DIRECT branch below disables them.
            // Without this, a recycled holder would carry that state into a non-DIRECT row.
            holder.detailLayout.setEnabled(true);
            holder.detailIconImage.setVisibility(View.VISIBLE);

            // 评价信息处理
            bindEvaluation(items.get(itemPosition), holder);

            // 费用信息处理
            holder.originalFareText.setVisibility(View.VISIBLE);
            // Visibility and strike-through are set first as defaults, so a holder recycled from a
            // row with a hidden or unstruck original fare starts from a known state. The DIRECT
            // branch then clears the strike.
            holder.originalFareText.setPaintFlags(holder.originalFareText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            if (items.get(itemPosition).getPayMethod() == PaymentMethod.DIRECT) {
                // For DIRECT payment the original-fare slot shows a fixed label without
                // strike-through and the total is hidden with INVISIBLE, which keeps its space.
                // The detail area is disabled, and taps on a disabled view do not reach onClick,
                // so no detail event is sent for such a row.
                holder.originalFareText.setPaintFlags(holder.originalFareText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG); 
                holder.detailIconImage.setVisibility(View.INVISIBLE);
                holder.detailLayout.setEnabled(false);
                holder.fareText.setVisibility(View.INVISIBLE);
                holder.originalFareText.setText(context.getString(R.string.usage_history_listitem_label_direct));
            } else {
                long _totalDiscount = items.get(itemPosition).getPointUsed() + items.get(itemPosition).getShareDiscount() + items.get(itemPosition).getServiceFeeDiscount();

                // The struck-through gross fare (taxi fee + extra fee + service fee) appears only
                // when points used, share discount and service-fee discount add up to more than 0.
                // Otherwise it is GONE and only the total below shows.
                if (_totalDiscount > 0) {
                    holder.originalFareText.setText(String.format(context.getResources().getString(R.string.usage_history_detail_label_fare),
                                                                  fareFormatter.formatWithCommas(items.get(itemPosition).getTotalTaxiFee() +
                                                                                                 items.get(itemPosition).getExtraFee() +
                                                                                                 items.get(itemPosition).getServiceFee())));
                } else {
                    holder.originalFareText.setVisibility(View.GONE);
                }

                // The net fare is the gross minus the same three discounts, floored at 0. Taxi
                // 12000 + extra 1000 + service 500 with discounts 2000 + 3000 + 500 shows 13500
                // struck through and 8000 as the total. Discounts totalling 20000 would show 0
                // instead of a negative amount.
                long taxiFee = items.get(itemPosition).getTotalTaxiFee() +
                               items.get(itemPosition).getExtraFee() +
                               items.get(itemPosition).getServiceFee() -
                               items.get(itemPosition).getPointUsed() -
                               items.get(itemPosition).getShareDiscount() -
                               items.get(itemPosition).getServiceFeeDiscount();

                if (taxiFee < 0) {
                    taxiFee = 0;
                }

                // Reset to VISIBLE because a recycled holder may come from a DIRECT row where it
                // was hidden.
                holder.fareText.setVisibility(View.VISIBLE);
                holder.fareText.setText(String.format(context.getResources().getString(R.string.usage_history_detail_label_fare), fareFormatter.formatWithCommas(taxiFee)));
            }
        }
    }



    // 解析和绑定评价信息
    private void bindEvaluation(Reservation item, UsageHistoryItemViewHolder holder) {
        // Cloned from the container's current constraints, so applyTo below changes only the
        // baseline link added in the assessed case.
        ConstraintSet evaluationConstraintSet = new ConstraintSet();
        evaluationConstraintSet.clone(holder.evaluationScoreContainer);

        // ASSESSED shows the score with a unit suffix, and NOT_ASSESSED shows the remaining days
        // with the icon. Any other value, null included because == matches only these two
        // constants, shows the expired text.
        if (item.getDriverAssessmentStatus() == AssessmentStatus.ASSESSED) {
            // 1. 司机评价信息 => 有
            // 1-1. 司机评价分数处理
            holder.evaluationScoreText.setText(String.format(context.getString(R.string.usage_history_listitem_label_evaluationinfo_score), item.getDriverScore()));

            // 1-2. 司机评价图标处理
            evaluationConstraintSet.connect(holder.evaluationScoreText.getId(), ConstraintSet.BASELINE, holder.evaluationDescText.getId(), ConstraintSet.BASELINE, 0);
            // Puts the score text on the unit text's baseline. The other two branches never call
            // applyTo and leave the container's constraints as they are.
            evaluationConstraintSet.applyTo(holder.evaluationScoreContainer);
            holder.evaluationDescText.setVisibility(View.VISIBLE);
            holder.evaluationDescText.setTextColor(context.getResources().getColor(R.color.black1E));
            // The leading space separates the unit from the score number in the neighbouring view.
            holder.evaluationDescText.setText(" " + context.getString(R.string.usage_history_listitem_label_evaluationinfo_score_unit));
            holder.evaluationIconImage.setVisibility(View.GONE);
        } else if (item.getDriverAssessmentStatus() == AssessmentStatus.NOT_ASSESSED) {
            // 2. 司机评价信息 => 无 => 评价到期前
            // 2-1. 司机评价分数处理 => 清空
            holder.evaluationScoreText.setText("");

            // 2-2. 司机评价图标处理
            holder.evaluationDescText.setVisibility(View.VISIBLE);
            holder.evaluationDescText.setTextColor(context.getResources().getColor(R.color.blue23));
            // 0 remaining days picks the expires-soon text. Any other count is formatted into the
            // not-expired text; for example, 3 shows that text with 3.
            holder.evaluationDescText.setText(item.getRemainingDays() == 0
                                              ? context.getString(R.string.usage_history_listitem_label_evaluationinfo_expired_soon)
                                              : String.format(context.getString(R.string.usage_history_listitem_label_evaluationinfo_not_expired), item.getRemainingDays()));
            // Only this state shows the evaluation icon, matching onClick, which forwards
            // evaluation taps only for NOT_ASSESSED.
            holder.evaluationIconImage.setVisibility(View.VISIBLE);
        } else {
            // 3. 司机评价信息 => 无 => 评价到期后
            // 3-1. 司机评价分数处理 => 清空
            holder.evaluationScoreText.setText("");

            // 3-2. 司机评价图标处理
            holder.evaluationDescText.setVisibility(View.VISIBLE);
            // Grey expired text with the score cleared and no icon. onClick ignores evaluation
            // taps in this state.
            holder.evaluationDescText.setTextColor(context.getResources().getColor(R.color.gray9A));
            holder.evaluationDescText.setText(context.getString(R.string.usage_history_listitem_label_evaluationinfo_expired));
            holder.evaluationIconImage.setVisibility(View.GONE);
        }
    }



    /**
     * 搭车历史列表点击事件 => 监听器接口
     */
    public interface UsageHistoryListener {
        /**
         * 删除按钮点击事件
         *
         * @param position 项索引
         * @param view     当前控件
         */
        void onDeleteClick(int position, View view);

        /**
         * 评价信息按钮点击事件
         *
         * @param position 项索引
         * @param view     当前控件
         */
        void onEvaluationClick(int position, View view);

        /**
         * 详细信息按钮点击事件
         *
         * @param position 项索引
         * @param view     当前控件
         */
        void onDetailClick(int position, View view);
    }
}
