/*
 * Lets the user pick the current country or region from a list fetched through the library, with a
 * radio button marking the choice. onCreate reads the current code, sets up the list and requests
 * the countries asynchronously; a successful reply gets an extra Other entry before it reaches the
 * adapter. A confirmed tap unchecks every bound row, checks the tapped one, stores its code and
 * passes it to UpdateLocation. A scroll listener re-applies the checked state to rows on screen
 * when scrolling stops, and Up navigation reports RESULT_OK only if a change was confirmed.
 */
package com.queue.queuebee;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.queue.queuebee.adapter.CountryAdapter;
import com.queue.queuebee.utility.RecyclerTouchListener;
import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.model.QCountry;

import java.util.ArrayList;

public class ChooseCountry extends AppCompatActivity implements RecyclerTouchListener.ClickListener
{
    private static final String CLASS_NAME = "ChooseCountry";
    CountryAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Code of the selected country; starts as the library's current code and is replaced on each
     * confirmed tap.
     */
    String xChosenCountry = "";
    private QLibrary qLibrary;
    /**
     * Fetched list plus the added Other entry; null until the request succeeds.
     */
    private ArrayList<QCountry> AllCountries = null;
    /**
     * Set by a confirmed choice and never cleared; decides whether Up returns RESULT_OK.
     */
    private boolean bCountryChanged = false;
    private RecyclerView.OnScrollListener mListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState)
        {
            super.onScrollStateChanged(rv, newState);
            Log.d(CLASS_NAME, "Scroll - ");

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_country);

        Toolbar mtoolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mtoolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView tv_title = findViewById(R.id.tv_toolbarTitle);
        tv_title.setText("Current Country/Region");
// SET CURRENT SELECTED COUNTRY
        qLibrary = QBService.qLibrary;
        xChosenCountry = qLibrary.GetCountryCode();
        Log.d(CLASS_NAME, "Init Country = " + xChosenCountry);

        recyclerView = findViewById(R.id.rv_country);

        adapter = new CountryAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, this));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d(CLASS_NAME, "onScrollStateChanged, newState = " + newState);
                // once scrolling stops, re-check the radio button of the chosen country
                if(newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    // findViewHolderForAdapterPosition returns null for rows that are not
                    // currently bound, so only rows on screen are updated; a row is checked only
                    // when its code equals xChosenCountry.
                    for(int i = 0; i < AllCountries.size(); i++)
                    {
                        try
                        {
                            CountryAdapter.CountryHolder holder = (CountryAdapter.CountryHolder) recyclerView.findViewHolderForAdapterPosition(i);
                            if (holder == null) continue;
                            if (holder.GetRadioButton() == null) continue;

                            if (holder.GetCountryCode().compareTo(xChosenCountry) == 0)
                                holder.GetRadioButton().setChecked(true);
                            else
                                holder.GetRadioButton().setChecked(false);
                        }
                        catch (Exception ee)
                        {
                        }
                    }

                }
            }
        });

        qLibrary.requestavailablecountries(new QLibrary.AllCountriesCallback() {
            @Override
            public void onSuccess(ArrayList<QCountry> listCountry) {
                AllCountries = listCountry;
                try
                {
                    // The extra entry is appended after the fetched countries, so it is last in
                    // the list.
                    QCountry theCountry = new QCountry();
                    theCountry.setName("Other");
                    theCountry.setCode("AQ");
                    AllCountries.add(theCountry);
                    adapter.updateAdapter(AllCountries);
                }
                catch (Exception ee)
                {
                    Log.d(CLASS_NAME, ee.toString());
                }
            }

            @Override
            public void onFailed(String message) {
                // On failure the adapter gets null instead of a list.
                adapter.updateAdapter(null);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // The result intent is set only after a confirmed change; otherwise the caller sees
            // the default result.
            if(bCountryChanged)
            {
                Intent returnIntent = new Intent("resultfromchangingcountry");
                returnIntent.putExtra("result", "OK");
                setResult(RESULT_OK, returnIntent);
            }

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRecyclerClick(View v, final int position)
    {
        try
        {
            // The holder is looked up at the tapped position; if it is not found, the calls below
            // throw, the catch swallows the exception and no dialog appears.
            final CountryAdapter.CountryHolder holder = (CountryAdapter.CountryHolder) recyclerView.findViewHolderForAdapterPosition(position);
            String xAsking = getResources().getString(R.string.question_current_location);
            String xMessage = xAsking + holder.GetCountryName();
            String xFullMessage = xMessage + "\n" + getResources().getString(R.string.apply_change);
            new AlertDialog.Builder(this)
                    .setMessage(xFullMessage)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Unchecking all bound rows first leaves only the tapped radio button
                            // checked among the rows on screen.
                            ChooseCountry.this.ResetItemRadioButton();
                            holder.GetRadioButton().setChecked(true);
                            xChosenCountry = holder.GetCountryCode();
                            // The new code goes to the library as soon as Yes is pressed; leaving
                            // the screen does not undo it.
                            qLibrary.UpdateLocation(xChosenCountry, null);
                            bCountryChanged = true;
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();

        }
        catch (Exception ee)
        {

        }

    }

    /**
     * Walks every adapter position but only touches rows with a bound holder; rows off screen are
     * not changed here.
     */
    private void ResetItemRadioButton()
    {
        Log.d(CLASS_NAME, "ResetItemRadioButton - count=" + recyclerView.getChildCount());
        for(int i = 0; i < AllCountries.size(); i++)
        {
            try
            {
                Log.d(CLASS_NAME, "ResetItemRadioButton - " + i);
                CountryAdapter.CountryHolder holder = (CountryAdapter.CountryHolder) recyclerView.findViewHolderForAdapterPosition(i);
                if (holder == null) continue;
                if (holder.GetRadioButton() == null) continue;
                holder.GetRadioButton().setChecked(false);
            }
            catch (Exception ee)
            {

            }

        }
    }

}
