/*
 * Shows the same tiles as ConventionAdapter, but sends a tapped tile's adapter position to the
 * listener's othersButtonOnClick instead of the parent's click handling.
 */
package com.lanvirio.tpmapp.adapter;

import android.content.Context;

import com.lanvirio.tpmapp.MainClickListener;

import java.util.List;

public class OthersAdapter extends ConventionAdapter {
    public OthersAdapter(Context context, List<String> names, MainClickListener mainClickListener) {
        super(context, names, mainClickListener);
    }

    @Override
    void onTileClick(int adapterPosition) {
        mainClickListener.othersButtonOnClick(adapterPosition);
    }
}
