/*
 * Album tiles: the same tiles as ConventionAdapter, but a tap reports its position through
 * albumButtonOnClick.
 */
package com.lanvirio.tpmapp.adapter;

import android.content.Context;

import com.lanvirio.tpmapp.MainClickListener;

import java.util.List;

public class AlbumAdapter extends ConventionAdapter {
    public AlbumAdapter(Context context, List<String> names, MainClickListener mainClickListener) {
        super(context, names, mainClickListener);
    }

    @Override
    void onTileClick(int adapterPosition) {
        mainClickListener.albumButtonOnClick(adapterPosition);
    }
}
