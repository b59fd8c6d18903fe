/*
 * Fills a swipe-menu RecyclerView with a list of photo MediaFile entries mixed with date header
 * rows, loading each photo through Universal Image Loader from its path. The entry's flag becomes
 * the view type: onCreateContentView inflates a header layout for 5 and a photo layout for every
 * other value, and onCompatCreateViewHolder wraps it and hands over the click listener.
 * onBindViewHolder passes each entry to the holder's setData. Because the listener is copied when
 * a holder is created, set it before rows are built. Taps on photo rows report their adapter
 * position.
 */
package com.alririx.xin_ke_dvr.ccadk.helper;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.ArrayList;

public class MenuAdapter extends SwipeMenuAdapter<MenuAdapter.DefaultViewHolder> {

    // Item view type of date headers, taken from MediaFile.flag
    private static final int PHOTO_DATE_TYPE = 5;

    /**
     * Created from the first parent's context, then reused for every row.
     */
    private LayoutInflater inflater = null;

    private OnItemClickListener mOnItemClickListener;

    private Fragment fragment;

    /**
     * Held by reference, not copied; a null list yields zero items.
     */
    private ArrayList<MediaFile> photoList;

    public MenuAdapter(Fragment fragment, ArrayList<MediaFile> photoList) {
        this.fragment = fragment;
        this.photoList = photoList;
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }


    @Override
    public int getItemCount() {
        return photoList == null ? 0 : photoList.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Only flag 5 has a meaning here: it selects the date header, and every other flag is
        // drawn as a photo.
        return photoList.get(position).flag;
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        return viewType == PHOTO_DATE_TYPE ? inflater.inflate(R.layout.cc_item_remote_date_photo, parent, false) :
                inflater.inflate(R.layout.cc_item_local_photo, parent, false);
    }

    @Override
    public DefaultViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        DefaultViewHolder viewHolder = new DefaultViewHolder(fragment, realContentView, viewType);
        viewHolder.mOnItemClickListener = mOnItemClickListener;
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(DefaultViewHolder holder, int position) {
        holder.setData(photoList.get(position));
    }

    static class DefaultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView txt_flag;
        private ImageView img, img_select;
        private TextView name_txt;

        private OnItemClickListener mOnItemClickListener;
        private int viewType;
        private Fragment fragment;

        /**
         * Photo rows look up the image, selection mark and name, and only they get a click
         * listener; headers look up just their label.
         */
        private DefaultViewHolder(Fragment fragment, View itemView, int viewType) {
            super(itemView);
            this.fragment = fragment;
            this.viewType = viewType;
            if (viewType == PHOTO_DATE_TYPE) {
                txt_flag = itemView.findViewById(R.id.txt_flag);
            } else {
                img = itemView.findViewById(R.id.img);
                img_select = itemView.findViewById(R.id.img_select);
                name_txt = itemView.findViewById(R.id.name_txt);
                itemView.setOnClickListener(this);
            }

        }

        public void setData(MediaFile pf) {

            // Logs every bind with the date, time, view type and adapter position.
            CCLog.i("photo setData type:" + pf.date + ", time:" + pf.time + ", type:" + this.viewType + ", pos:" + getAdapterPosition());
            if (viewType == PHOTO_DATE_TYPE) {
                if (pf.isToday) {
                    txt_flag.setText(fragment.getString(R.string.today));
                } else {
                    txt_flag.setText(pf.date);
                }

            } else {
                // A null time hides the name text, so a recycled row shows no earlier time.
                if (pf.time != null) {
                    name_txt.setVisibility(View.VISIBLE);
                    name_txt.setText(pf.time);
                } else {
                    name_txt.setVisibility(View.GONE);
                }

                // The placeholder covers loading, failure and an empty URI. Clearing the view
                // before loading stops a recycled row from showing its previous photo, and RGB_565
                // uses two bytes per pixel instead of four, at the cost of alpha. Images are
                // cached in memory and on disc and fade in over 300 ms.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.cc_placeholder_photo)
                        .showImageOnFail(R.mipmap.cc_placeholder_photo)
                        .showImageForEmptyUri(R.mipmap.cc_placeholder_photo)
                        .cacheOnDisc(true)
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(true)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(300))
                        .build();
                // A fixed query string is appended to the entry's path to form the URI that is
                // loaded.
                ImageLoader.getInstance().displayImage(pf.path + "?custom=1&cmd=4001", new ImageViewAware(img), options);
                // Set one way or the other on every bind, so a recycled row drops an earlier
                // selection mark.
                if (pf.select) {
                    img_select.setVisibility(View.VISIBLE);
                } else {
                    img_select.setVisibility(View.GONE);

                }
            }
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(getAdapterPosition());
            }

        }
    }
}
