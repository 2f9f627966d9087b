package com.group.ether.tuned.controller;

import android.app.Application;
import android.util.Log;

import com.group.ether.tuned.model.Station;
import com.group.ether.tuned.model.StationList;
import com.un4seen.bass.BASS;

/**
 * Holds tuner state shared by all activities for the life of the process; onCreate fills it
 * through resetState.
 */
public class TunedApplication extends Application {

    private int sourceIndex;
    private int frequency;
    private int volume;
    private int balance;
    private int signalStrength;
    private int changeCount;
    private int presetLevel;
    private boolean scanning;
    private boolean paused;

    private String stationName;

    private boolean audioEnabled;
    private StationList stationList;

    private long position;
    private BASS.BASS_CHANNELINFO channelInfo;
    private String lastStation;
    private boolean loading;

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
        return station == null ? "" : station.getName();
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        // A null name throws NullPointerException from trim().
        this.stationName = stationName.trim();
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setChannelInfo(BASS.BASS_CHANNELINFO channelInfo) {
        this.channelInfo = channelInfo;
    }

    /**
     * Gets the Station corresponding to the current frequency
     */
    public Station currentStation() {
        // Throws NullPointerException if setStationList was given null. currentStationName and
        // currentStationId map a null station to "" and 0.
        return getStationList().get(frequency);
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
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
     * Out-of-range values wrap to the other end and values that are not a multiple of 5 reset to
     * the lower bound. For example, 8745 becomes 10800, 10805 becomes 8750 and 9001 becomes 8750.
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
        return station == null ? 0 : station.getId();
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getPresetLevel() {
        return presetLevel;
    }

    public void setPresetLevel(int presetLevel) {
        this.presetLevel = presetLevel;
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
     * Depends only on paused; audioEnabled and loading are not considered.
     */
    public boolean isPlaying() {
        return !paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void resetState() {
        // -1 marks no selected source; frequency starts at the lower bound accepted by
        // setFrequency.
        sourceIndex = -1;
        changeCount = 0;
        frequency = 8750;
        volume = 0;
        balance = 0;
        signalStrength = 0;
        presetLevel = 0;
        audioEnabled = true;
        scanning = false;
        paused = false;
        // Starts with an empty list, so currentStation never runs against a null list after
        // onCreate.
        stationList = new StationList();
        position = 0;
        channelInfo = new BASS.BASS_CHANNELINFO();
        stationName = "";
        loading = false;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("TunedApplication", "onCreate");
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
