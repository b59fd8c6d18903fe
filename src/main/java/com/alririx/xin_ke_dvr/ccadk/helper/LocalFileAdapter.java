/*
 * Fills a swipe-menu RecyclerView with rows for a list of MediaFile entries, drawing each one as a
 * date header, a photo tile or a video row according to the entry's flag. For each new row,
 * SwipeMenuAdapter first calls onCreateContentView to inflate the layout, then
 * onCompatCreateViewHolder to wrap it. onBindViewHolder then hands the entry at that position to
 * the holder's setData, which fills only the views that the holder's type has. Thumbnails come
 * from bitmaps already held in each MediaFile, with a placeholder when there is none. Taps on
 * photo and video rows reach the OnItemClickListener as an adapter position.
 */
package com.alririx.xin_ke_dvr.ccadk.helper;

import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.ArrayList;

public class LocalFileAdapter extends SwipeMenuAdapter<LocalFileAdapter.DefaultViewHolder> {

    // Item view types, taken from MediaFile.flag
    private static final int VIDEO_TYPE = 0;
    private static final int PHOTO_TYPE = 1;
    private static final int PHOTO_DATE_TYPE = 5;

    /**
     * Created from the context of the first parent passed to onCreateContentView, then reused for
     * every later row.
     */
    private LayoutInflater inflater = null;

    /**
     * Copied into each holder when the holder is created, so call setOnItemClickListener before
     * rows are built: holders created earlier keep the listener they were given.
     */
    private OnItemClickListener mOnItemClickListener;

    private Fragment fragment;

    /**
     * The caller's own list, kept by reference rather than copied; a null list yields zero items.
     */
    private ArrayList<MediaFile> list;


    public LocalFileAdapter(Fragment fragment, ArrayList<MediaFile> list) {
        this.fragment = fragment;
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The flag becomes the view type unchanged: 5 is a date header, 1 is a photo, and
        // onCreateContentView gives every other value the video layout.
        return list.get(position).flag;
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        if (viewType == PHOTO_DATE_TYPE) {
            return inflater.inflate(R.layout.cc_item_remote_date_photo, parent, false);
        }
        return viewType == PHOTO_TYPE ? inflater.inflate(R.layout.cc_item_local_photo, parent, false) : inflater.inflate(R.layout.cc_item_local_video, parent, false);
    }

    @Override
    public DefaultViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        // The holder keeps the view type it was created with, and RecyclerView only rebinds a
        // holder to items of that same type, so setData can branch on it.
        DefaultViewHolder viewHolder = new DefaultViewHolder(fragment, realContentView, viewType);
        viewHolder.mOnItemClickListener = mOnItemClickListener;
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(DefaultViewHolder holder, int position) {
        holder.setData(list.get(position));
    }

    static class DefaultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView txt_flag;
        private ImageView img, img_select;
        private RelativeLayout duration_layout;
        private TextView name_txt, resolution_txt, duration_txt, size_txt;
        private int viewType;
        private Fragment fragment;

        private OnItemClickListener mOnItemClickListener;

        /**
         * Looks up only the views that this type's layout contains; date headers get no click
         * listener, so only photo and video rows report taps.
         */
        private DefaultViewHolder(Fragment fragment, View itemView, int viewType) {
            super(itemView);
            this.fragment = fragment;
            this.viewType = viewType;
            if (viewType == PHOTO_DATE_TYPE) {
                txt_flag = itemView.findViewById(R.id.txt_flag);
            } else if (viewType == VIDEO_TYPE) {
                img = itemView.findViewById(R.id.img);
                img_select = itemView.findViewById(R.id.img_select);
                duration_layout = itemView.findViewById(R.id.duration_layout);
                name_txt = itemView.findViewById(R.id.name_txt);
                resolution_txt = itemView.findViewById(R.id.resolution_txt);
                duration_txt = itemView.findViewById(R.id.duration_txt);
                size_txt = itemView.findViewById(R.id.size_txt);
                itemView.setOnClickListener(this);
            } else if (viewType == PHOTO_TYPE) {
                img = itemView.findViewById(R.id.img);
                img_select = itemView.findViewById(R.id.img_select);
                name_txt = itemView.findViewById(R.id.name_txt);
                itemView.setOnClickListener(this);
            }
        }

        public void setData(MediaFile pf) {
            if (viewType == PHOTO_DATE_TYPE) {
                // A header for today shows the localized "today" string instead of the stored
                // date.
                if (pf.isToday) {
                    txt_flag.setText(fragment.getString(R.string.today));
                } else {
                    txt_flag.setText(pf.date);
                }

            } else if (viewType == VIDEO_TYPE) {
                // With no bitmap, a recycled row goes back to the placeholder.
                if (pf.bitmap != null) {
                    img.setImageDrawable(new BitmapDrawable(fragment.getResources(), pf.bitmap));
                } else {
                    img.setImageResource(R.mipmap.cc_placeholder_video);
                }
                name_txt.setText(pf.time);
                // Resolution, size and duration are written only while duration_layout is not on
                // screen (isShown also checks the parent views). The resolution is matched by
                // substring in this order, so "2560x1440" gives "1440P" and "1920x1080" gives
                // "1080P", and a string containing none of the four numbers also shows "1080P".
                if (pf.resolution != null && !duration_layout.isShown()) {
                    String res = null;
                    if (pf.resolution.contains("1440")) {
                        res = "1440P";
                    } else if (pf.resolution.contains("1080")) {
                        res = "1080P";
                    } else if (pf.resolution.contains("720")) {
                        res = "720P";
                    } else if (pf.resolution.contains("480")) {
                        res = "480P";
                    } else {
                        res = "1080P";
                    }
                    resolution_txt.setText(res);
                }
                if (pf.sizeFormat != null && !duration_layout.isShown()) {
                    size_txt.setText(pf.sizeFormat);
                }

                // A null duration always hides the duration block; a present duration is written
                // and shown only if the block was not already showing.
                if (pf.duration != null && !duration_layout.isShown()) {
                    duration_txt.setText(pf.duration);
                    duration_layout.setVisibility(View.VISIBLE);
                } else if (pf.duration == null) {
                    duration_layout.setVisibility(View.GONE);
                }

                // The selection mark is set one way or the other on every bind, so a recycled row
                // drops an earlier mark.
                if (pf.select) {
                    img_select.setVisibility(View.VISIBLE);
                } else {
                    img_select.setVisibility(View.GONE);

                }
            } else {
                // A null time hides the name text, so a recycled row shows no earlier time.
                if (pf.time != null) {
                    name_txt.setVisibility(View.VISIBLE);
                    name_txt.setText(pf.time);
                } else {
                    name_txt.setVisibility(View.GONE);
                }

                if (pf.bitmap != null) {
                    img.setImageDrawable(new BitmapDrawable(fragment.getResources(), pf.bitmap));
                } else {
                    img.setImageResource(R.mipmap.cc_placeholder_photo);
                }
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
                // Sends the holder's current adapter position, which RecyclerView gives as
                // NO_POSITION (-1) when the row is not currently bound to an item.
                mOnItemClickListener.onItemClick(getAdapterPosition());
            }

        }
    }
}
