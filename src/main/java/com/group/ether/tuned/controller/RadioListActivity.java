/*
 * Screen that lists the stations held by the shared TunedApplication in a RecyclerView. The list
 * is built once on creation and again whenever the activity receives a new intent.
 */
package com.group.ether.tuned.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.group.ether.tuned.R;
import com.group.ether.tuned.model.RadioListAdapter;
import com.group.ether.tuned.model.StationList;

public class RadioListActivity extends AppCompatActivity {

    private TunedApplication tunedApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_list_activity);

        this.setTitle(R.string.power_menu_radio_list);

        tunedApp = (TunedApplication) getApplication();
        showStations(tunedApp.getStationList()); // Show initial list
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Rebuilds the list from the application's current station list, so a relaunch of an
        // existing instance shows any changes.
        showStations(tunedApp.getStationList());
        super.onNewIntent(intent);
    }

    /**
     * Recreates the layout manager, animator and adapter on each call rather than updating an
     * existing adapter.
     */
    public void showStations(StationList stations) {
        RecyclerView recyclerView = findViewById(R.id.radio_list);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // use default item animator
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RadioListAdapter adapter = new RadioListAdapter(stations, this);
        recyclerView.setAdapter(adapter); //Setup Ui
    }
}
