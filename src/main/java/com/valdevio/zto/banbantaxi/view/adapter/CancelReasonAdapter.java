/*
 * Backs an AdapterView list of cancel reasons as a single-choice radio group. getView inflates a
 * row or reuses one, keeps a view holder in the row's tag and draws the radio icon by comparing
 * the row to selectedPosition. A tap on a holder's button writes that holder's position into the
 * adapter's selectedPosition and calls notifyDataSetChanged, which redraws the visible rows so
 * only the selected one shows the on icon. Callers read the choice through getSelectedPosition,
 * which starts at 0, so the first reason counts as selected before any tap.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.model2.CancelReason;

import java.util.ArrayList;

/**
 *
 * 취소 사유 목록을 보여주는 Adapter 클래스.
 *
 */
public class CancelReasonAdapter extends BaseAdapter {
    /**
     * Holds the row most recently built or reused in getView. It is reassigned on every call and
     * is used only within that call.
     */
    private CancelReasonViewHolder currentHolder;

    private Context context;

    private ArrayList<CancelReason> items;

    /**
     * Index into items of the chosen reason. Only a holder's onClick changes it.
     */
    private int selectedPosition = 0;

    public CancelReasonAdapter(Context context, ArrayList<CancelReason> items) {
        this.context = context;
        this.items = items;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index itself, so it follows the position rather than the reason shown
        // there.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.listitem_cancel_reason, viewGroup, false);
            // The click listener is attached once, when the row is created. The tag lets later
            // reuse skip findViewById.
            currentHolder = new CancelReasonViewHolder(view, position);
            view.setTag(currentHolder);
        } else {
            currentHolder = (CancelReasonViewHolder) view.getTag();
            // A recycled row may now show a different reason, so the holder's position is updated
            // here; otherwise a tap would select the row's old index.
            currentHolder.position = position;
        }

        // getCode supplies a string resource id, which is resolved through the context.
        currentHolder.button.setText(context.getString(this.items.get(position).getCode()));
        if (position == this.selectedPosition) {
            currentHolder.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_on_24, 0, 0, 0);
        } else {
            currentHolder.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_off_24, 0, 0, 0);
        }

        return view;
    }

    public class CancelReasonViewHolder implements View.OnClickListener {
        private Button button;

        private int position;

        public CancelReasonViewHolder(View view, int position) {
            this.position = position;

            this.button = view.findViewById(R.id.btnSelectCancelReasonItem);
            this.button.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Tapping the reason that is already selected returns early and skips a full redraw.
            if (selectedPosition == this.position) {
                return;
            }

            selectedPosition = this.position;
            notifyDataSetChanged();
        }
    }
}
