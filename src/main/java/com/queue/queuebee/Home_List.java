/*
 * Lists branches from the shared QLibrary together with their categories, with a loading panel, a
 * "not found" panel and a website link. onCreateView builds the RecyclerView and checks the cached
 * categories and branches. If either is empty it shows the not-found panel, resets the toolbar
 * title and asks the library to reload. Otherwise GetBranchStatus requests fresh status, and the
 * result flows through UpdateList into the BranchAdapter. bFinishInited holds back filterBy until
 * the first load has settled. currentChosenCategory remembers the filter of the list shown, so a
 * tap can tell a category row from a branch row.
 */
package com.queue.queuebee;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.queue.queuebee.adapter.BranchAdapter;
import com.queue.queuebee.utility.RecyclerTouchListener;
import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.model.BranchCategory;
import com.queue.queuebeelib.model.QBranch;

import java.util.ArrayList;

public class Home_List extends Fragment implements RecyclerTouchListener.ClickListener{
    private static final String CLASS_NAME = "Home_List";
    private QLibrary qLibrary;

    TextView tvQBWeb;
    ArrayList<QBranch> branchlist = null;
    FrameLayout fl_branchnotfound;
    RecyclerView recyclerView;
    LinearLayout linearLayout;
    BranchAdapter adapter = null;
    TextView toolbarTitle;
    /**
     * Category of the list shown, set when its GetBranchStatus call succeeds; null means no filter.
     */
    private BranchCategory currentChosenCategory = null;
    /**
     * Set once the first load succeeds or fails, or once nothing cached was found; filterBy
     * ignores calls until then.
     */
    private boolean bFinishInited = false;
    public Home_List() {
        Log.d(CLASS_NAME, "Home_List constructor");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home__list, container, false);

        qLibrary = QBService.qLibrary;
        Log.d(CLASS_NAME, "onCreateView");
        recyclerView = rootView.findViewById(R.id.rv_list);
        linearLayout = rootView.findViewById(R.id.ll_loading);
        fl_branchnotfound = rootView.findViewById(R.id.ll_branchnotfound);
        tvQBWeb = rootView.findViewById(R.id.tvqbwebsite);

        fl_branchnotfound.setVisibility(View.INVISIBLE);
        // Looked up in the host activity's view tree, not the fragment's, so it can be null; it is
        // checked before use below.
        this.toolbarTitle = getActivity().findViewById(R.id.tv_toolbarTitle);
        adapter = new BranchAdapter();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, this));

        tvQBWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.vendor-site.example"));
                    startActivity(intent);
                } catch (Exception ex){

                }

            }
        });

        ArrayList<QBranch> branches = qLibrary.GetAllBranches();
        // bGot is false when either list is empty; for example, 5 branches but no categories still
        // counts as nothing loaded.
        boolean bGot = !(qLibrary.GetAllCategories().isEmpty() || branches.isEmpty()) ;
        if(bGot == false){
            Log.d(CLASS_NAME, "GetAllBranches emptylist");

            recyclerView.setVisibility(View.INVISIBLE);
            linearLayout.setVisibility(View.INVISIBLE);
            fl_branchnotfound.setVisibility(View.VISIBLE);
            if(this.toolbarTitle != null) {
                this.toolbarTitle.setVisibility(View.VISIBLE);
                this.toolbarTitle.setText(getResources().getString(R.string.app_name));
            }
            // The data is requested again, but this fragment does not query it again itself;
            // setting bFinishInited lets a later filterBy start a load.
            qLibrary.ForceReloadBranchInfo();
            bFinishInited = true;
        }else{
            Log.d(CLASS_NAME, "GetBranchStatus");
            // null asks for all categories; the list stays hidden until the callback shows it.
            GetBranchStatus(null);
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void UpdateList( BranchCategory theCategory, ArrayList<QBranch> branches){
        // branchlist keeps the unfiltered list; onRecyclerClick only checks it for null and reads
        // the branch from the tapped view's tag.
        branchlist = branches;
        ArrayList<QBranch> filteredBranch = new ArrayList<>();
        for (QBranch branch: branches) {

            // Client ids 2 to 9999 are dropped when no category, or category id 0, is chosen. For
            // example, client 150 is hidden in the all view but shown once a specific category is
            // picked, while ids 1 and 10000 always pass.
            if(branch.getClientId() > 1 && branch.getClientId() < 10000) {
                if (theCategory == null || theCategory.GetID() == 0) {//display all
                    // do not display 1 - 9999 branch if QBee Accelerator (1 - 9999)
                    continue;
                }
            }
            filteredBranch.add(branch);

        }
        // The library's categories go to the adapter unchanged, alongside the filtered branches
        // and the chosen category.
        ArrayList<BranchCategory> filteredCategory = qLibrary.GetAllCategories();
        adapter.updateAdapter(filteredBranch, filteredCategory, theCategory);
        recyclerView.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.INVISIBLE);
        System.gc();
    }

    public void GetBranchStatus(final BranchCategory theCategory) {
        // Both callbacks set bFinishInited. On failure the list is shown again with whatever the
        // adapter already held, and taps keep reading it by its own category.
        qLibrary.requestBranchStatus(theCategory, new QLibrary.BranchesCallback() {
            @Override
            public void onSuccess(ArrayList<QBranch> branches) {
                currentChosenCategory = theCategory;
                UpdateList(theCategory, branches);
                bFinishInited = true;
            }

            @Override
            public void onFailed(String errorMsg) {
                recyclerView.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.INVISIBLE);
                bFinishInited = true;
            }
        });
    }

    public void filterBy(BranchCategory item) {
        if (bFinishInited == false)
            return;
        // The loading panel stays visible and the list hidden until a callback swaps them back.
        linearLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        GetBranchStatus(item);
    }

    @Override
    public void onRecyclerClick(View view, int position) {
        try {
            Intent intent = new Intent(this.getContext(), Branch_.class);
            int nTotalCategory = 0;
            // Only the unfiltered view has category rows at the top of the adapter. With a
            // category chosen, nTotalCategory stays 0, so every position is a branch.
            if (currentChosenCategory == null || currentChosenCategory.GetID() == 0)
                nTotalCategory = adapter.GetTotalCategoryInList();
            Log.d(CLASS_NAME, "position = " + position + ", nTotalCategory = " + nTotalCategory);
            // A tap on a category row selects that category in the activity's spinner, offset by
            // GetTotalGroupCategory; for example, with 3 group entries, tapping row 1 selects
            // spinner item 4.
            if (position < nTotalCategory) {
                int startPosFilter = qLibrary.GetTotalGroupCategory();
                Spinner spinner = getView().getRootView().findViewById(R.id.spinner);
                spinner.setSelection(position + startPosFilter);
                return;
            }
            if (branchlist != null) {
                // The branch is read from the row view's tag, not from branchlist by position.
                // Category rows and hidden branches mean adapter positions do not line up with
                // branchlist indexes. This relies on the adapter tagging each branch row with its
                // QBranch.
                intent.putExtra("branch_id", ((QBranch) view.getTag()).getMachineId());
            }
            // Any exception is printed and the tap is dropped.
            this.getActivity().startActivityForResult(intent, Home_.REQUEST_BRANCH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
