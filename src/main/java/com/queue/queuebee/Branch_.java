/*
 * Shows one branch and its services, and lets a signed-in user take a queue number, mark the
 * branch as a favourite or like it. onCreate resolves theBranch from the first of four intent
 * extras it finds and closes if none yields a branch. It then fills the header and starts two
 * async library requests: branch info, which fills the service list through UpdateServiceList with
 * one delayed retry, and liked info. A tap on a service runs sign-in, slot and distance checks,
 * then a confirmed requestTicket whose success returns the ticket index to the caller as
 * RESULT_OK.
 */
package com.queue.queuebee;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.queue.queuebee.adapter.ServiceAdapter;
import com.queue.queuebee.utility.RecyclerTouchListener;
import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.Utility;
import com.queue.queuebeelib.model.QBranch;
import com.queue.queuebeelib.model.QService;
import com.queue.queuebeelib.model.QTicket;
import com.queue.queuebeelib.model.QUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Branch_ extends AppCompatActivity implements View.OnClickListener, RecyclerTouchListener.ClickListener
{
    private static final String CLASS_NAME = "Branch_";
 
    ServiceAdapter adapter;
    RecyclerView recyclerView;
    private ProgressDialog mProgressDialog = null;

    CircleImageView circleImageView;
    TextView tv_title, tv_address;
    ImageView iv_fav;
    LinearLayout ll_fav, ll_about;
    TextView tv_chooseservicemsg;
    LinearLayout ll_loading;
// likes
    LinearLayout ll_likes;
    ImageView iv_like;
    TextView tv_like, tv_ttllike;

    /**
     * Branch shown by this screen; the success callbacks of requestBranchLikedInfo and likeBranch
     * replace it with the object the library returns, so later clicks act on that object.
     */
    QBranch theBranch = null;
    /**
     * Services last delivered by UpdateServiceList; stays null until the first branch-info
     * success, and onRecyclerClick ignores taps until then.
     */
    ArrayList<QService> theServiceList = null;


    /**
     * Favourite state read once in onCreate; afterwards only the favourite click flips it,
     * together with the library add or remove call.
     */
    boolean bIsFavauriteBranch = false;
    /**
     * True while a likeBranch request is in flight, so repeated taps on the like button are
     * dropped; both callbacks clear it.
     */
    boolean bBusy = false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_);

        // The extras are tried in this order and only the first one present is used: a position in
        // the library's branch list, a machine id, tag text, then a bare tag id.
        if(getIntent().getSerializableExtra("branch_pos") != null)
        {
            String xBranchPosition = getIntent().getSerializableExtra("branch_pos").toString();
            int iBranchPosition = Integer.parseInt(xBranchPosition);
            theBranch = QBService.qLibrary.GetBranchByPosition(iBranchPosition);

        }
        else if(getIntent().getSerializableExtra("branch_id") != null)
        {
            String xBranchID = getIntent().getSerializableExtra("branch_id").toString();
            int iBranchID = Integer.parseInt(xBranchID);

            theBranch = QBService.qLibrary.GetBranchByID(iBranchID);
            // A branch the library does not know is still opened, as an empty branch carrying only
            // the machine id; its name and services come later from requestBranchInfo.
            if(theBranch == null)
            {
                theBranch = new QBranch();
                theBranch.setMachineId(iBranchID);
            }
        }
        else if(getIntent().getSerializableExtra("tag_info") != null)
        {
            String xTagInfo = getIntent().getSerializableExtra("tag_info").toString();
            // The machine id is read from a "machid" query field inside the tag text (-99 when it is
            // missing or not a number: no branch, and the activity closes), while the node address
            // and port are read by comma position below.
            int iBranchID = Utility.queryInt(xTagInfo, "machid");
            theBranch = QBService.qLibrary.GetBranchByID(iBranchID);
            // On a lookup miss with a usable id the branch is built from the tag text, which needs
            // at least three comma-separated fields: field 0 is the node address and field 2 the
            // HTTP port; with fewer fields theBranch stays null and the activity finishes below.
            if(theBranch == null && iBranchID != -99)
            {
                try
                {
                    String[] parts = xTagInfo.split(",");
                    if (parts.length > 2)
                    {
                        theBranch = new QBranch();
                        theBranch.setMachineId(iBranchID);
                        theBranch.setNode_ip(parts[0]);
                        theBranch.setNode_httpPort(parts[2]);
                    }
                }
                catch(Exception ee)
                {
                    Log.d(CLASS_NAME, ee.toString());
                }
            }
        }
        else if(getIntent().getSerializableExtra("tag_id") != null)
        {
            String xTagID = getIntent().getSerializableExtra("tag_id").toString();
            // Only the tag id is set here; every other field is left to the later requests.
            theBranch = new QBranch();
            theBranch.setTagId(xTagID);

        }

        // Reached when no extra matched, or when a lookup by position or by tag text found
        // nothing; the screen closes without setting a result.
        if(theBranch == null)
        {
            finish();
            return;
        }
        bIsFavauriteBranch = QBService.qLibrary.IsFavBranch(theBranch);


        Toolbar mtoolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mtoolbar);
        // The toolbar title is cleared because the branch name is shown in tv_title instead.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ll_fav = findViewById(R.id.ll_branch_fav);
        ll_fav.setOnClickListener(this);

        ll_likes = findViewById(R.id.ll_branch_like);
        ll_likes.setOnClickListener(this);

        ll_about = findViewById(R.id.ll_branch_about);
        ll_about.setOnClickListener(this);

        ll_loading = findViewById(R.id.ll_loading);
        tv_chooseservicemsg = findViewById(R.id.chooseservicemsg);

        circleImageView = findViewById(R.id.circleImageView);

        tv_title = findViewById(R.id.tvBranchName);
        tv_address = findViewById(R.id.tvBranchAddress);
        iv_fav = findViewById(R.id.iv_fav);

        iv_like = findViewById(R.id.iv_like);
        tv_like = findViewById(R.id.tv_like);
        tv_ttllike = findViewById(R.id.tv_ttllike);

        // The adapter starts with an empty list; UpdateServiceList swaps in the real list once
        // branch info arrives.
        adapter = new ServiceAdapter(new ArrayList<QService>());
        recyclerView = findViewById(R.id.rv_service);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Row taps come back to onRecyclerClick through RecyclerTouchListener.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, this));

        if(theBranch == null) return;

        // For a branch built from an id or a tag the name is still empty here; UpdateServiceList
        // fills it in later.
        tv_title.setText(theBranch.getName());

        tv_address.setText(theBranch.getAddress());
        if(bIsFavauriteBranch)
        {
            iv_fav.setImageResource(R.drawable.favorite_yes);
        }
        else
        {
            iv_fav.setImageResource(R.drawable.favorite_no);
        }


        try
        {
            // Loads the branch icon into the round image, with a grey placeholder while loading
            // and the city drawable on error; both listener methods return false, so Glide still
            // sets the result or error image itself.
            Glide.with(this.getApplicationContext())
                    .load(theBranch.getIcon())
                    .placeholder(R.color.grey300)
                    .error(R.drawable.city)
                    .dontAnimate()
                    .listener(new RequestListener<String, GlideDrawable>()
                    {


                        @Override
                        public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b)
                        {
                            e.printStackTrace();

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b1)
                        {
                            Log.d(CLASS_NAME, "LOAD IMAGE onResourceReady");
                            return false;
                        }

                    })
                    .into(circleImageView);

        }
        catch (Exception ee)
        {
            Log.d(CLASS_NAME, "PROBLEM - " + ee.toString());
        }

        // First attempt to fetch the branch details and service list; on failure one more attempt
        // is scheduled 6000 ms later, and only a second failure shows the unavailable message.
        QBService.qLibrary.requestBranchInfo(theBranch, new QLibrary.BranchCallback() {
            @Override
            public void onSuccess(QBranch theUpdatedBranch, ArrayList<QService> listService)
            {
                UpdateServiceList(theUpdatedBranch, listService);
            }

            @Override
            public void onFailed(String msg)
            {
// 2nd try
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            QBService.qLibrary.requestBranchInfo(theBranch, new QLibrary.BranchCallback() {
                                @Override
                                public void onSuccess(QBranch theUpdatedBranch, ArrayList<QService> listService)
                                {
                                    UpdateServiceList(theUpdatedBranch, listService);
                                }

                                @Override
                                public void onFailed(String msg)
                                {
// SERVICE NOT AVAILABLE
                                    tv_chooseservicemsg.setText("Service is not available, please try again later.");
                                    // Hiding the loading view here ends the spinner although no
                                    // list arrived; theServiceList stays null, so service taps are
                                    // ignored.
                                    ll_loading.setVisibility(View.GONE);
                                }
                            });
                        }
                        catch (Exception ee)
                        {
                            ee.printStackTrace();
                        }
                    }
                }, 6000);
