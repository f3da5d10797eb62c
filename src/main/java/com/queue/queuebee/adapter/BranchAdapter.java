/*
 * Feeds a RecyclerView with one list that can begin with category rows and go on with branch rows,
 * all drawn with the same row layout. updateAdapter stores the branches and, on the first call
 * made with no specific category chosen, keeps the type 2 categories. getItemCount and
 * onBindViewHolder both put those category rows ahead of the branches only while the chosen
 * category is null or has ID 0, so the two must stay in step. The filter narrows the branches by
 * name into a second list, which count and bind use in place of the full list until updateAdapter
 * clears it. BranchHolder switches one recycled row between the category look and the branch look.
 */
package com.queue.queuebee.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.queue.queuebee.R;
import com.queue.queuebee.model.Branch;
import com.queue.queuebeelib.model.BranchCategory;
import com.queue.queuebeelib.model.QBranch;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class BranchAdapter extends RecyclerView.Adapter<BranchAdapter.BranchHolder> implements Filterable {

    private static final String CLASS_NAME = "BranchAdapter";
    /**
     * Full branch list from the last updateAdapter; while it is null getItemCount returns 0
     * whatever else is set.
     */
    private ArrayList<QBranch> AllBranchesList = null;
    /**
     * Stays null until categories are first collected; once built it is never rebuilt, so category
     * lists passed to later updateAdapter calls are ignored.
     */
    private ArrayList<BranchCategory> AllCategories = null;
    private ArrayList<Branch> branches;
    /**
     * Result of the last filter run; null means the full list is shown.
     */
    private ArrayList<QBranch> branchesFiltered;

    private int lastPos;
    private LatLng myPosition;

    /**
     * Null or ID 0 means the category rows are listed ahead of the branches.
     */
    private BranchCategory currentChosenCategory = null;

    /**
     * Drops any filter result along with the old list, so a search has to be run again after new
     * branches arrive.
     */
    public void updateAdapter(ArrayList<QBranch> branches, ArrayList<BranchCategory> categories, BranchCategory currentChosenCategory) {
        this.AllBranchesList = branches;
        this.branchesFiltered = null;
        this.currentChosenCategory = currentChosenCategory;

        // Categories are collected only once, and only when no specific category is chosen
        if ((currentChosenCategory == null || currentChosenCategory.GetID() <= 0) && AllCategories == null) {

            // An empty or all-non-type-2 category list still leaves an empty, non-null list here,
            // which counts as collected, so no later call fills it.
            AllCategories = new ArrayList<BranchCategory>();

            for (int i = 0; i < categories.size(); i++) {

                BranchCategory category = categories.get(i);

                if (category.GetType() == 2) {
                    AllCategories.add(category);
                }
            }
        }

        notifyDataSetChanged();
    }

    public int GetTotalCategoryInList() {

        if (AllCategories == null) {
            return 0;
        } else {
            return AllCategories.size();
        }

    }

    /**
     * Stores the position and redraws every row; the distances shown come from each branch's own
     * GetDistance.
     */
    public void updatePosition(LatLng position) {
        this.myPosition = position;
        notifyDataSetChanged();
    }

    public ArrayList<QBranch> getBranches() {
        return AllBranchesList;
    }

    @NonNull
    @Override
    public BranchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_branch, parent, false);
        return new BranchHolder(v);
    }

    @Override
    public void onBindViewHolder(BranchHolder holder, int position) {
        // Any exception while binding is swallowed, so the recycled row keeps whatever it showed
        // before.
        try {

            int totalCategory = 0;

            // Category rows come first, followed by the branch rows
            if (AllCategories != null && (currentChosenCategory == null || currentChosenCategory.GetID() == 0)) {

                // With 3 categories listed, positions 0 to 2 are category rows and position 3
                // shows the branch at index 0.
                if (position < AllCategories.size()) {

                    BranchCategory futureCategory = AllCategories.get(position);

                    holder.setupCategory(futureCategory);

                    return;
                }

                totalCategory = AllCategories.size();
            }

            // The position is shifted back by the category rows, and the filtered list is used
            // when a filter has been published.
            QBranch branch = (branchesFiltered != null ? branchesFiltered : AllBranchesList).get(position-totalCategory);

            if (branch != null) {

                float fDistance =  branch.GetDistance();

                // Distances above 9,000,000 are shown as " - "; otherwise the metres are shown as
                // kilometres with one decimal, e.g. 12345 gives "12.3 km", with the decimal mark
                // of the default locale.
                if (fDistance > 9000000) {
                    holder.setupBranch(branch, " - ");
                } else {
                    holder.setupBranch(branch, String.format("%.1f",fDistance/1000) + " km");
                }

            }

        } catch (Exception ex) {

        }
    }

    /**
     * Returns 0 until updateAdapter has been given the branches; a search shows the branches it
     * found.
     */
    @Override
    public int getItemCount() {

        int iTotal = 0;

        if (AllBranchesList == null) {
            return iTotal;
        }

        if (AllBranchesList != null) {
            iTotal = (branchesFiltered != null ? branchesFiltered : AllBranchesList).size();
        }

        // Uses the same condition as onBindViewHolder, so 3 categories and 10 branches give 13
        // rows.
        if (AllCategories != null && (currentChosenCategory == null || currentChosenCategory.GetID() == 0)) {
            iTotal += AllCategories.size();
        }

        return iTotal;
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull BranchHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any animation still running on the row view when it leaves the window, so that the
        // animation is not carried into the row's next use.
        holder.itemView.clearAnimation();
    }

    @Override
    public Filter getFilter() {
        // Filters AllBranchesList into branchesFiltered, which bind and count show until the next
        // updateAdapter.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<QBranch> filtered;
                // An empty query publishes the full list itself rather than null; the match is
                // case-insensitive, so "cafe" finds "Central Cafe".
                if (constraint.length() == 0) {
                    filtered = AllBranchesList;
                }else {
                    filtered = new ArrayList<>();
                    for (QBranch branch : AllBranchesList) {
                        if (branch.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                            filtered.add(branch);
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                //noinspection unchecked
                branchesFiltered = (ArrayList<QBranch>) results.values;
                // Filter runs performFiltering off the main thread and this method on it, so the
                // list is swapped and redrawn on the UI thread.
                notifyDataSetChanged();
            }
        };
    }

    /**
     * The same holder may show a category and later a branch, so each setup method must undo what
     * the other one changes.
     */
    class BranchHolder extends RecyclerView.ViewHolder {

        private static final String CLASS_NAME = "BranchHolder";
        CircleImageView imageView;
        TextView tv_name;
        TextView tv_address;
        TextView tv_distance;
        TextView tv_ttlwait;
        TextView tv_ttlliked;
        TextView tv_statusdotbgrn;
        TextView tv_statusdot;
        ImageView iv_rightarrow;
        LinearLayout ll_branchinfo;
        View theView;
        Context context;

        BranchHolder(View v) {
            super(v);

            theView = v;

            imageView = v.findViewById(R.id.circleImageView);
            tv_address = v.findViewById(R.id.tv_address);
            tv_name = v.findViewById(R.id.tv_name);
            tv_distance = v.findViewById(R.id.tv_distance);
            tv_ttlwait = v.findViewById(R.id.tv_waiting);
            tv_ttlliked = v.findViewById(R.id.tv_like);
            ll_branchinfo = v.findViewById(R.id.ll_branchinfo);
            iv_rightarrow = v.findViewById(R.id.img_brlist_rightarrow);
            tv_statusdotbgrn = v.findViewById(R.id.tv_statusdotbgrn);
            tv_statusdot = v.findViewById(R.id.tv_statusdot);

            context = v.getContext();
        }

        void setupBranch(QBranch branch, String strDistanceText) {
            try {

                // Tags the row with the QBranch, while setupCategory tags it with a
                // BranchCategory, so the tag's type tells which kind of row this is.
                theView.setTag(branch);

                iv_rightarrow.setVisibility(View.GONE);
                ll_branchinfo.setVisibility(View.VISIBLE);

                Glide.with(context)
                        .load(branch.getIcon())
                        .placeholder(R.color.grey300)
                        .error(R.drawable.city)
                        .dontAnimate()
                        .into(imageView);

                tv_address.setText(branch.getAddress());
                // Category rows set 13 and italic; both are restored here.
                tv_address.setTextSize(11);
                tv_address.setTypeface(null, Typeface.NORMAL);

                tv_name.setText(branch.getName());
                tv_distance.setText(strDistanceText);
                tv_ttlwait.setText(String.valueOf(branch.getTotalWait()));
                tv_ttlliked.setText(String.valueOf(branch.getTotalLiked()));

                // Status 1 is red-transparent, 2 orange and 3 green; any other positive status
                // shows the dot in the colour it last had, and 0 or less hides both dots.
                if (branch.getnStatus() > 0) {
                    if (branch.getnStatus() == 1) {
                        tv_statusdot.setTextColor(ContextCompat.getColor(context,R.color.redtransparent));
                    } else if (branch.getnStatus() == 2) {
                        tv_statusdot.setTextColor(ContextCompat.getColor(context,R.color.orange));
                    } else if (branch.getnStatus() == 3) {
                        tv_statusdot.setTextColor(Color.GREEN);
                    }
                    tv_statusdot.setVisibility(View.VISIBLE);
                    tv_statusdotbgrn.setVisibility(View.VISIBLE);
                } else {
                    tv_statusdot.setVisibility(View.GONE);
                    tv_statusdotbgrn.setVisibility(View.GONE);
                }

            } catch (Exception ex) {

            }
        }

        /**
         * Reuses the address view for a prompt and hides the branch info and status views, all of
         * which setupBranch restores.
         */
        void setupCategory(BranchCategory category) {

            try {

                iv_rightarrow.setVisibility(View.VISIBLE);

                theView.setTag(category);

                Glide.with(context)
                        .load(category.GetImage())
                        .placeholder(R.color.grey300)
                        .error(R.drawable.city)
                        .dontAnimate()
                        .into(imageView);

                tv_name.setText(category.GetName());

                tv_address.setTextSize(13);
                tv_address.setTypeface(null, Typeface.ITALIC);
                tv_address.setText("Click to view more");
                tv_statusdot.setVisibility(View.GONE);
                tv_statusdotbgrn.setVisibility(View.GONE);
                ll_branchinfo.setVisibility(View.GONE);

            } catch (Exception ex) {

            }

        }

    }
}
