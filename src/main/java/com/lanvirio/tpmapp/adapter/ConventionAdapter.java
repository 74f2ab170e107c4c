/*
 * Shows a list of names as RecyclerView tiles, inflating item_tile for each and writing the name
 * into its text view. Each holder installs its click listener once, when created, and that
 * listener routes through the overridable onTileClick. The names list is held, not copied.
 */
package com.lanvirio.tpmapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvirio.tpmapp.MainClickListener;
import com.lanvirio.tpmapp.R;

import java.util.List;

/**
 * One tile per name. A tap hands the tile's position to the listener; AlbumAdapter and
 * OthersAdapter differ only in the callback they call.
 */
public class ConventionAdapter extends RecyclerView.Adapter<ConventionAdapter.ViewHolder> {
    private final Context context;
    private final List<String> names;
    /**
     * Package-visible so the subclasses can call their own callbacks on it.
     */
    final MainClickListener mainClickListener;

    public ConventionAdapter(Context context, List<String> names, MainClickListener mainClickListener) {
        this.context = context;
        this.names = names;
        this.mainClickListener = mainClickListener;
    }

    /**
     * The position is passed unchanged, so it indexes the same names list.
     */
    void onTileClick(int adapterPosition) {
        mainClickListener.conventionButtonOnClick(adapterPosition);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_tile, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tile_name.setText(names.get(position));
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tile_name;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tile_name = itemView.findViewById(R.id.tile_name);
            // The position is read at click time, not bind time, so a recycled holder reports its
            // current row; it can be RecyclerView.NO_POSITION while a layout is pending.
            itemView.setOnClickListener(view -> onTileClick(getAdapterPosition()));
        }
    }
}
