/*
 * Shows a list of saved cards, each row with the card's image, display name and formatted number,
 * plus a delete button. The adapter reads the list passed to its constructor on every bind. A
 * delete tap is reported through the listener set with setOnDeleteListener, which receives the
 * card at the row's current position; the adapter itself never removes it. Taps are throttled by
 * one timestamp held on the adapter, so a single limit covers all rows together.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model.Card;

import java.util.ArrayList;

public class CreditCardAdapter extends RecyclerView.Adapter<CreditCardAdapter.CreditCardViewHolder> {
    
    /**
     * Each instance holds its own listener, set through setOnDeleteListener on that instance.
     */
    private OnCreditCardDeleteListener mListener;
    
    private ArrayList<Card> cards;
    
    /**
     * Elapsed-realtime of the last accepted delete tap, where 0 means no tap yet. It lives on the
     * adapter rather than the holder, so every row shares it.
     */
    private long lastClickTime = 0;
    
    public CreditCardAdapter(ArrayList<Card> cards) {
        this.cards = cards;
    }
    
    public void setOnDeleteListener(OnCreditCardDeleteListener listener) {
        mListener = listener;
    }
    
    public interface OnCreditCardDeleteListener {
        void onDelete(Card card);
    }

    @Override
    public int getItemCount() {
        return this.cards.size();
    }

    @Override
    public void onBindViewHolder(CreditCardViewHolder holder, int position) {
        holder.cardIcon.setImageBitmap(this.cards.get(position).getImage());
        holder.cardName.setText(this.cards.get(position).getDisplayName());
        holder.cardNumber.setText(this.cards.get(position).getFormattedNumber());
    }

    @Override
    public CreditCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_creditcard, viewGroup, false);
        CreditCardViewHolder viewHolder = new CreditCardViewHolder(view);
        return viewHolder;
    }

    public class CreditCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView cardIcon;
        public TextView cardName;
        public TextView cardNumber;
        public Button deleteButton;

        public CreditCardViewHolder(View itemView) {
            super(itemView);
            cardIcon = itemView.findViewById(R.id.ivCreditCardIcon);
            cardName = itemView.findViewById(R.id.tvCardName);
            cardNumber = itemView.findViewById(R.id.tvCardNumber);
            deleteButton = itemView.findViewById(R.id.btnCreditCardDelete);
            // Only the delete button gets this holder as its click handler, so a tap elsewhere in
            // the row does nothing here.
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // 중복호출 방지
            if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            switch(view.getId()) {
                case R.id.btnCreditCardDelete:
                    // The card is looked up by the holder's current adapter position, not the
                    // position it had at bind time, so the card reported is the one now in that
                    // slot of the list.
                    mListener.onDelete(cards.get(getAdapterPosition()));
                    break;
            }

        }
    }
    
}
