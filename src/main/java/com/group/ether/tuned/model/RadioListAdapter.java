/*
 * Binds a StationList to a RecyclerView. Each row shows a station's formatted frequency and its
 * name. Row positions index the list's values, so rows appear in the list's own order. A click
 * sends an intent back to TunerActivity.
 */
package com.group.ether.tuned.model;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.group.ether.tuned.R;
import com.group.ether.tuned.controller.TunerActivity;

/**
 * One row per station, in frequency order. Tapping a row hands its frequency to the running
 * TunerActivity through onNewIntent and closes the list.
 */
public class RadioListAdapter extends RecyclerView.Adapter<RadioListAdapter.ViewHolder> {

    private final StationList stations;
    private final Context context;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView frequency;
        final TextView name;

        ViewHolder(View row) {
            super(row);
            frequency = row.findViewById(R.id.radio_frequency);
            name = row.findViewById(R.id.radio_name);
        }
    }

    public RadioListAdapter(StationList stations, Context context) {
        this.stations = stations;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.radio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // valueAt takes the position-th entry by index, not a frequency key.
        Station station = stations.valueAt(position);
        holder.frequency.setText(TunerActivity.formatFrequency(station.getFrequency()));
        holder.name.setText(station.getName());
        // The listener captures this station, so a recycled holder gets a new listener every time
        // it is bound.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, TunerActivity.class);
            intent.setAction("android.intent.action.LIST");
            intent.putExtra("frequency_list_result", station.getFrequency());
            // CLEAR_TOP together with SINGLE_TOP closes the activities above an existing
            // TunerActivity and delivers the intent to that instance instead of creating a new
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }
}
