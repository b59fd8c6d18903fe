/*
 * Lists the remote device's photos in a two-column grid and lets the user either select them or
 * view them. The holder supplies the photo list to the constructor, and the same list reference is
 * handed to the adapter. In edit mode, tapping a photo toggles its selection. Otherwise the tap
 * looks for a downloaded copy: if there is none, it offers a download through `RemoteActivity`; if
 * there is one, it opens the image viewer. The scroll listener records the last visible row so
 * that, when scrolling stops at the end, the activity's `isLoadingMore` flag can be raised. The
 * refresh methods only notify the adapter, so whoever changes the list must call the matching
 * refresh afterwards.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alririx.xin_ke_dvr.CCkit.cckit.CCKitUnit;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.ccadk.helper.MenuAdapter;
import com.alririx.xin_ke_dvr.ccadk.helper.OnItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.File;
import java.util.ArrayList;

public class RemotePhotoFragment extends Fragment {
    private SwipeMenuRecyclerView recyclerView;
    private GridLayoutManager mLayoutManager;
    private MenuAdapter mMenuAdapter;
    /**
     * This is the same list object the fragment was constructed with, and it is also given to the
     * adapter in `onCreateView`, so changes made by the holder appear once a refresh method runs.
     */
    private ArrayList<MediaFile> photoList = null;
    private boolean mNeedLoadMore = false;
    private RelativeLayout layout_none;

    public static final int DEFAULT_SPANCOUNT = 3;
    /**
     * Set by `onScrolled` from the layout manager, and read only when the scroll state changes; it
     * is -1 when no item is visible.
     */
    private int lastVisibleItem = 0;

    /**
     * Handles a tap on a grid cell; `position` is used directly as an index into `photoList`, so
     * it must match the adapter's current order.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            CCLog.i("mOnItemClickListener position:" + position);

            MediaFile file = photoList.get(position);
            RemoteActivity activity = (RemoteActivity) getActivity();
            // In edit mode a tap only flips `select`, redraws that single cell and lets the
            // activity re-evaluate its selection state; no download or viewer is involved.
            if (activity.isEdit) {
                //选择
                file.select = !file.select;
                refreshView(position);
                activity.checkSelectedStatus();
            } else{
                // The viewer only shows files already saved under `CCKitUnit.PHOTO_DIR` with the
                // same `name`, so a remote photo must be downloaded before it can be opened.
                File localPhoto = new  File(CCKitUnit.PHOTO_DIR, file.name);
                if (!localPhoto.exists()) {
                    if (!activity.isFinishing()) {
                        CustomAlertDialog dialog = new CustomAlertDialog(getActivity(), null, getString(R.string.download_photo_confirm), getString(R.string.cancel), getString(R.string.ok));
                        dialog.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
                            @Override
                            public void leftClick(DialogInterface dialog) {
                            }

                            @Override
                            public void rightClick(DialogInterface dialog) {
                                ((RemoteActivity) getActivity()).downloadFile(file);
                            }
                        });
                        dialog.show();
                    }
                    // Returns here whether or not a dialog was shown, so a photo that is not yet
                    // downloaded never reaches the viewer.
                    return;
                }

                // `isLocal` false tells the viewer that this entry comes from the remote list;
                // `pos` lets it refer back to the row, and `path` points at the downloaded copy.
                Bundle bundle = new Bundle();
                bundle.putBoolean("isLocal", false);
                bundle.putInt("pos", position);
                bundle.putString("date", file.date);
                bundle.putString("time", file.time);
                bundle.putString("path", localPhoto.getAbsolutePath());
                Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
                intent.putExtras(bundle);
                // Started through the activity rather than the fragment, so the result goes to
                // `RemoteActivity`'s `onActivityResult` and not to this fragment's.
                getActivity().startActivityForResult(intent, RemoteActivity.REQUEST_CODE_DISPLAY);
            }
        }
    };

    public RemotePhotoFragment(){

    }
    public RemotePhotoFragment(ArrayList<MediaFile> list){
        this.photoList = list;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cc_fragment_remote_photo, container, false);
        recyclerView = (SwipeMenuRecyclerView) root.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        layout_none = (RelativeLayout) root.findViewById(R.id.layout_none);
        TextView txt = (TextView) root.findViewById(R.id.txt_none);
        txt.setText(getString(R.string.none_photo));
        ImageView img = (ImageView) root.findViewById(R.id.img_none);
        img.setImageResource(R.mipmap.cc_ic_image_none);

        //GridView
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        // Entries whose `flag` is 5 fill both columns of the 2-span grid and all others take one.
        // For example, the flags 1, 1, 5, 1 lay out as a pair, a full-width row, then a single
        // cell.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return photoList.get(position).flag == 5 ? 2 : 1;
            }
        });

        recyclerView.setLayoutManager(mLayoutManager);
        mMenuAdapter = new MenuAdapter(this, photoList);
        mMenuAdapter.setOnItemClickListener(mOnItemClickListener);
        recyclerView.setAdapter(mMenuAdapter);
        recyclerView.addOnScrollListener(mOnScrollListener);
        mNeedLoadMore = false;

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CCLog.i("RemotePhotoFragment onActivityResult");
    }
    /**
     * Only raises the activity's shared `isLoadingMore` flag; nothing in this fragment clears it.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            CCLog.i("===Photo onScrollStateChanged newState:" + newState);
            RemoteActivity activity = (RemoteActivity) getActivity();
            if (!activity.isLoadingMore) {
                CCLog.i("===Video onScrollStateChanged lastVisibleItem:" + lastVisibleItem + ", size:" + photoList.size());
                // With 12 photos, stopping the scroll while item 11 is the last visible one, or
                // before any scroll has produced a position (-1), sets the flag.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisibleItem == -1 || lastVisibleItem == photoList.size() -1)) {
                    activity.isLoadingMore = true;

                    CCLog.i("Video onScrollStateChanged load more");
                }
            } else {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem != -1) {//第一次为-1
                    if (lastVisibleItem == photoList.size() -1) {//是否是最后一项
                    }
                }
            }
        }

        // Keeps `lastVisibleItem` current after every scroll step, so that `onScrollStateChanged`
        // can compare it with the list size when motion ends.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            //dy > 0 向下滑动
            //dx > 0 向右滑动
            lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            CCLog.i("===Photo onScrolled lastVisibleItem:" + lastVisibleItem + ", dx:" + dx + ", dy:" + dy);
        }
    };

    public void refreshView() {
        if (mMenuAdapter != null)
            mMenuAdapter.notifyDataSetChanged();
    }

    /**
     * `layout_none` is assigned only in `onCreateView`, so this must not be called before the view
     * exists; an empty list shows the placeholder and any other size hides it.
     */
    public void refreshViewWithSize() {
        if (mMenuAdapter != null)
            mMenuAdapter.notifyDataSetChanged();

        if (photoList.size() == 0) {
            layout_none.setVisibility(View.VISIBLE);
        } else {
            layout_none.setVisibility(View.GONE);
        }
    }

    public void refreshView(int position) {
        if (mMenuAdapter != null)
            mMenuAdapter.notifyItemChanged(position);
    }

    /**
     * The item must already have been removed from `photoList` at `position` before this is
     * called, because the adapter reads the list when it animates the removal.
     */
    public void refreshViewWithDelete(int position){
        if (mMenuAdapter != null)
            mMenuAdapter.notifyItemRemoved(position);
    }
}
