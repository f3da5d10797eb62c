/*
 * Lists queue services with their name, waiting count, number now being called and estimated wait.
 * The list is stored as given by the constructor and by updateAdapter. getItemCount and
 * onBindViewHolder read it with no null check, so a null list throws.
 */
package com.queue.queuebee.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.queue.queuebee.R;
import com.queue.queuebeelib.model.QService;

import java.util.ArrayList;

public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceHolder> {

    private ArrayList<QService> services;

    public ServiceAdapter(ArrayList<QService> services) {
        this.services = services;
    }

    public void updateAdapter(ArrayList<QService> services) {
        this.services = services;
        notifyDataSetChanged();
    }

    public ArrayList<QService> getServices() {
        return services;
    }

    @NonNull
    @Override
    public ServiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_services, parent, false);
        return new ServiceHolder(v);
    }

    @Override
    public void onBindViewHolder(ServiceHolder holder, int position) {
        // No try block here, unlike the other adapters, so an exception in setup reaches the
        // RecyclerView.
        holder.setup(services.get(position));

    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    public class ServiceHolder extends RecyclerView.ViewHolder {
        private TextView tv_service;
        private TextView tv_waiting;
        private TextView tv_estwaittm;
        private TextView tv_currentattending;

        public ServiceHolder(View v) {
            super(v);

            tv_service = v.findViewById(R.id.tv_service);
            tv_waiting = v.findViewById(R.id.tv_waiting);
            tv_estwaittm = v.findViewById(R.id.tv_estwaittm);
            tv_currentattending = v.findViewById(R.id.tv_current_attending);
        }

        public void setup(QService service) {

            tv_service.setText(service.getName());
            tv_waiting.setText(service.getWaiting());
            tv_currentattending.setText(service.getCurrentCalling());

            // An estimated wait below 1 shows "-", 90 or more shows ">90 mins", and 15 shows "15
            // mins".
            if (service.getEstwaittm() < 1) {

                tv_estwaittm.setText("-");
            } else if (service.getEstwaittm() >= 90) {
                tv_estwaittm.setText(">90 mins");
            } else {
                tv_estwaittm.setText(service.getEstwaittm() + " mins");
            }

        }
    }

}
