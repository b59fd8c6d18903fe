/*
 * Shows one photo at a time from a list of file names and steps back and forward through that
 * list. init sets up zooming on the gesture image view, reads the list, the start index and an
 * optional tag from the launching intent, then loads the first image. previousSheet and nextSheet
 * move the shared photo_position and load again. Every load first shows a spinner from
 * showProgress, and the loader's failure or completion callback dismisses it. The tag fixes the
 * source for every load: 1 means a remote HTTP address, and any other value means the local
 * DVRphoto folder.
 */
package com.alririx.xin_ke_dvr.module.load_files.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.base.BaseActivity;
import com.alririx.xin_ke_dvr.common.utils.BitmapUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class Phone_PhotoPlay extends BaseActivity {

    private TextView photo_title;
    private GestureImageView look_image;
    /**
     * Set once in init from the intent. photo_position indexes into it for both the title and the
     * image path.
     */
    private List<String> photo_lists;
    private int photo_position;
    private String path;
    private KProgressHUD kProgressHUD;
    /**
     * Read once from the intent extra "tag". Phone_PhotoList does not put that extra, so photos
     * opened from it get the default 0 and load from local files.
     */
    private int tag;

    @Override
    protected int setViewId() {
        return R.layout.phone_photo_play;
    }

    @Override
    protected void findView() {
        photo_title = (TextView) findViewById(R.id.photo_title);
        look_image = (GestureImageView) findViewById(R.id.look_image);
    }

    @Override
    protected void init() {
        // Zoom is capped at 2x with fit INSIDE, so the whole image shows first and can be enlarged
        // up to twice its size. Rotation is off and overscroll is zero, so panning stops at the
        // image edges.
        look_image.getController().getSettings()
                .setMaxZoom(2.0f)
                .setPanEnabled(true)
                .setZoomEnabled(true)
                .setDoubleTapEnabled(true)
                .setRotationEnabled(false)
                .setOverscrollDistance(0.0f, 0.0f)
                .setOverzoomFactor(2.0f)
                .setFillViewport(false)
                .setFitMethod(Settings.Fit.INSIDE)
                .setGravity(Gravity.CENTER);

        Intent intent = getIntent();
        // The cast is unchecked. It holds because Phone_PhotoList puts an ArrayList of String
        // under "photo_list".
        photo_lists = (List<String>) intent.getSerializableExtra("photo_list");
        photo_position = intent.getIntExtra("photo_position", 0);
        tag = intent.getIntExtra("tag", 0);
        if (tag == 1) {
            path = "http://192.168.1.254/CARDV/PHOTO/" + photo_lists.get(photo_position);
        } else {
            path = "file://" + BitmapUtils.getSDPath() + "/DVRphoto/" + photo_lists.get(photo_position);
        }
        photo_title.setText(photo_lists.get(photo_position));
        // The spinner is shown before the load starts, so a completion callback that fires at once
        // still finds it to dismiss.
        showProgress(getString(R.string.loadingNow));
        ImageLoader.getInstance().displayImage(path, look_image, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // The null check covers the case where the field holds no spinner when the
                // callback runs.
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {

    }

    private void showProgress(String loadingNow) {
        // Each call creates a new HUD that replaces the field. It is cancellable, so the user can
        // close it without waiting for the load.
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(loadingNow);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    /**
     * Takes a View argument, which matches the form Android requires for a handler named in a
     * layout's onClick attribute.
     */
    public void closePhone_PhotoPlay(View view) {
        finish();
    }

    public void previousSheet(View view) {
        // Decrement first, then clamp. At index 0 the value becomes -1 and is reset to 0; the
        // firstPiece toast shows and nothing reloads.
        photo_position--;
        if (photo_position < 0) {
            photo_position = 0;
            Toast.makeText(this, R.string.firstPiece, Toast.LENGTH_SHORT).show();
        } else {
            photo_title.setText(photo_lists.get(photo_position));
            if (tag == 1) {
                path = "http://192.168.1.254/CARDV/PHOTO/" + photo_lists.get(photo_position);
            } else {
                path = "file://" + BitmapUtils.getSDPath() + "/DVRphoto/" + photo_lists.get(photo_position);
            }
            showProgress(getString(R.string.loadingNow));
            ImageLoader.getInstance().displayImage(path, look_image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    public void nextSheet(View view) {
        photo_position++;
        // With 3 photos at index 2, incrementing gives 3, which is more than size - 1 = 2. The
        // index goes back to 2, the lastPiece toast shows and the current image stays.
        if (photo_position > photo_lists.size() - 1) {
            photo_position = photo_lists.size() - 1;
            Toast.makeText(this, R.string.lastPiece, Toast.LENGTH_SHORT).show();
        } else {
            photo_title.setText(photo_lists.get(photo_position));
            // This uses the same source choice as init, so stepping never switches between remote
            // and local files.
            if (tag == 1) {
                path = "http://192.168.1.254/CARDV/PHOTO/" + photo_lists.get(photo_position);
            } else {
                path = "file://" + BitmapUtils.getSDPath() + "/DVRphoto/" + photo_lists.get(photo_position);
            }
            showProgress(getString(R.string.loadingNow));
            ImageLoader.getInstance().displayImage(path, look_image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }
}
