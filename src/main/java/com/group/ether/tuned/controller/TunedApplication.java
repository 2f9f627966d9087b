/*
 * Holds the app-wide tuner and playback state in one Application instance, which activities reach
 * by casting getApplication(). Most members are plain getters and setters. The current station is
 * looked up from the station list by frequency, and setFrequency wraps or resets values outside
 * the accepted range. resetState assigns starting values to every field except lastStation, and
 * onCreate runs it before any activity uses the state.
 */
package com.group.ether.tuned.controller;

import android.app.Application;
import android.util.Log;

import com.group.ether.tuned.model.Station;
import com.group.ether.tuned.model.StationList;
import com.un4seen.bass.BASS;

public class TunedApplication extends Application {

    private int listState;
    private int frequency;
    private int statFrequency;
    private int volume;
    private int presetNumber;
    private int changeCount;
    private int streamHandle;
    private boolean networkConnected;
    private boolean downloading;

    private String streamTitle;

    private boolean audioEnabled;
    private StationList stationList;

    private long statStart;
    private BASS.BASS_CHANNELINFO channelInfo;
    private String lastStation;
    private boolean inCall;

    /**
     * The station-list and statistics server; the system property tuned.server points the app at
     * another one.
     */
    public static String serverAddress() {
        return System.getProperty("tuned.server", "https://www.fm-radio.example");
    }

    public BASS.BASS_CHANNELINFO getChannelInfo() {
        return channelInfo;
    }

    public String getLastStation() {
        return lastStation;
    }

    public void setLastStation(String lastStation) {
        this.lastStation = lastStation;
    }

    public String currentStationName() {
        Station station = currentStation();
        // Returns an empty string rather than null when no station matches the current frequency.
        return station == null ? "" : station.getName();
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    public void setStreamTitle(String streamTitle) {
        // A null title throws NullPointerException from trim().
        this.streamTitle = streamTitle.trim();
    }

    public int getPresetNumber() {
        return presetNumber;
    }

    public void setPresetNumber(int presetNumber) {
        this.presetNumber = presetNumber;
    }

    public void setChannelInfo(BASS.BASS_CHANNELINFO channelInfo) {
        this.channelInfo = channelInfo;
    }

    /**
     * Gets the Station corresponding to the current frequency
     */
    public Station currentStation() {
        // Looks the station up by the frequency value as stored; callers here treat a null result
        // as no station at that frequency.
        return getStationList().get(frequency);
    }

    public long getStatStart() {
        return statStart;
    }

    public void setStatStart(long statStart) {
        this.statStart = statStart;
    }

    public int getChangeCount() {
        return changeCount;
    }

    public void incrementChangeCount() {
        changeCount++;
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * Accepts multiples of 5 from 8750 to 10800. A value below the range wraps to the top (8745
     * becomes 10800), and one above wraps to the bottom (10805 becomes 8750). An in-range value
     * off the step of 5 also falls back to 8750, as 9002 does.
     */
    public void setFrequency(int frequency) {
        if (frequency < 8750)
            this.frequency = 10800;
        else if (frequency > 10800) {
            this.frequency = 8750;
        } else if (frequency % 5 != 0) {
            this.frequency = 8750;
        } else {
            this.frequency = frequency;
        }
    }

    public int currentStationId() {
        Station station = currentStation();
        // Returns 0 for no station, so callers cannot tell this case apart from a station whose id
        // is 0.
        return station == null ? 0 : station.getId();
    }

    public int getStatFrequency() {
        return statFrequency;
    }

    public void setStatFrequency(int statFrequency) {
        this.statFrequency = statFrequency;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getStreamHandle() {
        return streamHandle;
    }

    public void setStreamHandle(int streamHandle) {
        this.streamHandle = streamHandle;
    }

    public StationList getStationList() {
        return stationList;
    }

    public void setStationList(StationList stationList) {
        this.stationList = stationList;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    /**
     * True while no station list download runs; audioEnabled and inCall are not considered.
     */
    public boolean isDownloadIdle() {
        return !downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public int getListState() {
        return listState;
    }

    public void setListState(int listState) {
        this.listState = listState;
    }

    public boolean isNetworkConnected() {
        return networkConnected;
    }

    public void setNetworkConnected(boolean networkConnected) {
        this.networkConnected = networkConnected;
    }

    public boolean isInCall() {
        return inCall;
    }

    public void setInCall(boolean inCall) {
        this.inCall = inCall;
    }

    public void resetState() {
        // -1 marks no list yet; frequency starts at the lower bound accepted by
        // setFrequency.
        listState = -1;
        changeCount = 0;
        frequency = 8750;
        statFrequency = 0;
        volume = 0;
        presetNumber = 0;
        streamHandle = 0;
        audioEnabled = true;
        networkConnected = false;
        downloading = false;
        // Creates fresh objects rather than null, so getStationList and getChannelInfo return
        // usable objects right after a reset.
        stationList = new StationList();
        statStart = 0;
        channelInfo = new BASS.BASS_CHANNELINFO();
        // Sets the title to empty, not null, so getStreamTitle callers get a string before any
        // title arrives.
        streamTitle = "";
        inCall = false;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("TunedApplication", "onCreate");
        // Resets before anything reads the fields; without it the Java defaults would give
        // frequency 0, a null station list and audio disabled.
        resetState();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
