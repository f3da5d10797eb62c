/*
 * Shows the favourite branches held by the shared QLibrary in a vertical list and opens Branch_
 * when a row is tapped. onCreateView takes the library instance from QBService, wires the adapter,
 * layout manager and touch listener, then loads GetFavouriteList once. The same list is kept in
 * branchlist so that a tapped position maps back to its branch. Taps launch Branch_ through the
 * host activity with request code REQUEST_BRANCH_FROM_FAV.
 */
package com.queue.queuebee;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.queue.queuebee.adapter.FavouriteAdapter;
import com.queue.queuebee.utility.RecyclerTouchListener;
import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.model.QBranch;

import java.util.ArrayList;

public class Home_Favourite extends Fragment implements RecyclerTouchListener.ClickListener {
    private static final String CLASS_NAME = "Home_Favourite";
    private QLibrary qLibrary;

    ArrayList<QBranch> branchlist = null;

    RecyclerView recyclerView;
    FavouriteAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home__favourite, container, false);
        Log.d(CLASS_NAME, "Home_Favourite create");

        qLibrary = QBService.qLibrary;
        recyclerView = rootView.findViewById(R.id.rv_fav);

        adapter = new FavouriteAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, this));

        ArrayList<QBranch> branches = qLibrary.GetFavouriteList();
        // branchlist holds the very list handed to the adapter, so a row position indexes the same
        // branch; it stays null when the library returns null.
        branchlist = branches;
        if (branches != null) {
            adapter.updateAdapter(branches);
        }

        return rootView;
    }

    @Override
    public void onRecyclerClick(View view, int position) {
        Intent intent = new Intent(this.getContext(), Branch_.class);
        try {
            if (branchlist != null) {
                QBranch branch = branchlist.get(position);
                // A branch that has a machine id is opened by "branch_id"; otherwise it falls back
                // to "tag_id".
                if (branch.isMachineIdSet()) {
                    intent.putExtra("branch_id", branch.getMachineId());
                } else {
                    intent.putExtra("tag_id", branch.getTagId());
                }
            }
            // This runs even when branchlist is null, and then Branch_ gets no extras. Exceptions,
            // such as an out-of-range position, are printed and swallowed.
            this.getActivity().startActivityForResult(intent, Home_.REQUEST_BRANCH_FROM_FAV);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
