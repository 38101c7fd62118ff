/*
 * Shows waiting ride partners followed by banner images, both read live from a
 * WaitingQueueViewModel. Adapter positions 0 to n−1 are entries of getWaitingList, and the
 * remaining positions are entries of getBitmaps in order. Partner rows show path, predicted
 * discount, fare multiplier and time figures; banner rows show a bitmap scaled to the screen width
 * less a margin. A tap on a row's matching button passes that MateInfo to the listener, and a
 * banner tap passes its bitmap index. Both kinds of tap go through a one-second guard that all
 * rows share, and the listener must be set before either can fire.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.MateInfo;
import com.valdevio.zto.banbantaxi.model2.FareMultiplier;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.viewmodel.WaitingQueueViewModel;

public class WaitingQueueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Partner and banner holders share this value, so an accepted tap on either kind blocks taps
     * on every row for the next 1000 ms.
     */
    private long lastClickTime = 0L; // 连续点击防护

    private Context context;
    /**
     * The field belongs to each instance, so setListener replaces the listener for this adapter only.
     */
    private WaitingQueueListener listener;
    /**
     * Read afresh on every count, type, bind and click, so changes to its lists are seen on the
     * next such call.
     */
    private WaitingQueueViewModel waitingQueueData;

    /**
     * Formats the predicted total fee for the fee detail text.
     */
    private AppUtil priceFormatter = new AppUtil();

    /*---------- 对等者项数据绑定容器【等待项 ViewHolder】 ----------*/
    public class WaitingQueueItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView badgeImage;                    // 最优项标记
        private TextView pathLabelText;                  // 移动路径
        private TextView feeDiscountSummaryText;         // 概要 => 费用折现
        private TextView feeDiscountDetailText;          // 详情 => 费用折现
        private TextView matchingPercentageSummaryText;  // 概要 => 匹配率
        private TextView matchingPercentageDetailText;   // 详情 => 匹配率
        private TextView timeSaveSummaryText;            // 概要 => 节省时间
        private TextView timeSaveDetailText;             // 详情 => 节省时间
        private Button matchingButton;                   // 匹配按钮;

        /**
         * Only the matching button is wired for clicks; the rest of the row only displays data.
         */
        public WaitingQueueItemViewHolder(View view) {
            super(view);
            badgeImage                      = view.findViewById(R.id.ivWaitingQueueItemBadge);
            pathLabelText                   = view.findViewById(R.id.tvWaitingQueueItemPathLabel);
            feeDiscountSummaryText          = view.findViewById(R.id.tvWaitingQueueItemFeeDiscountSummary);
            feeDiscountDetailText           = view.findViewById(R.id.tvWaitingQueueItemFeeDiscountDetail);
            matchingPercentageSummaryText   = view.findViewById(R.id.tvWaitingQueueItemMatchingPercentageSummary);
            matchingPercentageDetailText    = view.findViewById(R.id.tvWaitingQueueItemMatchingPercentageDetail);
            timeSaveSummaryText             = view.findViewById(R.id.tvWaitingQueueItemTimeSaveSummary);
            timeSaveDetailText              = view.findViewById(R.id.tvWaitingQueueItemTimeSaveDetail);
            matchingButton                  = view.findViewById(R.id.btnWaitingQueueItemMatching);
            matchingButton.setOnClickListener(this); // 对等者匹配按钮 => 点击事件;
        }

        @Override
        public void onClick(View view) {
            // Same one-second guard as the banner holder, checked against the shared
            // lastClickTime.
            if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                return;
            }
            // The adapter position is used directly as the waiting-list index, since partner rows
            // start at position 0 with no header.
            lastClickTime = SystemClock.elapsedRealtime();

            // 点击对等者匹配按钮 => 事件处理;
            listener.onMatchingClick(waitingQueueData.getWaitingList().get(getAdapterPosition()));
        }
    }



    /*---------- 对等者项数据绑定容器【Banner类型 ViewHolder】 ----------*/
    public class WaitingQueueBannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView bannerImage; // 对等者项图片组件

        public WaitingQueueBannerViewHolder(@NonNull View itemView) {
            super(itemView);
            // The whole banner row is the click target.
            itemView.setOnClickListener(this);
            bannerImage = itemView.findViewById(R.id.ivInfoBanner);
        }

        @Override
        public void onClick(View v) {
            if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                return;
            }
            // Subtracting the number of partner rows gives the bitmap index: with 3 partners, the
            // banner at position 4 reports 1.
            lastClickTime = SystemClock.elapsedRealtime();

            // Banner 点击事件处理
            listener.onBannerClick(getAdapterPosition() - waitingQueueData.getWaitingList().size());
        }
    }



    /**
     * 对等者列表点击事件 => 监听器接口
     */
    public interface WaitingQueueListener {
        /**
         * 对等者匹配事件接口
         *
         * @param waitingItem 对等者项
         */
        public void onMatchingClick(MateInfo waitingItem);

        /**
         * Banner 点击事件处理
         *
         * @param position 项数据索引位置
         */
        public void onBannerClick(int position);
    }



    // 构造函数 => 等待队列ViewModel数据集, 其中包含以下内容:
    //          1. 等待队列列表数组;
    //          2. Banner图片数组;
    public WaitingQueueAdapter(Context context, WaitingQueueViewModel waitingQueueData) {
        this.context = context;
        // Stores the view model itself rather than a copy.
        this.waitingQueueData = waitingQueueData;
    }

    // 注册监听器
    public void setListener(WaitingQueueListener listener) {
        this.listener = listener;
    }

    /*---------- 继承自 RecyclerView.Adapter 实现 ----------*/
    @Override
    public int getItemCount() {
        // Waiting View Model
        return waitingQueueData.getWaitingList().size() + waitingQueueData.getBitmaps().size();
    }

    /**
     * Positions below the waiting-list size are partner rows (type 0) and all others are banners
     * (type 1). With 3 partners and 2 bitmaps, positions 0–2 are partners and 3–4 are banners.
     */
    @Override
    public int getItemViewType(int position) {
        // Waiting View Model
        if (position < waitingQueueData.getWaitingList().size()) { // Waiting Item
            return 0;
        } else { // Banner Item
            return 1;
        }
    }

    /**
     * 视图绑定
     *
     * @param viewHolder View Holder
     * @param position   项数据索引
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches on the holder's class rather than the view type; onCreateViewHolder keeps the
        // two in step.
        if (viewHolder instanceof WaitingQueueBannerViewHolder) { // Banner类型项
            WaitingQueueBannerViewHolder holder = (WaitingQueueBannerViewHolder) viewHolder;

            // Returns with the holder unchanged when there are no bitmaps. A null bitmap at this
            // slot is also skipped, so the holder keeps whatever image and height it had before.
            if (waitingQueueData.getBitmaps().isEmpty()) return; // Banner栏位为空, 直接返回;

            // Banner数据获取失败 => 不进行处理;
            if (waitingQueueData.getBitmaps().get(position - waitingQueueData.getWaitingList().size()) != null) {
                // 绑定 Banner图片
                holder.bannerImage.setImageBitmap(waitingQueueData.getBitmaps().get(position - waitingQueueData.getWaitingList().size()));

                // 设置图片高度,保持图片原有的宽高比例 & 充满父容器;
                int width = waitingQueueData.getBitmaps().get(position - waitingQueueData.getWaitingList().size()).getWidth();
                int height = waitingQueueData.getBitmaps().get(position - waitingQueueData.getWaitingList().size()).getHeight();

                AppUtil app   = new AppUtil();
                Context appContext      = context.getApplicationContext();
                float bannerMarginSum   = app.dpToPixels(context, 20);
                // The target width is the display width in pixels, from the application context's
                // metrics, minus what dpToPixels returns for 20.
                float parentWidth       = appContext.getResources().getDisplayMetrics().widthPixels - bannerMarginSum;

                // Scales the bitmap's height by target width over bitmap width to keep its aspect
                // ratio. A 1080×360 bitmap on a 1440-pixel screen with a 60-pixel margin gets 360
                // × 1380 / 1080 = 460 pixels; the cast drops any fraction.
                float newHeight = height * parentWidth / width;

                // Only the height in the existing layout params is changed; the width is left to
                // the layout.
                holder.bannerImage.getLayoutParams().height = (int) newHeight;
            }

        } else { // 显示类型项
            // Binds the waiting-list entry whose index equals the position.
            WaitingQueueItemViewHolder holder = (WaitingQueueItemViewHolder) viewHolder;

            /*---------- 显示项 - 数据绑定处理 ----------*/
            MateInfo item = waitingQueueData.getWaitingList().get(position);

            // 是否显示最优项标记
            holder.badgeImage.setVisibility(item.isBestCase() ? View.VISIBLE : View.GONE);

            // 移动路径
            holder.pathLabelText.setText(item.getHeadingLocation());

            // 概要 => 费用折现
            String _feeDiscountSummary  = "";
            String _feeDiscountDetail   = "";
            // A positive predicted discount rate is formatted into the value string, followed by
            // fixed text. Zero or a negative rate shows the low-discount text instead.
            if (item.getPredictDiscountRate() > 0) {
                _feeDiscountSummary  = String.format(context.getString(R.string.waiting_queue_matching_list_summary_fee_discount_value), item.getPredictDiscountRate());
                _feeDiscountSummary += context.getString(R.string.waiting_queue_matching_list_summary_fee_discount_text);
            } else {
                _feeDiscountSummary = context.getString(R.string.waiting_queue_matching_list_summary_fee_discount_low);
            }
            holder.feeDiscountSummaryText.setText(_feeDiscountSummary); // 概要 => 费用折现
            // The detail line always shows the predicted total fee, whatever the rate.
            holder.feeDiscountDetailText.setText(String.format(context.getString(R.string.waiting_queue_matching_list_detail_fee_discount),
                                                               priceFormatter.formatWithCommas(item.getPredictTotalFee()))); // 详情 => 费用折现


            // 按倍率类型处理 => X3 / X2 / 其他;
            String _matchingSummary  = "";
            String _matchingDetail   = "";

            // X3 and X2 fill the same format string with 3 or 2 and share one detail text. Any
            // other multiplier, null included, gets the normal texts.
            if (item.getBoosterType() == FareMultiplier.X3) {       // X3
                _matchingSummary  = String.format(context.getString(R.string.waiting_queue_matching_list_summary_matching_percentage), 3);
                _matchingDetail   = context.getString(R.string.waiting_queue_matching_list_detail_matching_percentage);
            } else if (item.getBoosterType() == FareMultiplier.X2) { // X2
                _matchingSummary  = String.format(context.getString(R.string.waiting_queue_matching_list_summary_matching_percentage), 2);
                _matchingDetail   = context.getString(R.string.waiting_queue_matching_list_detail_matching_percentage);
            } else {                                                                  // 其他
                _matchingSummary  = context.getString(R.string.waiting_queue_matching_list_summary_matching_percentage_normal);
                _matchingDetail   = context.getString(R.string.waiting_queue_matching_list_detail_matching_percentage_normal);
            }


            holder.matchingPercentageSummaryText.setText(_matchingSummary); // 概要 => 匹配率
            holder.matchingPercentageDetailText.setText(_matchingDetail);   // 详情 => 匹配率

            // The time-performance value's code is itself a string resource id and is passed to
            // getString.
            String _timeSaveSummary = context.getString(item.getTimePerformance().getCode()); // 概要 => 节省时间
            holder.timeSaveSummaryText.setText(_timeSaveSummary);                       // 概要 => 节省时间
            holder.timeSaveDetailText.setText(String.format(context.getString(R.string.waiting_queue_matching_list_detail_time_save),item.getAdditionalTime())); // 详情 => 节省时间
        }

    }

    /**
     * 加载项布局文件
     *
     * @param parent   父容器
     * @param viewType 视图类型
     * @return return view holder
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Check type of view crate
        if (viewType == 1) { // Banner类型项
            // Type 1 gets the shared info-banner layout; any other type gets the partner row.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_infobanner, parent, false);
            viewHolder = new WaitingQueueBannerViewHolder(view);
        } else {             // 显示类型项
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_waiting_queue, parent, false);
            viewHolder = new WaitingQueueItemViewHolder(view);
        }

        return viewHolder;
    }
}
