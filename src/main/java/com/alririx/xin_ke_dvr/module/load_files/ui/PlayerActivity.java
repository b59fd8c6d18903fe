package com.alririx.xin_ke_dvr.module.load_files.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alririx.xin_ke_dvr.CCkit.custom.CustomAlertDialog;
import com.alririx.xin_ke_dvr.R;
import com.alririx.xin_ke_dvr.ccadk.dvr.RemoteActivity;
import com.alririx.xin_ke_dvr.common.utils.BitmapUtils;
import com.wellarel.dzplayer.view.DZVideoView;

import java.io.File;

/**
 * Plays one video, from the recorder ("phone" 0) or the phone ("phone" 1), titled with
 * "file_name". "video_play" is a full URL or path, or a bare name in the recorder's movie folder or
 * the phone's DVRvideo folder. The engine is the one the caller chose with PlayerFactory.
 * A phone video may be deleted here when the caller passed its list position "pos": the result
 * RESULT_CODE_VIDEO_DELETE with "pos" tells the caller to drop that row.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener {

    private DZVideoView videoView;
    private String videoPath;
    private int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_activity_player);

        Intent intent = getIntent();
        int phone = intent.getIntExtra("phone", 0);
        // -1 means no list position was given, which hides the delete button.
        pos = intent.getIntExtra("pos", -1);
        // Must be present: contains() is called on it straight away.
        videoPath = intent.getStringExtra("video_play");
        if (!videoPath.contains("/")) {
            videoPath = phone == 1 ? BitmapUtils.getSDPath() + "/DVRvideo/" + videoPath
                    : "http://192.168.1.254/CARDV/MOVIE/" + videoPath;
        }
        String title = intent.getStringExtra("file_name");
        if (title == null) {
            // Last path segment, e.g. "a.MOV" from either form above.
            title = videoPath.substring(videoPath.lastIndexOf('/') + 1);
        }

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(title);
        ImageButton left_btn = (ImageButton) findViewById(R.id.left_btn);
        left_btn.setOnClickListener(this);
        TextView tv_delete = (TextView) findViewById(R.id.tv_delete);
        // Only a phone file can be deleted with File, and only a known position lets the caller
        // drop its row.
        tv_delete.setVisibility(phone == 1 && pos >= 0 ? View.VISIBLE : View.GONE);
        tv_delete.setOnClickListener(this);

        videoView = (DZVideoView) findViewById(R.id.video_view);
        videoView.setUp(videoPath, false, title);
        videoView.startPlayLogic();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_btn) {
            finish();
        } else if (v.getId() == R.id.tv_delete) {
            CustomAlertDialog dialog = new CustomAlertDialog(this, null, getString(R.string.del_video_confirm),
                    getString(R.string.cancel), getString(R.string.ok));
            dialog.setOnDialogButtonClickListener(new CustomAlertDialog.OnDialogButtonClickLister() {
                @Override
                public void leftClick(DialogInterface dialog) {
                }

                @Override
                public void rightClick(DialogInterface dialog) {
                    // Stops the player before its file is removed.
                    videoView.release();
                    new File(videoPath).delete();
                    // The caller reads "pos" from this result to remove the matching row.
                    setResult(RemoteActivity.RESULT_CODE_VIDEO_DELETE, new Intent().putExtra("pos", pos));
                    finish();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.onVideoResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.release();
    }
}