// END 2nd try

            }
        });


        // Runs independently of the branch-info request; its success replaces theBranch and sets
        // the like button and total from the returned branch, while a failure changes nothing on
        // screen.
        QBService.qLibrary.requestBranchLikedInfo(theBranch, new QLibrary.BranchCallback() {
            @Override
            public void onSuccess(QBranch theUpdatedBranch, ArrayList<QService> listService)
            {
                theBranch = theUpdatedBranch;
// UPDATE LIKED IMAGE
                if(theBranch.getIsILiked() == true)
                {
                    iv_like.setImageResource(R.drawable.like_yes);
                    tv_like.setText("Liked");
                }
                else
                {
                    iv_like.setImageResource(R.drawable.like_no);
                    tv_like.setText("Like It");
                }

                int iTotal = theBranch.getTotalLiked();
                SetupUITotalLiked(iTotal);

            }

            @Override
            public void onFailed(String msg)
            {

            }
        });

    }

    /**
     * Called from either branch-info attempt. The title and stored name are taken from the updated
     * branch only while the title is still empty, as for branches opened by id or tag. An empty
     * list still goes to the adapter, with an out-of-hours message shown in place of the prompt.
     */
    private void UpdateServiceList(QBranch theUpdatedBranch, ArrayList<QService> listService)
    {
        Log.d(CLASS_NAME, "theBranch name = " + theBranch.getName());
        if(tv_title.getText().toString().isEmpty() == true)
        {
            tv_title.setText(theUpdatedBranch.getName());
            theBranch.setName(theUpdatedBranch.getName());
        }

        theServiceList = listService;
        if(theServiceList.size() == 0)
        {
            tv_chooseservicemsg.setText("Out of office hours, please come back and try again.");
        }
        adapter.updateAdapter(theServiceList);
        ll_loading.setVisibility(View.GONE);

    }

    @Override
    public void onRecyclerClick(View v, final int position)
    {
        if(QBService.qLibrary.IsUserLogin() == false)
        {
            new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.signin_required))
                    .setPositiveButton(getResources().getString(R.string.button_OK), null)
                    .show();

            return;
        }

        // A negative value from the library means no slot is free for another ticket, and the
        // request is blocked with the message below.
        if(QBService.qLibrary.GetFreeLot4NewTicket() < 0)
        {
            new AlertDialog.Builder(this)
                    .setMessage("Sorry, you are NOT allowed to queue more than 2 branches concurrently!")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Taps before the service list arrives, or past its end, are ignored.
        if(theServiceList == null) return;
        if(position >= theServiceList.size()) return;

        final QService theService = theServiceList.get(position);


        // An exception from any of the distance checks is caught below and ignored, so the flow
        // then reaches the confirmation dialog.
        try
        {
// a negative distance means the current location is unknown
            if(theBranch.getMaxKM() > 0 || theBranch.getWaitVsKM() > 0)
            {
                float fDistance = theBranch.GetDistance();
                if (fDistance < 0)
                {
                    String msg = "We're Sorry! You are not allowed to take any number as we could not determine your current location." +
                            "\n\nDevice GPS is OFF?\n";
                    PopMessage(msg);
                    return;
                }
            }

            // The distance divided by 1000 is compared with getMaxKM, and users whose id contains
            // either of the two listed domain strings skip this limit. Example: maxKM 5 and a
            // distance of 7200 gives 7.2 > 5, so the request is refused.
            if(theBranch.getMaxKM() > 0)
            {
                float fDistance = theBranch.GetDistance();

                QUser theUser = QBService.qLibrary.GetCurrentUser();

                float fMaxKM = theBranch.getMaxKM();
                float fDistanceKM = fDistance/1000;
                if(fDistanceKM > fMaxKM
                        && theUser.getId().contains("@staff.example") == false
                        && theUser.getId().contains("@apphost.example") == false)
                {
                    String msg = "We're sorry, you are not allowed to take any number as your current location is too far from us!";
                    PopMessage(msg);
                    return;
                }
            }

            // Integer rule: the allowed wait is getWaitVsKM times the whole kilometres, and the
            // service's current wait must be at least that. Example: waitVsKM 5 and distance 3800
            // truncate to 3 km, allowing 15, so a wait of 10 is refused and 20 passes; any
            // distance under 1000 gives 0, which any non-negative wait passes.
            if(theBranch.getWaitVsKM() > 0)
            {
                float fDistance = theBranch.GetDistance();
                int iMaxWaitingMin = theService.getWaitingInInt();
                int iWaitVsKM = theBranch.getWaitVsKM();
                int iDistanceKM = (int) (fDistance/1000);

                int iMaxWaitingAllow = iWaitVsKM * iDistanceKM;
                if(iMaxWaitingMin < iMaxWaitingAllow)
                {
                    String msg = "We're sorry, you are not allowed to take any number as your current location is too far from us!";
                    PopMessage(msg);
                    return;
                }
            }

        }
        catch (Exception ee)
        {

        }

        // The ticket is requested only after Yes; the progress dialog covers the request and both
        // callbacks hide it.
        new AlertDialog.Builder(this)
        .setMessage("Confirm to request a queue number for " + theService.getName() + "?")
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                Branch_.this.showProgressDialog();
                    QBService.qLibrary.requestTicket(theBranch, theService, new QLibrary.TicketCallback() {
                    @Override
                    public void onSuccess(QTicket theTicket) {
                        Log.d(CLASS_NAME, "requestTicket onSuccess");
                        Branch_.this.hideProgressDialog();
                        // The caller gets RESULT_OK with the ticket's array index under "ticket",
                        // then this screen closes.
                        Intent returnIntent = new Intent("result");
                        returnIntent.putExtra("ticket", theTicket.getArrayindex());
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                    @Override
                    public void onFailed(String msg) {
                        Branch_.this.hideProgressDialog();
                        Log.d(CLASS_NAME, "requestTicket onFailed");
                        new AlertDialog.Builder(Branch_.this)
                                .setMessage(msg)
                                .setPositiveButton(getResources().getString(R.string.button_OK), null)
                                .show();

                        Log.d(CLASS_NAME, msg);
                        // The failure text is also tried as a string resource name; a match (an id
                        // above 0) is only logged, since the dialog above already showed the raw
                        // text.
                        int iMsgId = 0;
                        try
                        {
                            iMsgId = getResources().getIdentifier(msg, "string", getPackageName());
                            if(iMsgId > 0)
                            {
                                Log.d(CLASS_NAME, "sMsg = " + getResources().getString(iMsgId));
                            }
                        }
                        catch (Exception ee)
                        {

                        }
                    }
                });

            }
        })
        .setNegativeButton("No", null)
        .show();

    }


    /**
     * Totals of 10000 or more are shown in thousands with integer division, so 12345 becomes "12K"
     * and 10999 becomes "10K"; smaller totals such as 9999 are shown in full.
     */
    public void SetupUITotalLiked(int iTotal)
    {
        DecimalFormat df = new DecimalFormat("#");
        if(iTotal >= 10000)
        {
            tv_ttllike.setText(df.format(iTotal/1000) + "K");
        }
        else
        {
            tv_ttllike.setText(String.valueOf(iTotal));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Up navigation reports RESULT_CANCELED before going back, so the caller gets no
            // ticket.
            setResult(RESULT_CANCELED);
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ll_branch_fav:
            {
                if(QBService.qLibrary.IsUserLogin() == false)
                {
                    new AlertDialog.Builder(this)
                            .setMessage(getResources().getString(R.string.signin_required))
                            .setPositiveButton(getResources().getString(R.string.button_OK), null)
                            .show();
                    return;
                }

                // The flag and icon change at once, together with the library add or remove call;
                // like the like action, this needs a signed-in user.
                if(bIsFavauriteBranch)
                {
                    QBService.qLibrary.RemoveFavBranch(theBranch);
                    bIsFavauriteBranch = false;
                    iv_fav.setImageResource(R.drawable.favorite_no);
                }
                else
                {
                    bIsFavauriteBranch = true;
                    QBService.qLibrary.AddFavBranch(theBranch);
                    iv_fav.setImageResource(R.drawable.favorite_yes);
                }
                break;
            }

            case R.id.ll_branch_like:
            {
                if(QBService.qLibrary.IsUserLogin() == false)
                {
                    new AlertDialog.Builder(this)
                            .setMessage(getResources().getString(R.string.signin_required))
                            .setPositiveButton(getResources().getString(R.string.button_OK), null)
                            .show();
                    return;
                }

                // Drops this tap while an earlier like request is still pending.
                if(bBusy) break;
                bBusy = true;

                // The button and the branch's liked flag flip at once, before the request; "1"
                // asks to like and "0" to unlike.
                String action_like = "0";
                if(theBranch.getIsILiked() == true)
                {
                    theBranch.setILiked(false);
// UPDATE LIKED IMAGE
                    tv_like.setText("Like It");
                    iv_like.setImageResource(R.drawable.like_no);
                    action_like = "0";
                }
                else
                {
                    theBranch.setILiked(true);
                    tv_like.setText("Liked");
                    iv_like.setImageResource(R.drawable.like_yes);
                    action_like = "1";
                }
// CALL BACK
                QBService.qLibrary.likeBranch(theBranch, action_like, new QLibrary.BranchCallback() {
                    @Override
                    public void onSuccess(QBranch theUpdatedBranch, ArrayList<QService> listService)
                    {
                        // The total comes from the branch the library returned, which also becomes
                        // theBranch for the next tap.
                        theBranch = theUpdatedBranch;
                        int iTotal = theBranch.getTotalLiked();
                        theBranch.setTotalLiked(iTotal);
                        SetupUITotalLiked(iTotal);
                        bBusy = false;
                    }

                    @Override
                    public void onFailed(String msg) {
                        bBusy = false;
                    }
                });

                break;
            }

            case R.id.ll_branch_about:
            {
                String xWebsite = theBranch.getWebsite();
                // Website values shorter than five characters are treated as absent, and the tap
                // does nothing.
                if(xWebsite.length() < 5) break;

                if (!xWebsite.startsWith("http://") && !xWebsite.startsWith("https://"))
                    xWebsite = "http://" + xWebsite;

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(xWebsite));
                startActivity(browserIntent);
                break;
            }
        }
    }

    /**
     * Plain one-button alert used by the distance checks.
     */
    private void PopMessage(String theMessage)
    {
        new AlertDialog.Builder(this)
                .setMessage(theMessage)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * The dialog is created on first use and reused by later calls; exceptions from show are only
     * printed.
     */
    private void showProgressDialog() {
        try
        {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Please wait...");
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }

    /**
     * Does nothing if the dialog was never created or is not showing.
     */
    private void hideProgressDialog()
    {
        try
        {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }

    }

}
