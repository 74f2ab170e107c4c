/*
 * Owns its own copy of the song list. addNewList clears it, copies the given songs in and redraws
 * every row, so later changes to the caller's list reach the screen only when that list is passed
 * again. Each row shows only the song's name.
 */
package com.lanvirio.tpmapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvirio.tpmapp.R;
import com.lanvirio.tpmapp.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Song rows. A tap hands the row's position, an index into the list last given to addNewList.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
    private final Context context;
    private final ItemClickListener itemClickListener;
    /**
     * Final and owned here; only addNewList changes its contents.
     */
    private final List<Song> songs = new ArrayList<>();

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public ListAdapter(Context context, ItemClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    public void addNewList(List<Song> newList) {
        songs.clear();
        songs.addAll(newList);
        // Every row is redrawn because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_song, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.song_item_name.setText(songs.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView song_item_name;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            song_item_name = itemView.findViewById(R.id.song_item_name);
            // The position is read when tapped, so after a replacement it indexes the new list.
            itemView.setOnClickListener(view -> itemClickListener.onItemClick(getAdapterPosition()));
        }
    }
}
