/*
 * Shows a preview of nearby pickup calls followed by banner images, both read from a
 * NearbyViewModel. Positions below the size of getNearbyCalls are call rows, and the rest are
 * bitmaps in order. Call rows show a path and a fare-multiplier summary and take no clicks. Banner
 * rows are scaled to the screen width less a margin, and their taps pass a one-second guard and
 * reach the listener as bitmap indexes.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.HeadingInfo;
import com.valdevio.zto.banbantaxi.model2.FareMultiplier;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.viewmodel.NearbyViewModel;

public class WaitingQueuePreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Only banner taps read or update this value, so it blocks repeat taps across all banner rows.
     */
    private long lastClickTime = 0L; // 连续点击防护

    private Context context;
    /**
     * Each instance holds its own listener, set through setListener on that instance.
     */
    private WaitingQueuePreviewListener listener;
    /**
     * Read afresh on each count, type, bind and click; the constructor stores the view model
     * itself rather than a copy.
     */
    private NearbyViewModel previewData;

    /*---------- 预览项数据绑定容器【预览项 ViewHolder】 ----------*/
    public class WaitingQueuePreviewItemViewHolder extends RecyclerView.ViewHolder {
        private TextView pathLabelText;                  // 移动路径
        private TextView matchingPercentageSummaryText;  // 概要 => 匹配率
        private TextView matchingPercentageDetailText;   // 详情 => 匹配率

        /**
         * Preview rows register no click listener, so they only display data.
         */
        public WaitingQueuePreviewItemViewHolder(View view) {
            super(view);
            pathLabelText                   = view.findViewById(R.id.tvWaitingQueuePreviewItemPathLabel);
            matchingPercentageSummaryText   = view.findViewById(R.id.tvWaitingQueuePreviewItemMatchingPercentageSummary);
            matchingPercentageDetailText    = view.findViewById(R.id.tvWaitingQueuePreviewItemMatchingPercentageDetail);
        }
    }



    /*---------- 预览项数据绑定容器【Banner类型 ViewHolder】 ----------*/
    public class WaitingQueuePreviewBannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView bannerImage; // 预览项图片组件

        public WaitingQueuePreviewBannerViewHolder(View itemView) {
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
            // Recorded before the listener call. The banner index is the adapter position minus
            // the number of call rows, so with 2 calls the banner at position 2 reports 0.
            lastClickTime = SystemClock.elapsedRealtime();

            // Banner 点击事件处理
            listener.onBannerClick(getAdapterPosition() - previewData.getNearbyCalls().size());
        }
    }



    /**
     * 等待队列上车地点预览列表点击事件 => 监听器接口
     */
    public interface WaitingQueuePreviewListener {
        /**
         * Banner 点击事件处理
         *
         * @param position 项数据索引位置
         */
        public void onBannerClick(int position);
    }



    // 构造函数
    public WaitingQueuePreviewAdapter(Context context, NearbyViewModel previewData) {
        this.context = context;
        this.previewData = previewData;
    }

    // 注册监听器
    public void setListener(WaitingQueuePreviewListener listener) {
        this.listener = listener;
    }

    /*---------- 继承自 RecyclerView.Adapter 实现 ----------*/
    /**
     * 列表项个数 => 先加载上车排队信息项, 后加载 Banner 项;
     *
     * @return 列表项个数
     */
    @Override
    public int getItemCount() {
        // Call rows come first, then one row per bitmap, as getItemViewType assumes. Two empty
        // lists give 0 rows.
        return previewData.getNearbyCalls().size() + previewData.getBitmaps().size();
    }

    /**
     * 获取视图类型 => 返回值 1 => Banner类型视图; 返回值 0 => 显示类型视图;
     *
     * @param position 项数据索引值
     * @return 视图类型定义
     */
    @Override
    public int getItemViewType(int position) {
        if (position < previewData.getNearbyCalls().size()) { // 显示类型项
            return 0;
        } else {                   // Banner类型项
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
        if (viewHolder instanceof WaitingQueuePreviewBannerViewHolder) { // Banner类型项
            WaitingQueuePreviewBannerViewHolder holder = (WaitingQueuePreviewBannerViewHolder) viewHolder;

            // Returns with the holder unchanged when there are no bitmaps. A null bitmap at this
            // slot is also skipped, so the holder keeps its earlier image and height.
            if (previewData.getBitmaps().isEmpty()) return; // Banner栏位为空, 直接返回;


            // Banner数据获取失败 => 不进行处理;
            if (previewData.getBitmaps().get(position - previewData.getNearbyCalls().size()) != null) {
                // 绑定 Banner图片
                holder.bannerImage.setImageBitmap(previewData.getBitmaps().get(position - previewData.getNearbyCalls().size()));

                // 设置图片高度,保持图片原有的宽高比例 & 充满父容器;
                int width = previewData.getBitmaps().get(position - previewData.getNearbyCalls().size()).getWidth();
                int height = previewData.getBitmaps().get(position - previewData.getNearbyCalls().size()).getHeight();

                AppUtil app   = new AppUtil();
                Context appContext      = context.getApplicationContext();
                float bannerMarginSum   = app.dpToPixels(context, 20);
                // The target width is the display width in pixels minus what dpToPixels returns
                // for 20.
                float parentWidth       = appContext.getResources().getDisplayMetrics().widthPixels - bannerMarginSum;

                // Keeps the aspect ratio by scaling height with target width over bitmap width. A
                // 1200×400 bitmap with a 1000-pixel target gives 400 × 1000 / 1200 ≈ 333.3, cast
                // down to 333.
                float newHeight = height * parentWidth / width;

                holder.bannerImage.getLayoutParams().height = (int) newHeight;
            }

        } else { // 显示类型项
            // The position maps straight to the nearby-call index, since call rows start at 0.
            WaitingQueuePreviewItemViewHolder holder = (WaitingQueuePreviewItemViewHolder) viewHolder;

            /*---------- 显示项 - 数据绑定处理 ----------*/
            HeadingInfo previewItiem = previewData.getNearbyCalls().get(position);

            // 移动路径
            holder.pathLabelText.setText(previewItiem.getHeadingLocation());

            // 按倍率类型处理 => X3 / X2 / 其他;
            String _matchingSummary  = "";
            String _matchingDetail   = "";

            // X3 and X2 fill the same format string with 3 or 2 and share one detail text. Any
            // other multiplier, null included, gets the normal texts.
            if (previewItiem.getBoosterType() == FareMultiplier.X3) {       // X3
                _matchingSummary  = String.format(context.getString(R.string.waiting_queue_preview_list_summary_matching_percentage), 3);
                _matchingDetail   = context.getString(R.string.waiting_queue_preview_list_detail_matching_percentage);
            } else if (previewItiem.getBoosterType() == FareMultiplier.X2) { // X2
                _matchingSummary  = String.format(context.getString(R.string.waiting_queue_preview_list_summary_matching_percentage), 2);
                _matchingDetail   = context.getString(R.string.waiting_queue_preview_list_detail_matching_percentage);
            } else {                                                                  // 其他
                _matchingSummary  = context.getString(R.string.waiting_queue_preview_list_summary_matching_percentage_normal);
                _matchingDetail   = context.getString(R.string.waiting_queue_preview_list_detail_matching_percentage_normal);
            }


            holder.matchingPercentageSummaryText.setText(_matchingSummary); // 概要 => 匹配率
            holder.matchingPercentageDetailText.setText(_matchingDetail);   // 详情 => 匹配率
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
            // Uses the info-banner layout, in which the banner holder looks up ivInfoBanner. Other
            // types get the preview row layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_infobanner, parent, false);
            viewHolder = new WaitingQueuePreviewBannerViewHolder(view);
        } else {             // 显示类型项
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_waiting_queue_preview, parent, false);
            viewHolder = new WaitingQueuePreviewItemViewHolder(view);
        }

        return viewHolder;
    }
}
