/*
 * Spinner adapter whose rows are drawn from a category list, not from the string array given to
 * ArrayAdapter. That array only sets the row count, and each position indexes arrCategories. Type
 * 2 categories show in italics with their image. Other types show in bold with the image space
 * kept but hidden. An empty category list gets one "Not Available" entry of type 0.
 */
package com.queue.queuebee.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.queue.queuebee.R;
import com.queue.queuebeelib.model.BranchCategory;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<String> {

    private static final String CLASS_NAME = "SpinnerAdapter";
    private ArrayList<BranchCategory> arrCategories;
    private Context ctx;

    /**
     * txtViewResourceId is not used; the row layout and text view ID are fixed. Positions past the
     * end of arrCategories throw inside getCustomView, where the error is logged.
     */
    public SpinnerAdapter(Context ctx,
                          int txtViewResourceId,
                          String[] arrType,
                          ArrayList<BranchCategory> arrCategories) {
        super(ctx, R.layout.spinner_rows, R.id.spinnerTextView, arrType);

        this.ctx = ctx;
        this.arrCategories = arrCategories;

        Log.d(CLASS_NAME, "this.arrCategories.size() = " + this.arrCategories.size());


        if (this.arrCategories.size() == 0) {
            // Adds to the list the caller passed in, so the caller's list gains this entry too.
            this.arrCategories.add(new BranchCategory(0, 0, "Not Available", ""));
        }
    }

    // Drop-down rows use the same custom row as the closed spinner
    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getCustomView(pos, cnvtView, prnt);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View mySpinner;

        if (convertView == null) {
            /** Inflating the respective Layout */
            LayoutInflater inflater = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

            // Inflated with no parent, so the root's layout parameters from the XML are not
            // applied.
            mySpinner = inflater.inflate(R.layout.spinner_rows, null);

        } else {
            mySpinner = convertView;
        }

        try {
            BranchCategory branchCategory = arrCategories.get(position);

            RelativeLayout rlyout = mySpinner.findViewById(R.id.spinnerrow);
            TextView categoryName = mySpinner.findViewById(R.id.spinnerTextView);
            CircleImageView catimage = mySpinner.findViewById(R.id.spinnerImage);

            categoryName.setText(branchCategory.GetName());
            // The tag holds the bound category for code that reads the selected view.
            mySpinner.setTag(branchCategory);

            if (branchCategory.GetType() == 2) {

                categoryName.setTypeface(null, Typeface.ITALIC);
                catimage.setVisibility(View.VISIBLE);

                Glide.with(ctx)
                        .load(branchCategory.GetImage())
                        .placeholder(R.color.grey300)
                        .error(R.drawable.city)
                        .dontAnimate()
                        .into(catimage);
            } else {
                // INVISIBLE keeps the image's space so names stay aligned; a type 2 row shows it
                // again.
                catimage.setVisibility(View.INVISIBLE);
                categoryName.setTypeface(null, Typeface.BOLD);
            }

        } catch (Exception ex) {
            Log.d(CLASS_NAME, ex.toString());
        }

        return mySpinner;
    }
}
