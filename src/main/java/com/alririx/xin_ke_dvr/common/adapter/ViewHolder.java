package com.alririx.xin_ke_dvr.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One list row and its looked-up child views, kept in the row's tag so a recycled row is not
 * searched again.
 */
public class ViewHolder {

    /**
     * Child views cached by id; a missing id stores null and is searched again on each call.
     */
    private final SparseArray<View> views = new SparseArray<>();
    private final View convertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        // Inflated with the parent for its layout params but not attached, since the ListView
        // attaches rows itself.
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        convertView.setTag(this);
    }

    static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        // A non-null convertView must come from this class, because its tag is cast to ViewHolder.
        return convertView == null ? new ViewHolder(context, parent, layoutId) : (ViewHolder) convertView.getTag();
    }

    View getConvertView() {
        return convertView;
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public void setText(int viewId, String text) {
        ((TextView) getView(viewId)).setText(text);
    }

    /**
     * Loads the image at url into the ImageView in the background (Universal Image Loader, set up in
     * VLCApplication); a recycled row drops its earlier load.
     */
    public void setImageByUrl(int viewId, String url, Context context) {
        // Goes through the shared ImageLoader, so it must be set up before the first row is drawn.
        ImageLoader.getInstance().displayImage(url, (ImageView) getView(viewId));
    }
}
