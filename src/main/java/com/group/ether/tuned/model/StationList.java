package com.group.ether.tuned.model;

import android.util.SparseArray;

/**
 * Stations keyed by frequency, kept in frequency order; get answers null where there is none.
 */
public class StationList extends SparseArray<Station> {
}
