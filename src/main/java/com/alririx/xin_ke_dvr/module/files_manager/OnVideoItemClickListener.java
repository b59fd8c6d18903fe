/*
 * Receives the adapter position of a tapped video row or its lock icon.
 */
package com.alririx.xin_ke_dvr.module.files_manager;

public interface OnVideoItemClickListener {
    void onItemClick(int position);
    void onLockClick(int position);
}
