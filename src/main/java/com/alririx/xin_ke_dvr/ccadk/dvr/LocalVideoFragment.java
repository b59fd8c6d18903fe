/*
 * Shows locally stored videos in a two-column grid in which entries with flag 5 are full-width
 * header rows, backed by a list shared with LocalFileAdapter. A tap toggles selection while the
 * host LocalActivity is in edit mode. Otherwise it picks a player backend from the file extension
 * and starts PlayerActivity with the file details and grid position. When that screen reports a
 * deletion, the entry at the returned position is removed, along with any header that has no
 * videos left under it. Each removal is followed by a notify call so the adapter stays in step
 * with the list.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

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
import com.alririx.xin_ke_dvr.module.load_files.ui.PlayerActivity;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;

public class LocalVideoFragment extends Fragment {

    private RelativeLayout layout_none;
    private SwipeMenuRecyclerView recyclerView;
    private LocalFileAdapter mAdapter;
    private final int REQUEST_CODE_PLAY = 0;
    /**
     * Serves as both the grid width and the span of header rows, so a header fills the whole row.
     */
    private final int DEFAULT_SPANCOUNT = 2;
    /**
     * Backing list shared with the adapter; it stays null when the no-argument constructor is
     * used.
     */
    private ArrayList<MediaFile> videoList = null;

    private OnItemClickListener mOnItemClickListener=new OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            LocalActivity activity=
                    (LocalActivity)getActivity();
            if(activity.isEdit){
                MediaFile mediaFile=videoList.get(position);
                mediaFile.select=!mediaFile.select;
                refreshView(position);

                activity.checkSelectedStatus();
            }else{
                MediaFile mediaFile=videoList.get(position);
                // Names are lowercased before the suffix test, so clip.MP4 or CLIP.TS select the
                // Exo2 manager; any other name falls back to the system player. The choice is made
                // through a static call on PlayerFactory on every tap, before PlayerActivity
                // starts.
                if (mediaFile.name.toLowerCase().endsWith("mp4") || mediaFile.name.toLowerCase().endsWith("ts")) {
                    PlayerFactory.setPlayManager(Exo2PlayerManager.class);
                } else {
                    PlayerFactory.setPlayManager(SystemPlayerManager.class);
                }
                CCLog.e("file resolution = " + mediaFile.resolution + "--file size = " + mediaFile.sizeFormat);

                Bundle bundle =new Bundle();
                bundle.putString("path", mediaFile.path);
                bundle.putString("name", mediaFile.name);
                bundle.putString("resolution", mediaFile.resolution);
                bundle.putString("size", mediaFile.sizeFormat);
                bundle.putString("videoTime", mediaFile.date + "  " + mediaFile.time);
                // pos is the grid index, header rows included; the result handler reads a pos
                // extra from the returned data to find the entry to remove.
                bundle.putInt("mode", 1);
                bundle.putInt("pos", position);
                CCLog.i("Local Video path:"+mediaFile.path);
                CCLog.i("Local Video=====:"+mediaFile.toString());

                Intent intent =new Intent(getActivity(), PlayerActivity.class);
                intent.putExtras(bundle);
                intent.putExtra("file_name",mediaFile.name);
                // The player gets the path with a fixed prefix stripped; a path without that
                // prefix passes through unchanged.
                intent.putExtra("video_play",mediaFile.path.replace("http://192.168.1.254/CARDV/MOVIE/",""));
                intent.putExtra("phone",1);
                startActivityForResult(intent, REQUEST_CODE_PLAY);

            }
        }

    };

    public LocalVideoFragment(){

    }

    public LocalVideoFragment(ArrayList<MediaFile> mVideoList){
        videoList=mVideoList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.cc_fragment_local, container, false);
        recyclerView=(SwipeMenuRecyclerView)rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        layout_none=(RelativeLayout)rootView.findViewById(R.id.layout_none);
        TextView txt_none=(TextView)rootView.findViewById(R.id.txt_none);
        txt_none.setText(getString(R.string.none_video));
        ImageView img_none=(ImageView)rootView.findViewById(R.id.img_none);
        img_none.setImageResource(R.mipmap.cc_ic_video_none);

        GridLayoutManager gridlayoutManager=new GridLayoutManager(getActivity(), DEFAULT_SPANCOUNT);
        gridlayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                MediaFile mediaFile=videoList.get(position);
                // flag 5 marks a full-width row
                if(mediaFile.flag==5){
                    return DEFAULT_SPANCOUNT;
                }else{
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(gridlayoutManager);
        mAdapter=new LocalFileAdapter(LocalVideoFragment.this, videoList);
        mAdapter.setOnItemClickListener(mOnItemClickListener);
        recyclerView.setAdapter(mAdapter);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a deletion result for this request changes the list; any other result just falls
        // through to the log below.
        if(requestCode==REQUEST_CODE_PLAY && resultCode==RemoteActivity.RESULT_CODE_VIDEO_DELETE){
            CCLog.i("there is one video file have been deleted, now refresh view!");
            // pos defaults to 0 when the extra is missing.
            int pos=data.getIntExtra("pos", 0);
            videoList.remove(pos);
            refreshViewWithDelete(pos);
            // If the removed video was last, index pos-1 is now the last entry, and a header there
            // has no videos left. Example: [H, A, H, B] with B deleted at pos 3 leaves [H, A, H],
            // size 3, so the header at 2 is removed.
            if((pos-1)==videoList.size()-1){
                if(videoList.get(pos-1).flag==5){
                    videoList.remove(pos-1);
                    refreshViewWithDelete(pos-1);
                    return;
                }
            }
            // After removal pos holds the next entry; headers at pos-1 and pos mean the earlier
            // group is empty.
            if(videoList.get(pos-1).flag==5 && videoList.get(pos).flag==5){
                videoList.remove(pos-1);
                refreshViewWithDelete(pos-1);
            }

        }
        // Logged for every result, including ones that changed nothing.
        CCLog.i("LocalVideoFragment onActivityResult requestcode == " + requestCode + "--resultcode ==" + resultCode);
    }

    /**
     * Full rebind plus placeholder update, for changes that touch more than one item.
     */
    public void refreshView(){
        if(mAdapter!=null){
            mAdapter.notifyDataSetChanged();
        }
        if(videoList.size()==0){
            layout_none.setVisibility(View.VISIBLE);
        }else{
            layout_none.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws one cell after a selection toggle; the count is unchanged, so the placeholder is not
     * touched.
     */
    public void refreshView(int position){
        if(mAdapter!=null){
            mAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Call only after the entry is already gone from videoList, so the adapter's count agrees with
     * the removal notice.
     */
    public void refreshViewWithDelete(int position){
        if(mAdapter!=null){
            mAdapter.notifyItemRemoved(position);
        }
        if(videoList.size()==0){
            layout_none.setVisibility(View.VISIBLE);
        }else{
            layout_none.setVisibility(View.GONE);
        }
    }

}
