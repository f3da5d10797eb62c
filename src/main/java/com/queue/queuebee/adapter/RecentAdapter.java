/*
 * Shows recent visits using the branch row layout with its views put to other uses: the address
 * view holds the service name, the wait view the queue number, and the like view the issue date.
 * The distance views are hidden once when each holder is built. setup swaps in ticket and clock
 * icons and chooses the row title.
 */
package com.queue.queuebee.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.queue.queuebee.R;
import com.queue.queuebeelib.model.QRecentVisit;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentHolder> {

    /**
     * Null until updateAdapter is called, and getItemCount returns 0 until then.
     */
    private ArrayList<QRecentVisit> RecentVisitList = null;

    public void updateAdapter(ArrayList<QRecentVisit> recents) {
        this.RecentVisitList = recents;

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_branch, parent, false);
        return new RecentHolder(v);
    }

    @Override
    public void onBindViewHolder(RecentHolder holder, int position) {
        try {
            QRecentVisit recent = RecentVisitList.get(position);
            if (recent!= null) {
               holder.setup(recent);
            }

        } catch (Exception ex) {

        }
    }

    @Override
    public int getItemCount() {

        if (RecentVisitList == null) {
            return 0;
        }

        return RecentVisitList.size();
    }

    public class RecentHolder extends RecyclerView.ViewHolder {

        private static final String CLASS_NAME = "RecentHolder";
        CircleImageView imageView;
        TextView tv_name;
        TextView tv_notuser;
        TextView tv_servicename;
        TextView tv_queueno;

        ImageView iv_queueno;
        ImageView iv_date;
        ImageView iv_nouse;

        TextView tv_date;

        Context context;

        RecentHolder(View v) {
            super(v);

            Log.d("RecentHolder", "RecentHolder create");

            // Reuses the branch row layout, with its fields holding visit data
            imageView = v.findViewById(R.id.circleImageView);
            tv_servicename = v.findViewById(R.id.tv_address);
            tv_name = v.findViewById(R.id.tv_name);
            tv_notuser = v.findViewById(R.id.tv_distance);
            tv_queueno = v.findViewById(R.id.tv_waiting);
            tv_date = v.findViewById(R.id.tv_like);

            iv_queueno = v.findViewById(R.id.iv_waiting);
            iv_date = v.findViewById(R.id.iv_like);
            iv_nouse = v.findViewById(R.id.iv_distance);

            // Hidden only here, since setup never shows them again, so every use of this holder
            // keeps them hidden.
            iv_nouse.setVisibility(View.GONE);
            tv_notuser.setVisibility(View.GONE);

            context = v.getContext();
        }

        void setup(QRecentVisit visit) {

            try {

                Log.d("RecentHolder", "icon = " + visit.getIcon());

                Glide.with(context)
                        .load(visit.getIcon())
                        .placeholder(R.color.grey300)
                        .error(R.drawable.city)
                        .dontAnimate()
                        .into(imageView);

                // The layout's wait and like icons are replaced so the numbers read as a ticket
                // number and a time.
                iv_queueno.setImageResource(R.drawable.ticket_grey);
                iv_date.setImageResource(R.drawable.clock);

                tv_servicename.setText(visit.getServicename());
                tv_queueno.setText(visit.getMyQueueNumber());

                // Formats the issue date as year-month-day followed by 24-hour hours and minutes,
                // in the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                // An empty visit name falls back to the branch main department name.
                if (visit.getName().isEmpty()) {
                    tv_name.setText(visit.getBranchMainDeptName());
                } else {
                    tv_name.setText(visit.getName());
                }

                tv_date.setText(sdf.format(visit.getIssueDate()));

            } catch (Exception ex) {

            }

        }

    }
}
