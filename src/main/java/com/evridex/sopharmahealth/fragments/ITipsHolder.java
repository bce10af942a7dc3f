/*
 * Gives access to a shared SparseArray of tips, its readiness, and its size.
 */
package com.evridex.sopharmahealth.fragments;

import android.util.SparseArray;

import com.evridex.sopharmahealth.data.Tip;

public interface ITipsHolder {

    SparseArray<Tip> getTips();
    boolean areTipsInitialized();
    int getTipsSize();
}
