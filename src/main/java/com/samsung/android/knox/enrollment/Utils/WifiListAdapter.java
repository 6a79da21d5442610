/*
 * Feeds a RecyclerView from one mixed list of section headers, action rows and Wi-Fi network rows.
 * getItemViewType maps each item's class to a view type, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder fills the holder according to its class. Action and
 * network rows pass clicks, with their adapter position, to the listener given to
 * setClickListener; header rows take no clicks. The Context captured while creating holders is
 * reused during binding for string and color lookups and for reading the stored Wi-Fi SSID.
 */
package com.samsung.android.knox.enrollment.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.WifiConfig;
import com.samsung.android.knox.enrollment.R;
import com.samsung.android.knox.enrollment.View.ItemClickHost;
import com.samsung.android.knox.enrollment.View.WifiSelectionFragment;

import java.util.List;

/**
 * Three row kinds: HeaderItem uses view type 0, WifiConfig uses 1, ActionItem uses 2. The numbers
 * in getItemViewType and in the holder switch must stay in step.
 */
public class WifiListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor stores the caller's list itself, so positions here follow whatever that list
     * holds; a caller that changes it must notify the adapter before RecyclerView asks for
     * positions again.
     */
    private List<WifiSelectionFragment.WifiListItem> items;
    /**
     * Shared by both clickable holder classes, which call it without a null check, so it must be
     * set before any row can be clicked.
     */
    private ItemClickHost.ItemClickListener clickListener;
    /**
     * Taken from the parent in onCreateViewHolder; binding can rely on it because RecyclerView
     * always creates a holder before it binds one.
     */
    private Context context;

    public WifiListAdapter(List<WifiSelectionFragment.WifiListItem> itemList) {
        this.items = itemList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case 0: /* Header */
                View headerView = inflater.inflate(R.layout.wifi_list_header, parent, false);
                viewHolder = new HeaderViewHolder(headerView);
                break;
            case 1: /* Wi-Fi network */
                View selectedWifiView = inflater.inflate(R.layout.wifi_list_item, parent, false);
                viewHolder = new SelectedItemViewHolder(selectedWifiView);
                break;
            // Types 1 and 2 inflate the same wifi_list_item layout; only the holder class decides
            // which of its views are looked up and shown.
            case 2: /* Action item */
                View actionView = inflater.inflate(R.layout.wifi_list_item, parent, false);
                viewHolder = new ActionItemViewHolder(actionView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding dispatches on the holder class, and the casts below hold because getItemViewType
        // chose that holder from this same item's class.
        WifiSelectionFragment.WifiListItem item = items.get(position);
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            WifiSelectionFragment.HeaderItem headerItem= (WifiSelectionFragment.HeaderItem)item;
            headerViewHolder.titleText.setText(headerItem.getTitle());
        } else if (holder instanceof ActionItemViewHolder) {
            final ActionItemViewHolder actionItemViewHolder = (ActionItemViewHolder)holder;
            WifiSelectionFragment.ActionItem actionItem = (WifiSelectionFragment.ActionItem)item;
            // An action row titled with the wifi_add_network string shows name, icon and divider;
            // any other title shows only turnOnText. Each branch sets all four views, because a
            // reused holder may still show the other layout.
            if (!actionItem.getTitle().equals(context.getString(R.string.wifi_add_network))) {
                actionItemViewHolder.turnOnText.setText(actionItem.getTitle());
                actionItemViewHolder.turnOnText.setVisibility(View.VISIBLE);
                actionItemViewHolder.dividerView.setVisibility(View.GONE);
                actionItemViewHolder.nameText.setVisibility(View.GONE);
                actionItemViewHolder.iconView.setVisibility(View.GONE);
            } else {
                actionItemViewHolder.nameText.setText(actionItem.getTitle());
                actionItemViewHolder.nameText.setVisibility(View.VISIBLE);
                actionItemViewHolder.iconView.setVisibility(View.VISIBLE);
                actionItemViewHolder.dividerView.setVisibility(View.VISIBLE);
                actionItemViewHolder.turnOnText.setVisibility(View.GONE);
            }
        } else if(holder instanceof SelectedItemViewHolder) {
            SelectedItemViewHolder selectedItemViewHolder = (SelectedItemViewHolder)holder;
            WifiConfig wifiItem = (WifiConfig)(items.get(position));
            // A saved network directly followed by a header hides its divider; the else branch
            // restores it for reused holders.
            selectedItemViewHolder.nameText.setText(wifiItem.getSsid());

            // A saved network directly followed by a header gets its divider hidden, which closes
            // off the saved section. Every other row shows it again, because RecyclerView reuses
            // holders across rows.
            if (wifiItem.isPasswordSet() &&
                    items.get(position + 1) instanceof WifiSelectionFragment.HeaderItem) {
                selectedItemViewHolder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                selectedItemViewHolder.dividerView.setVisibility(View.VISIBLE);
            }
            // A saved network whose SSID equals the SSID held by ContextRepositoryImpl gets
            // ocean_blue text and the selected label; every other network gets black text and no
            // label. Both colors are set explicitly because holders are reused.
            if (wifiItem.isPasswordSet()) {
                if (wifiItem.getSsid().equals(ContextRepositoryImpl.getInstance(context).getWifiSsid())) {
                    selectedItemViewHolder.nameText.setTextColor(
                            context.getResources().getColor(R.color.ocean_blue));
                    selectedItemViewHolder.selectedText.setVisibility(View.VISIBLE);
                } else {
                    selectedItemViewHolder.nameText.setTextColor(
                            context.getResources().getColor(R.color.black));
                    selectedItemViewHolder.selectedText.setVisibility(View.GONE);
                }
            } else {
                selectedItemViewHolder.nameText.setTextColor(
                        context.getResources().getColor(R.color.black));
                selectedItemViewHolder.selectedText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Must agree with the switch in onCreateViewHolder: for items [HeaderItem, WifiConfig,
     * ActionItem] this returns 0, 1, 2. Any other item class falls back to the base class value.
     */
    @Override
    public int getItemViewType(int position) {
        WifiSelectionFragment.WifiListItem item = items.get(position);
        if (item instanceof WifiSelectionFragment.HeaderItem) {
            return 0;
        } else if (item instanceof WifiSelectionFragment.ActionItem) {
            return 2;
        } else if (item instanceof WifiConfig) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    /**
     * Takes effect for holders created before or after the call, since the holders read the field
     * at click time.
     */
    public void setClickListener(ItemClickHost.ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Holds the four views of an action row and registers itself as click handler for the whole
     * row once, at creation.
     */
    private class ActionItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView nameText;
        TextView turnOnText;
        ImageView iconView;
        View dividerView;

        public ActionItemViewHolder(View view) {
            super(view);

            nameText = (TextView) view.findViewById(R.id.wifi_name);
            turnOnText = (TextView) view.findViewById(R.id.tv_turn_on_wifi);
            iconView = (ImageView) view.findViewById(R.id.icon);
            dividerView = view.findViewById(R.id.wifi_item_divider);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position at click time, which can differ
            // from the one it was bound at, and is RecyclerView.NO_POSITION while the row has no
            // position.
            clickListener.onItemClick(v, getAdapterPosition());
        }
    }

    /**
     * Header rows only show a title and register no click handler.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        public HeaderViewHolder(View view) {
            super(view);
            titleText = (TextView)view.findViewById(R.id.title);
        }
    }

    /**
     * Holds a network row's name, selected label and divider and forwards row clicks like the
     * action holder.
     */
    private class SelectedItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView nameText;
        TextView selectedText;
        View dividerView;

        public SelectedItemViewHolder(View view) {
            super(view);

            nameText = (TextView)view.findViewById(R.id.wifi_name);
            selectedText = (TextView)view.findViewById(R.id.selected);
            dividerView = view.findViewById(R.id.wifi_item_divider);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(v, getAdapterPosition());
        }
    }

}
