/*
 * Callback the adapters use to report a tapped row's adapter position.
 */
package com.alririx.xin_ke_dvr.ccadk.helper;

public interface OnItemClickListener {

    void onItemClick(int adapterPosition);

}
