/*
 * Lists the remote device's videos in a vertical list, and lets the user select, lock or unlock,
 * or play them. A tap outside edit mode goes to `goToPlayback`, which starts `PlayerActivity` for
 * a result. `onActivityResult` then writes the returned path and lock state back into the same
 * `MediaFile`. Lock taps confirm with a dialog, send a remote file-control request, and change the
 * local `lock` and `attr` only when the parsed reply has status "0". The flags `hasSelectedItem`
 * and `hasGoneToPlayback` are shared between the tap handler, the response listener and the player
 * result, so that one tap leads to at most one player launch. Scrolling to the end raises the
 * activity's `isVideoLoadingMore` flag.
 */
package com.alririx.xin_ke_dvr.ccadk.dvr;

import android.app.Activity;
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
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alririx.xin_ke_dvr.CCkit.callback.RequestResponseListener;
import com.alririx.xin_ke_dvr.CCkit.cckit.CCKitUnit;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.CCkit.custom.CustomProgressDialog;
import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.CCkit.model.ParseResult;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.alririx.xin_ke_dvr.CCkit.util.XmlPullParseUtil;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.ccadk.util.SendRequest;
import com.alririx.xin_ke_dvr.module.files_manager.OnVideoItemClickListener;
import com.alririx.xin_ke_dvr.module.files_manager.RemoteVideoAdapter;
import com.alririx.xin_ke_dvr.module.load_files.ui.PlayerActivity;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class RemoteVideoFragment extends Fragment {
    private SwipeMenuRecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    private RemoteVideoAdapter mMenuAdapter;
    private ArrayList<MediaFile> videoList = null;
    private CustomProgressDialog progressDialog;
    private RelativeLayout layout_none;

    private int lastVisibleItem = 0;

    /**
     * True from the moment the player is launched until `onActivityResult` runs, so that further
     * taps cannot start a second player on top of the first.
     */
    private boolean hasGoneToPlayback = false;

    public RemoteVideoFragment() {

    }

    public RemoteVideoFragment(ArrayList<MediaFile> list) {
        this.videoList = list;
    }

    /**
     * Blocks repeated taps from starting playback while one is already in progress;
     * `goToPlayback`, the dialog buttons and `onFailed` clear it again.
     */
    private boolean hasSelectedItem = false;

    /**
     * Row taps and lock-icon taps both use `position` as an index into `videoList`, so it must
     * match the adapter's current order.
     */
    private OnVideoItemClickListener mOnItemClickListener = new OnVideoItemClickListener() {
        @Override
        public void onItemClick(int position) {
            CCLog.i("mOnItemClickListener onItemClick position:" + position);
            RemoteActivity activity = (RemoteActivity) getActivity();

            MediaFile file = videoList.get(position);
            if (activity.isEdit) {
                //选择
                file.select = !file.select;
                refreshView(position);
                activity.checkSelectedStatus();
            } else{
                // A second tap that arrives before `goToPlayback` has cleared the flag is ignored.
                if (!hasSelectedItem) {
                    hasSelectedItem = true;
                    goToPlayback(file, position);
                }
            }
        }

        // In edit mode, a tap on the lock icon selects the row just as a row tap would; only
        // outside edit mode does it lock or unlock.
        @Override
        public void onLockClick(int position) {
            CCLog.i("mOnItemClickListener onLockClick position:" + position);

            RemoteActivity activity = (RemoteActivity) getActivity();
            MediaFile file = videoList.get(position);
            if (activity.isEdit) {
                //选择
                file.select = !file.select;
                refreshView(position);
                activity.checkSelectedStatus();
            } else{
                // Skips showing a dialog when the activity is finishing, since the dialog is tied
                // to that activity.
                if (activity.isFinishing())
                    return;
                //判断是否已经锁定，进行锁定、解锁操作
                if (file.lock) {
                    // The unlock path is chosen because the file is locked now; the confirm button
                    // sends the request, and the cancel button does nothing.
                    CustomAlertDialog dialog = new CustomAlertDialog(activity, null, getString(R.string.unlock_confirm), getString(R.string.cancel), getString(R.string.ok));
                    dialog.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
                        @Override
                        public void leftClick(DialogInterface dialog) {
                        }

                        @Override
                        public void rightClick(DialogInterface dialog) {
                            // The lock and unlock branches send the same request; the direction
                            // that gets applied locally comes only from the value `file.lock` had
                            // when the icon was tapped.
                            SendRequest.remoteFileControl(8011, file.fPath, 8011, new OnResponseListener<String>() {
                                @Override
                                public void onStart(int what) {

                                }

                                @Override
                                public void onSucceed(int what, Response<String> response) {
                                    int responseCode = response.getHeaders().getResponseCode();
                                    String result = response.get();
                                    CCLog.i("onSucceed what:" + what + ", responseCode:" + responseCode
                                            + ", headResult:" + String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getNetworkMillis())
                                            + ", result:\n" + result);
                                    // A refusal (non-zero Status) changes nothing and is reported
                                    // as a failure.
                                    ParseResult parsed = XmlPullParseUtil.parse(result);
                                    if (parsed == null || !"0".equals(parsed.status)) {
                                        onFailed(what, response);
                                        return;
                                    }

                                    // The local state changes only after the device accepts the
                                    // request. `attr` is kept in step with `lock`: "0" for
                                    // unlocked and "1" for locked.
                                    file.lock = false;
                                    file.attr = "0";
                                    CCLog.i("onSucceed fPath:" + file.fPath);
                                    refreshView(position);

                                    if (!activity.isFinishing())
                                        Toast.makeText(activity, getString(R.string.unlock_suc), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailed(int what, Response response) {
                                    if (!activity.isFinishing())
                                        Toast.makeText(activity, getString(R.string.unlock_fail), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFinish(int what) {

                                }
                            });
                        }
                    });
                    dialog.show();
                } else {
                    // The lock path is chosen because the file is unlocked now; the confirm button
                    // sends the request, and the cancel button leaves the file unchanged.
                    CustomAlertDialog dialog = new CustomAlertDialog(activity, null, getString(R.string.lock_confirm), getString(R.string.cancel), getString(R.string.ok));
                    dialog.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
                        @Override
                        public void leftClick(DialogInterface dialog) {
                        }

                        @Override
                        public void rightClick(DialogInterface dialog) {
                            SendRequest.remoteFileControl(8011, file.fPath, 8011, new OnResponseListener<String>() {
                                @Override
                                public void onStart(int what) {

                                }

                                @Override
                                public void onSucceed(int what, Response<String> response) {
                                    int responseCode = response.getHeaders().getResponseCode();
                                    String result = response.get();
                                    CCLog.i("onSucceed what:" + what + ", responseCode:" + responseCode
                                            + ", headResult:" + String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getNetworkMillis())
                                            + ", result:\n" + result);
                                    // Applies the same rule as the unlock reply: a missing parse
                                    // result or a status other than "0" goes to `onFailed`, and no
                                    // local change is made.
                                    ParseResult parsed = XmlPullParseUtil.parse(result);
                                    if (parsed == null || !"0".equals(parsed.status)) {
                                        onFailed(what, response);
                                        return;
                                    }

                                    // A successful lock sets `lock` true and `attr` to "1", then
                                    // redraws only this row.
                                    file.lock = true;
                                    file.attr = "1";
                                    CCLog.i("onSucceed fPath:" + file.fPath);
                                    refreshView(position);

                                    if (!activity.isFinishing())
                                        Toast.makeText(activity, getString(R.string.lock_suc), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailed(int what, Response response) {
                                    if (!activity.isFinishing())
                                        Toast.makeText(activity, getString(R.string.lock_fail), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFinish(int what) {

                                }
                            });
                        }
                    });
                    dialog.show();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so `videoList` and the
        // playback flags survive while `onCreateView` rebuilds the views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cc_fragment_remote, container, false);
        recyclerView = (SwipeMenuRecyclerView) root.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        layout_none = (RelativeLayout) root.findViewById(R.id.layout_none);
        TextView txt = (TextView) root.findViewById(R.id.txt_none);
        txt.setText(getString(R.string.none_video));
        ImageView img = (ImageView) root.findViewById(R.id.img_none);
        img.setImageResource(R.mipmap.cc_ic_video_none);
        // A vertical, non-reversed list; `lastVisibleItem` therefore counts from the top.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        mMenuAdapter = new RemoteVideoAdapter(this, videoList);
        mMenuAdapter.setOnItemClickListener(mOnItemClickListener);
        recyclerView.setAdapter(mMenuAdapter);
        recyclerView.addOnScrollListener(mOnScrollListener);

        return root;
    }
    /**
     * The player is started from this fragment, so its result arrives here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CCLog.i("RemoteVideoFragment onActivityResult");
        // Cleared for every result, including a cancel, so the user can start playback again after
        // returning from the player.
        hasGoneToPlayback = false;
        if (Activity.RESULT_OK == resultCode) {//判断是否，从播放页面返回
            // Every `RESULT_OK` result is handled this way, whatever the request code. `pos`
            // defaults to 0 when the extra is missing.
            int pos = data.getIntExtra("pos", 0);
            String fPath =  data.getStringExtra("fPath");
            String path = data.getStringExtra("path");
            CCLog.i("RemoteVideoFragment onActivityResult pos:" + pos);

            MediaFile file = videoList.get(pos);
            // The lock state is inferred from the returned `fPath`. A path containing "RO" becomes
            // locked with `attr` "1"; a null path, or one without "RO", becomes unlocked with
            // `attr` "0".
            file.lock = fPath != null && fPath.contains("RO");
            file.attr = file.lock ? "1" : "0";
            file.fPath = fPath;
            file.path = path;
            refreshView(pos);
        }
    }
    /**
     * Works the same way as the photo list, but uses the activity's separate `isVideoLoadingMore`
     * flag, which this fragment only ever sets.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            CCLog.i("===Video onScrollStateChanged newState:" + newState);
            RemoteActivity activity = (RemoteActivity) getActivity();
            if (!activity.isVideoLoadingMore) {
                CCLog.i("===Video onScrollStateChanged lastVisibleItem:" + lastVisibleItem + ", size:" + videoList.size());
                // With 8 videos, coming to rest with item 7 as the last visible one, or with no
                // position recorded yet (-1), sets the flag.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisibleItem == -1 || lastVisibleItem == videoList.size() -1)) {
                    activity.isVideoLoadingMore = true;

                    CCLog.i("Video onScrollStateChanged load more");
                }
            } else {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem != -1) {
                    if (lastVisibleItem == videoList.size() -1) {
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            CCLog.i("===Video onScrolled lastVisibleItem:" + lastVisibleItem + ", dx:" + dx + ", dy:" + dy);
        }
    };
    /**
     * Holds the file that `onResponseListener` is working on, so that its dialog callbacks can
     * reach it. It is overwritten only when `what` is a valid index; otherwise the earlier value
     * is kept.
     */
    MediaFile file = null;
    /**
     * Uses the request's `what` as the row index. A reply containing "1440" leads to a download
     * prompt, or to a notice if the video is already saved; any other reply with a resolved file
     * goes straight to playback.
     */
    private RequestResponseListener<String> onResponseListener = new RequestResponseListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            String result = response.get();
            CCLog.i("Remote onSucceed what:" + what + ", responseCode:" + responseCode
                    + ", headResult:" + String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getNetworkMillis())
                    + ", result:\n" + result);

            if (what < videoList.size())
                file = videoList.get(what);
            // Checks the downloaded copy under `CCKitUnit.VIDEO_DIR`, matched by `name`, to decide
            // between offering a download and telling the user that a copy already exists.
            if (result!=null && result.contains("1440") && file!=null) {
                File vFile = new File(CCKitUnit.VIDEO_DIR, file.name);
                // Both buttons clear `hasSelectedItem` so that taps work again; only the confirm
                // button asks the activity to download.
                if (!vFile.exists()) {
                    CustomAlertDialog dialog = new CustomAlertDialog(getActivity(), null, getString(R.string.video_too_big_not_support_1440p), getActivity().getString(R.string.cancel), getActivity().getString(R.string.ok));
                    dialog.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
                        @Override
                        public void leftClick(DialogInterface dialog) {
                            hasSelectedItem = false;
                        }

                        @Override
                        public void rightClick(DialogInterface dialog) {
                            hasSelectedItem = false;
                            ((RemoteActivity) getActivity()).downloadFile(file);
                        }
                    });
                    dialog.show();
                } else {
                    CustomAlertDialog dialog = new CustomAlertDialog(getActivity(), getString(R.string.video_already_download_1440p));
                    dialog.show();
                    hasSelectedItem = false;
                }
            } else if (file != null){
                // `what` is passed on as the list position, so the player's result will update
                // this same row.
                goToPlayback(file, what);
            }

        }

        // Clearing the flag on failure is what lets a later tap try again.
        @Override
        public void onFailed(int what, Response<String> response) {
            hasSelectedItem = false;
        }

        // Dismisses a progress dialog only when it exists, is showing, and the activity is not
        // finishing.
        @Override
        public void onFinish(int what) {
            if (!getActivity().isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    public void refreshView() {
        if (mMenuAdapter != null)
            mMenuAdapter.notifyDataSetChanged();
    }

    /**
     * `layout_none` is assigned only in `onCreateView`, so this requires the view to exist; an
     * empty `videoList` shows the placeholder, and any other size hides it.
     */
    public void refreshViewWithSize() {
        if (mMenuAdapter != null)
            mMenuAdapter.notifyDataSetChanged();

        if (videoList.size() == 0) {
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
     * The entry must already have been removed from `videoList` before this is called, since the
     * adapter reads the list while it animates the removal.
     */
    public void refreshViewWithDelete(int position) {
        if (mMenuAdapter != null)
            mMenuAdapter.notifyItemRemoved(position);
    }

    private void goToPlayback(MediaFile file, int position) {
        // Clears the tap guard at once, so `hasGoneToPlayback` alone prevents a double launch from
        // this point on.
        hasSelectedItem = false;
        // A launch is skipped while an earlier player has not yet returned a result.
        if (!hasGoneToPlayback) {
            hasGoneToPlayback = true;
            String playPath = file.path;
            // Swaps HI.MOV for LO.MOV, for example "A_HI.MOV" becomes "A_LO.MOV".
            if (playPath.contains("HI.MOV")) {
                playPath = playPath.replace("HI.MOV", "LO.MOV");
            }

            // The bundle carries the possibly swapped `playPath`, along with the original `fPath`,
            // the lock state and the row position, which the player hands back through
            // `onActivityResult`.
            Bundle bundle = new Bundle();
            bundle.putString("fPath", file.fPath);
            bundle.putString("path", playPath);
            bundle.putString("videoTime", file.date + "  " + file.time);
            bundle.putString("size", file.sizeFormat);
            bundle.putBoolean("lock", file.lock);
            bundle.putInt("pos", position);
            bundle.putInt("mode", 0);

            // Selects the Ijk player backend for GSYVideoPlayer before the player screen is
            // created.
            PlayerFactory.setPlayManager(IjkPlayerManager.class);

            Intent intent = new Intent(getActivity(), PlayerActivity.class);
            RemoteActivity remActivity = (RemoteActivity) getActivity();
            intent.putExtra("file_name", file.name);
            // This extra keeps the unswapped `file.path`, while the bundle's `path` holds
            // `playPath`; both reach the player.
            intent.putExtra("video_play", file.path);
            intent.putExtra("phone", 0);
            intent.putExtras(bundle);
            startActivityForResult(intent, RemoteActivity.REQUEST_CODE_PLAYBACK);    //启动播放器页面，设置返回码
            // Called right after the launch, so the player screen slides in from the right while
            // the list slides out to the left.
            remActivity.overridePendingTransition(R.anim.cc_trans_in_right, R.anim.cc_trans_out_left);
        }
    }
}
