/*
 * Feeds a list of MediaFile items into a swipe-menu RecyclerView using two row layouts.
 * getItemViewType returns each item's flag, and onCreateContentView inflates the date layout for
 * flag 5 and the video layout otherwise. onCompatCreateViewHolder wraps that view in a
 * DefaultViewHolder and hands it the current click listener, then onBindViewHolder passes the item
 * to setData. Video rows show lock state, a selection mark, time, name, size and a thumbnail
 * loaded through Universal Image Loader, and they report taps by adapter position. The list is
 * held by reference, so changes to it appear once the adapter is notified.
 */
package com.alririx.xin_ke_dvr.module.files_manager;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.ArrayList;

public class RemoteVideoAdapter extends SwipeMenuAdapter<RemoteVideoAdapter.DefaultViewHolder> {

    /**
     * Created lazily from the first parent's context and reused for every later row.
     */
    private LayoutInflater inflater = null;

    private ArrayList<MediaFile> videoList;
    private OnVideoItemClickListener mOnItemClickListener;

    /**
     * Used by holders only to read string resources, such as the "today" label.
     */
    private Fragment fragment;

    public RemoteVideoAdapter(Fragment fragment, ArrayList<MediaFile> videoList) {
        this.fragment = fragment;
        this.videoList = videoList;
    }

    /**
     * Set the listener which will be called when the item of {@link RecyclerView} is selected.
     *
     * @param listener Listener will be called when the item of {@link RecyclerView} is selected.
     */
    public void setOnItemClickListener(OnVideoItemClickListener listener) {
        // Holders copy the listener when they are created, so it has to be set before rows are
        // first laid out; holders made earlier keep the old value.
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        return videoList == null ? 0 : videoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's flag is the view type unchanged; only 5 gets the date layout, and every other
        // value gets the video layout.
        return videoList.get(position).flag;
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());

        // Inflated with attach set to false because the RecyclerView attaches row views itself.
        return viewType == 5 ? inflater.inflate(R.layout.cc_item_remote_date_video, parent, false) :
        inflater.inflate(R.layout.cc_item_remote_video, parent, false);
    }

    @Override
    public DefaultViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        DefaultViewHolder holder = new DefaultViewHolder(fragment, realContentView, viewType);
        // Takes the adapter's listener as it is now; see setOnItemClickListener.
        holder.mOnItemClickListener = mOnItemClickListener;
        return holder;
    }

    @Override
    public void onBindViewHolder(DefaultViewHolder holder, int position) {
        holder.setData(videoList.get(position));
    }

    /**
     * Holds one row's views; which fields are set depends on viewType, and the rest stay null.
     */
    static class DefaultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int viewType;
        private TextView txt_name, txt_size, txt_time, txt_flag;
        private ImageView img, img_lock, img_flag;
        private View top_axis;

        private Fragment fragment;

        private OnVideoItemClickListener mOnItemClickListener;

        private DefaultViewHolder(Fragment fragment, View itemView, int viewType) {
            super(itemView);

            this.fragment = fragment;
            this.viewType = viewType;

            // Date rows register no click listeners, so taps on them never reach
            // OnVideoItemClickListener.
            if(viewType == 5){
                top_axis = itemView.findViewById(R.id.top_axis);
                txt_flag = (TextView) itemView.findViewById(R.id.txt_flag);
            }else {
                img = (ImageView) itemView.findViewById(R.id.img);
                img_flag = (ImageView) itemView.findViewById(R.id.img_flag);
                img_lock = (ImageView) itemView.findViewById(R.id.img_lock);
                // The lock icon and the whole row share this holder as listener; onClick tells
                // them apart by view id.
                img_lock.setOnClickListener(this);
                txt_time = (TextView) itemView.findViewById(R.id.txt_time);
                txt_name = (TextView) itemView.findViewById(R.id.txt_name);
                txt_size = (TextView) itemView.findViewById(R.id.txt_size);
                itemView.setOnClickListener(this);
            }
        }

        public void setData(MediaFile item){

            if(viewType == 5){//Entry
                if(item.isToday){
                    txt_flag.setText(fragment.getString(R.string.today));
                }else {
                    txt_flag.setText(item.date);
                }

                // Hides the connector above the first row. Example: a date row bound at position 0
                // has no top axis, and the same holder bound at position 3 shows it; because
                // holders are recycled, both branches set visibility on every bind.
                if(getAdapterPosition() == 0){
                    top_axis.setVisibility(View.INVISIBLE);
                }else{
                    top_axis.setVisibility(View.VISIBLE);
                }
            }else{//Item
                // An attr of exactly "1" shows the locked icon; any other string shows the
                // unlocked one.
                if(item.attr.equals("1")){
                    img_lock.setImageResource(R.mipmap.cc_event_lock);
                }else{
                    img_lock.setImageResource(R.mipmap.cc_event_unlock);
                }

                if(item.select){
                    img_flag.setBackgroundResource(R.mipmap.cc_flag_selected);
                }else{
                    img_flag.setBackgroundResource(R.mipmap.cc_flag_normal);
                }

                txt_time.setText(item.time);
                txt_name.setText(item.name);
                txt_size.setText(item.sizeFormat);

                // The placeholder is shown while loading, on failure and for an empty URI.
                // resetViewBeforeLoading clears a recycled row's old thumbnail first. Images are
                // cached in memory and on disc, decoded as RGB_565, scaled exactly, and faded in
                // over 300 ms.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.cc_placeholder_video) // resource or drawable
                        .showImageOnFail(R.mipmap.cc_placeholder_video) // resource or drawable
                        .showImageForEmptyUri(R.mipmap.cc_placeholder_video) // resource or drawable
                        .cacheOnDisc(true)
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(true)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(300))
                        .build();
                // Requests the thumbnail from the item's path with a fixed query string appended,
                // displaying it into img through an ImageViewAware wrapper.
                ImageLoader.getInstance().displayImage(item.path+ "?custom=1&cmd=4001",
                        new ImageViewAware(img), options);
            }
        }

        @Override
        public void onClick(View v) {

            // A tap on the lock icon calls onLockClick, and a tap anywhere else on the row calls
            // onItemClick; with no listener set the tap is ignored.
            if (v.getId() == R.id.img_lock) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onLockClick(getAdapterPosition());
                }
            }else{
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(getAdapterPosition());
                }
            }
        }

    }

}
