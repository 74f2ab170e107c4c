/*
 * Tap callbacks for the three home grids, each given an adapter position.
 */
package com.lanvirio.tpmapp;

public interface MainClickListener {
    void conventionButtonOnClick(int adapterPosition);
    void albumButtonOnClick(int adapterPosition);
    void othersButtonOnClick(int adapterPosition);
}
