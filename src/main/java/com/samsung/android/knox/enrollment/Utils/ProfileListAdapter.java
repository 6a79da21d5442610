/*
 * Feeds a RecyclerView with one row per MdmProfile, highlights one selected row and reports taps
 * to a ProfileView.ProfileClickListener by adapter position. Selection is kept as a position, not
 * as a profile, so after the caller refills its list it has to reset or reapply the selection. The
 * search text is only stored here, for the caller to read back.
 */
package com.samsung.android.knox.enrollment.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.knox.enrollment.Model.MdmProfile;
import com.samsung.android.knox.enrollment.R;
import com.samsung.android.knox.enrollment.View.KnoxDeployFragment;
import com.samsung.android.knox.enrollment.View.ProfileView;

import java.util.List;

/**
 * One row per profile: its name and its type line. The list is the caller's own, which it clears
 * and refills in place before notifying.
 */
public class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ProfileViewHolder> {

    private List<MdmProfile> profiles;
    private ProfileView.ProfileClickListener clickListener;
    // Empty when no search is active.
    private String searchText = "";
    /**
     * NO_POSITION means no row is highlighted.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public ProfileListAdapter(List<MdmProfile> profiles) {
        this.profiles = profiles;
    }

    public void setOnItemClickListener(ProfileView.ProfileClickListener listener) {
        this.clickListener = listener;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String text) {
        // Null is stored as "", so getSearchText never returns null.
        searchText = (text != null) ? text : "";
    }

    /**
     * Redraws the previously selected row and the new one.
     */
    public void setSelectedPosition(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        // The previous row is skipped when it is the new one, which is redrawn below anyway, or
        // when the list has shrunk below it, since that position no longer exists.
        if (previous != RecyclerView.NO_POSITION && previous != position && previous < getItemCount()) {
            notifyItemChanged(previous);
        }
        if (position != RecyclerView.NO_POSITION && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile, parent, false);
        return new ProfileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProfileViewHolder holder, int position) {
        MdmProfile profile = profiles.get(position);
        Context context = holder.itemView.getContext();
        boolean selected = position == selectedPosition;

        holder.nameText.setText(profile.getProfileName());
        // The type line is built by KnoxDeployFragment.typeText from the row's context and the
        // profile.
        holder.typeText.setText(KnoxDeployFragment.typeText(context, profile));
        // Holders are reused, so both states are set every time.
        holder.nameText.setTextColor(ContextCompat.getColor(context,
                selected ? R.color.ocean_blue : R.color.black));
        holder.itemView.setSelected(selected);
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        TextView typeText;

        ProfileViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_profile_name);
            typeText = (TextView) itemView.findViewById(R.id.tv_profile_type);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION while the row is being removed or the data awaits
            // layout. Such taps are dropped rather than passed on with a stale index.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                // The listener gets the tapped view and the adapter position, and maps that
                // position back to the caller's list itself.
                clickListener.onItemClick(v, position);
            }
        }
    }
}
