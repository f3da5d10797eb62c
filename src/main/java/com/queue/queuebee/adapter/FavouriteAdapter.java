/*
 * Shows favourite branches in the branch row layout. For each favourite it looks up the branch
 * with the same machine ID through QBService.qLibrary. When one is found, that branch's distance,
 * likes, wait count and icon are shown in place of the stored favourite's. Name and address always
 * come from the stored favourite.
 */
package com.queue.queuebee.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.queue.queuebee.QBService;
import com.queue.queuebee.R;
import com.queue.queuebeelib.model.QBranch;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FavouriteAdapter extends RecyclerView.Adapter<FavouriteAdapter.FavouriteHolder> {

    /**
     * Null until updateAdapter is called, and getItemCount returns 0 until then.
     */
    private ArrayList<QBranch> AllBranchesList = null;

    public void updateAdapter(ArrayList<QBranch> Favbranches) {
       this.AllBranchesList = Favbranches;

       notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FavouriteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d("FavouriteAdapter", "FavouriteHolder onCreateViewHolder");
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_branch, parent, false);
        return new FavouriteHolder(v);
    }

    @Override
    public void onBindViewHolder(FavouriteHolder holder, int position) {
        try {
            QBranch favbranch = AllBranchesList.get(position);
            // The lookup runs on every bind, so the live figures shown follow what the library
            // holds at that moment.
            QBranch sameBranch = QBService.qLibrary.GetBranchByID(favbranch.getMachineId());
            if (sameBranch != null) {
                holder.setup(favbranch, sameBranch);
            } else {
                holder.setup(favbranch, null);
            }

        } catch (Exception ex) {

        }
    }

    @Override
    public int getItemCount() {

        if (AllBranchesList == null) {
            return 0;
        }

        return AllBranchesList.size();
    }

    class FavouriteHolder extends RecyclerView.ViewHolder {

        private static final String CLASS_NAME = "FavouriteHolder";
        CircleImageView imageView;
        TextView tv_name;
        TextView tv_address;
        TextView tv_distance;
        TextView tv_ttlwait;
        TextView tv_ttlliked;

        Context context;

        FavouriteHolder(View v) {
            super(v);

            Log.d("FavouriteHolder", "FavouriteHolder create");

            imageView = v.findViewById(R.id.circleImageView);
            tv_address = v.findViewById(R.id.tv_address);
            tv_name = v.findViewById(R.id.tv_name);
            tv_distance = v.findViewById(R.id.tv_distance);
            tv_ttlwait = v.findViewById(R.id.tv_waiting);
            tv_ttlliked = v.findViewById(R.id.tv_like);
            context = v.getContext();
        }

        /**
         * sameBranch may be null, in which case the stored favourite's own distance, likes and
         * icon are used.
         */
        void setup(QBranch branch, QBranch sameBranch) {
            try {

                String strUrlIcon;
                float fDistance;

                tv_address.setText(branch.getAddress());
                tv_name.setText(branch.getName());

                // Prefer the live data of the matching branch when it is known
                if (sameBranch != null) {
                    fDistance =  sameBranch.GetDistance();
                    tv_ttlliked.setText(String.valueOf(sameBranch.getTotalLiked()));
                    tv_ttlwait.setText(String.valueOf(sameBranch.getTotalWait()));
                    strUrlIcon = sameBranch.getIcon();

                } else {
                    fDistance =  branch.GetDistance();
                    // With no matching branch the wait count is shown as "-", since the stored
                    // favourite's figure is not used.
                    tv_ttlwait.setText("-");
                    tv_ttlliked.setText(String.valueOf(branch.getTotalLiked()));
                    strUrlIcon = branch.getIcon();
                }

                // Same rule as the branch list: above 9,000,000 shows " - ", otherwise 2500 metres
                // gives "2.5 km".
                if (fDistance > 9000000) {
                    tv_distance.setText(" - ");
                } else {
                    tv_distance.setText(String.format("%.1f",fDistance/1000) + " km");
                }

                // The icon URL comes from whichever branch was chosen above.
                Glide.with(context)
                        .load(strUrlIcon)
                        .placeholder(R.color.grey300)
                        .error(R.drawable.city)
                        .dontAnimate()
                        .into(imageView);

            } catch (Exception ex) {

            }

        }

    }
}
