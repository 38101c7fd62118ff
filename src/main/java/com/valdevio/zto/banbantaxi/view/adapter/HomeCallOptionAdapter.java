/*
 * Lists ride options on the home screen. Each row shows the option's normal or selected image,
 * title, subtitle, a fee or status line, a pick badge and a divider; only the selected row shows
 * its info button. Taps on the row and on the info button share one handler in the holder. That
 * handler tells them apart by view id, forwards them to the listener from setListener, and logs
 * any exception raised there instead of throwing it.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.RideOption;
import com.valdevio.zto.banbantaxi.util.Logger;

import java.util.ArrayList;

public class HomeCallOptionAdapter extends RecyclerView.Adapter<HomeCallOptionAdapter.HomeCallOptionViewHolder> {
    
    /**
     * Each instance holds its own listener, set through setListener on that instance.
     */
    private HomeCallOptionListener listener;
    
    private ArrayList<RideOption> items;
    
    private Context context;
    
    public HomeCallOptionAdapter(Context context, ArrayList<RideOption> items) {
        this.context = context;
        this.items = items;


    }
    
    public void setListener(HomeCallOptionListener callOptionListener) {
        listener = callOptionListener;
    }
    
    public interface HomeCallOptionListener {
        void onInfoClick();
        void onItemClick(RideOption opt, int position);
    }

    @Override
    public HomeCallOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_home_call_option, parent, false);
        HomeCallOptionViewHolder viewHolder = new HomeCallOptionViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(HomeCallOptionViewHolder holder, int position) {

        // Selected rows use the selected image and expose the info button. On other rows GONE
        // removes the button's space.
        if (items.get(position).isSelected()) {
            holder.optionImage.setImageBitmap(items.get(position).getSelectedImage());
            holder.infoButton.setVisibility(View.VISIBLE);
        } else {
            holder.optionImage.setImageBitmap(items.get(position).getImage());
            holder.infoButton.setVisibility(View.GONE);
        }

        // The info line defaults to the estimated fee and is replaced by the state message when
        // the option is inactive.
        String info = items.get(position).getEstimatedFee();
        if(items.get(position).isRecommend())
            holder.pickBadge.setVisibility(View.VISIBLE);
        else
            holder.pickBadge.setVisibility(View.GONE);

        // Inactive options show their state message in gray, and active ones show the fee in the
        // darker color. Both branches set the color, so a reused row never carries over the
        // previous one.
        if(!items.get(position).isActive()) {
            holder.info.setTextColor(context.getResources().getColor(R.color.gray9A));
            info = items.get(position).getStateMessage();
        } else {
            holder.info.setTextColor(context.getResources().getColor(R.color.black1E));
        }
        holder.title.setText(items.get(position).getTitle());
        holder.desc.setText(items.get(position).getSubtitle());
        holder.info.setText(info);
        // Only the last row hides its divider, using INVISIBLE, which keeps the divider's space.
        // For example, with 3 items only position 2 hides it.
        int last = items.size() - 1;

        if(position == last) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

    }
    
    @Override
    public int getItemCount() {
        // A null list is treated as zero rows instead of failing.
        return items != null ? items.size() : 0;
    }
    
    public class HomeCallOptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;

        private ImageView optionImage;
        private ImageView pickBadge;
        private TextView info;
        private TextView desc;
        private ImageButton infoButton;
        private View divider;

        public HomeCallOptionViewHolder(View itemView) {
            super(itemView);
            // Both the whole row and the info button use this holder as their click handler, and
            // onClick separates them by view id.
            itemView.setOnClickListener(this);
            optionImage = itemView.findViewById(R.id.ivHomeCallOption);
            pickBadge = itemView.findViewById(R.id.ivHomeCallOptionBanbanPick);
            title = itemView.findViewById(R.id.tvHomeCallOptionTitle);
            info = itemView.findViewById(R.id.tvHomeCallOptionInfo);
            desc = itemView.findViewById(R.id.tvHomeCallOptionDesc);
            infoButton = itemView.findViewById(R.id.ibtnHomeCallOptionInfo);
            infoButton.setOnClickListener(this);
            divider = itemView.findViewById(R.id.vHomeCallOptionDivider);
        }

        @Override
        public void onClick(View view) {
            try {
                if(view.getId() == R.id.ibtnHomeCallOptionInfo) {
                    listener.onInfoClick();
                } else {
                    listener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition());
                }

            } catch(Exception ex) {
                Logger.logErrorMessage("HomeCallOptionRecyclerViewAdapter", ex.toString());
            }
        }
    }
    
}
