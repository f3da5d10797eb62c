/*
 * Shows the user's recent visits from the shared QLibrary and opens Branch_ for a tapped entry.
 * onCreateView wires the RecyclerView and asks the library to reload the list. Only on success is
 * the list read with GetRecentVisitList, handed to the adapter and stored in RecentVisitList, so
 * that taps can index it. Either outcome hides the loading panel.
 */
package com.queue.queuebee;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.queue.queuebee.adapter.RecentAdapter;
import com.queue.queuebee.utility.RecyclerTouchListener;
import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.model.QRecentVisit;

import java.util.ArrayList;

public class Home_Recent extends Fragment implements RecyclerTouchListener.ClickListener{

    private QLibrary qLibrary;

    RecyclerView recyclerView;
    LinearLayout ll_loading;
    RecentAdapter adapter = null;
    /**
     * Null until the reload succeeds; taps before then open Branch_ with no extras.
     */
    private ArrayList<QRecentVisit> RecentVisitList = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home__recent, container, false);
        qLibrary = QBService.qLibrary;
        ll_loading = rootView.findViewById(R.id.ll_loading);
        recyclerView = rootView.findViewById(R.id.rv_recent);

        // set up the RecyclerView
        adapter = new RecentAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, this));

        qLibrary.ReloadRecentVisitList(new QLibrary.Callback() {
            @Override
            public void onSuccess(String successCode) {
                // The callback carries only a code, so the reloaded list is read back from the
                // library.
                RecentVisitList = qLibrary.GetRecentVisitList();
                adapter.updateAdapter(RecentVisitList);
                ll_loading.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(String errorMessage) {
                ll_loading.setVisibility(View.GONE);
            }
        });

        return rootView;
    }

    @Override
    public void onRecyclerClick(View view, int position) {
        Intent intent = new Intent(this.getContext(), Branch_.class);
        try {
            if (RecentVisitList != null) {
                QRecentVisit branch = RecentVisitList.get(position);
                // The machine id is preferred, with the tag id as fallback.
                if (branch.isMachineIdSet()) {
                    intent.putExtra("branch_id", branch.getMachineId());
                } else {
                    intent.putExtra("tag_id", branch.getTagId());
                }
            }
            // Any exception, such as a stale position, is silently ignored.
            this.getActivity().startActivityForResult(intent, Home_.REQUEST_BRANCH_FROM_HIS);
        } catch (Exception e) {
        }

    }
}
