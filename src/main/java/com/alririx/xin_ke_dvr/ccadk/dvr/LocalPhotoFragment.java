/*
 * Shows locally stored photos in a two-column grid in which entries with flag 5 are header rows
 * spanning the full width. The list given to the constructor is shared with LocalFileAdapter, so
 * each change made to it here is followed by a matching notify call through the refresh methods. A
 * tap toggles selection while the host LocalActivity is in edit mode, and otherwise opens
 * ImageDetailActivity. When that screen returns RESULT_OK with a deleted path, the entry is
 * removed, along with a header left with no photos under it.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.ccadk.helper.LocalFileAdapter;
import com.alririx.xin_ke_dvr.ccadk.helper.OnItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;

public class LocalPhotoFragment extends Fragment {

    /**
     * Placeholder for an empty list; refreshView() and refreshViewWithDelete() switch it after
     * each change.
     */
    private RelativeLayout layout_none;

    private SwipeMenuRecyclerView recyclerView;
    private LocalFileAdapter mAdapter;
    private final int REQUEST_CODE_DISPLAY = 0;
    /**
     * Header rows take DEFAULT_SPANCOUNT-1 spans: 3 - 1 = 2, which is the whole width of the
     * two-span grid built in onCreateView.
     */
    private final int DEFAULT_SPANCOUNT = 3;
    /**
     * Backing list shared with the adapter; it stays null when the no-argument constructor is
     * used.
     */
    private ArrayList<MediaFile> photoList = null;

    private OnItemClickListener mOnItemClickListener=new OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            MediaFile mediaFile=photoList.get(position);

            LocalActivity activity=(LocalActivity)getActivity();
            // In edit mode only the tapped cell is redrawn, then the activity recomputes its
            // selection state.
            if(activity.isEdit){
                mediaFile.select=!mediaFile.select;
                refreshView(position);

                activity.checkSelectedStatus();
            }else{
                Intent intent=new Intent(getActivity(), ImageDetailActivity.class);
                Bundle extras=new Bundle();
                extras.putBoolean("isLocal", true);
                extras.putInt("curPos", position);

                intent.putExtras(extras);
                // The result comes back in onActivityResult, which acts only on RESULT_OK and does
                // not check the request code.
                startActivityForResult(intent, REQUEST_CODE_DISPLAY);
            }
        }

    };


    public LocalPhotoFragment(){

    }

    public LocalPhotoFragment(ArrayList<MediaFile> mPhotoList){
        photoList=mPhotoList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.cc_fragment_local, container, false);
        recyclerView=(SwipeMenuRecyclerView)rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        layout_none=(RelativeLayout)rootView.findViewById(R.id.layout_none);
        TextView txt_none=(TextView)rootView.findViewById(R.id.txt_none);
        txt_none.setText(getString(R.string.none_photo));
        ImageView img_none=(ImageView)rootView.findViewById(R.id.img_none);
        img_none.setImageResource(R.mipmap.cc_ic_image_none);

        GridLayoutManager gridlayoutManager=new GridLayoutManager(getActivity(), 2);
        gridlayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                MediaFile mediaFile=photoList.get(position);
                // flag 5 marks a full-width row
                if(mediaFile.flag==5){
                    return DEFAULT_SPANCOUNT-1;
                }else{
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(gridlayoutManager);
        mAdapter=new LocalFileAdapter(LocalPhotoFragment.this, photoList);
        mAdapter.setOnItemClickListener(mOnItemClickListener);
        recyclerView.setAdapter(mAdapter);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CCLog.i("LocalPhotoFragment onActivityResult");
        // Finds the deleted entry by comparing its path with the deleteItem extra; the first match
        // is removed and the loop ends.
        if(resultCode == Activity.RESULT_OK){
            String path=data.getStringExtra("deleteItem");
            for(int i=0;i<photoList.size();i++){
                String photoPath=photoList.get(i).path;
                if(photoPath!=null && photoPath.equals(path)){
                    photoList.remove(i);
                    refreshViewWithDelete(i);

                    // After the removal, index i-1 is the last entry when the deleted photo was
                    // last, and a header there now heads nothing. Example: [H, A, H, B] minus B at
                    // i=3 gives [H, A, H], size 3, so i-1=2 is the last index and the header at 2
                    // is removed.
                    if((i-1)==photoList.size()-1){
                        if(photoList.get(i-1).flag==5){
                            photoList.remove(i-1);
                            refreshViewWithDelete(i-1);
                            return;
                        }
                    }
                    // Two adjacent headers mean the earlier group lost its only photo. Example:
                    // [H, A, H, B] minus A at i=1 gives [H, H, B]; indices 0 and 1 are both
                    // headers, so index 0 is removed.
                    if(photoList.get(i-1).flag==5 && photoList.get(i).flag==5){
                        photoList.remove(i-1);
                        refreshViewWithDelete(i-1);
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Full rebind for bulk changes, which also updates the empty placeholder.
     */
    public void refreshView(){
        if(mAdapter!=null){
            mAdapter.notifyDataSetChanged();
        }
        if(photoList.size()==0){
            layout_none.setVisibility(View.VISIBLE);
        }else{
            layout_none.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws one cell after a selection toggle; the placeholder is left alone because the item
     * count is unchanged.
     */
    public void refreshView(int position){
        if(mAdapter!=null){
            mAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Call only after the entry at position is already gone from the list, so the adapter's count
     * matches the removal notice.
     */
    public void refreshViewWithDelete(int position){
        if(mAdapter!=null){
            mAdapter.notifyItemRemoved(position);
        }
        if(photoList.size()==0){
            layout_none.setVisibility(View.VISIBLE);
        }else{
            layout_none.setVisibility(View.GONE);
        }
    }
}
