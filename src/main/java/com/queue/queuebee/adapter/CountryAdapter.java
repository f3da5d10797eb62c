/*
 * Lists countries, each with a radio button that is checked when its code equals the code
 * QBService.qLibrary currently reports. Holders expose their radio button, the shown name and the
 * bound code, so outside code can read the row that was picked.
 */
package com.queue.queuebee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.queue.queuebee.QBService;
import com.queue.queuebee.R;
import com.queue.queuebeelib.model.QCountry;

import java.util.ArrayList;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryHolder> {

    private static final String CLASS_NAME = "CountryAdapter";
    /**
     * Null until updateAdapter is called, and getItemCount returns 0 until then.
     */
    private ArrayList<QCountry> AllCountries = null;

    public void updateAdapter(ArrayList<QCountry> countries) {
        this.AllCountries = countries;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CountryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_country, parent, false);
        return new CountryHolder(v);
    }

    @Override
    public void onBindViewHolder(CountryHolder holder, int position) {
        try {

            QCountry country = AllCountries.get(position);

            if (country != null) {

                holder.setup(country);

            }

        } catch (Exception ex) {

        }
    }

    @Override
    public int getItemCount() {

        if (AllCountries == null) {
            return 0;
        }

        return AllCountries.size();
    }

    public class CountryHolder extends RecyclerView.ViewHolder {

        private static final String CLASS_NAME = "CountryHolder";
        boolean bCurrentCountry = false;
        TextView tv_country;
        RadioButton rb_country;
        Context context;
        /**
         * Code of the bound country, set in setup; it is null until the holder is first bound.
         */
        String xCountryCode;

        CountryHolder(View v) {
            super(v);

            rb_country = v.findViewById((R.id.rb_country));
            tv_country = v.findViewById(R.id.tv_country);
            context = v.getContext();

        }

        public RadioButton GetRadioButton() {
            return rb_country;
        }

        public String GetCountryName() {
            // Read back from the text view, so it is the name of the country last bound.
            return tv_country.getText().toString();
        }

        public String GetCountryCode() {
            return xCountryCode;
        }

        /**
         * The check is set both ways because holders are recycled and would otherwise keep the
         * previous row's state.
         */
        void setup(QCountry country) {

            try {

                tv_country.setText(country.getName());
                xCountryCode = country.getCode();

                // "AQ" is checked when no country code is set yet
                if ((QBService.qLibrary.GetCountryCode().compareTo(xCountryCode)==0) || ("AQ".equals(xCountryCode) && QBService.qLibrary.GetCountryCode().isEmpty()))
                    rb_country.setChecked(true);
                else
                    rb_country.setChecked(false);

            } catch (Exception ex) {

            }

        }
    }
}
