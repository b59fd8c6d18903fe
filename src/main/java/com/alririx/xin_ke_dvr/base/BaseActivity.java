/*
 * A template for activities. onCreate inflates the layout id that a subclass returns from
 * setViewId and makes the status bar translucent. It then calls findView, init, initEvents and
 * loadData in that fixed order, so each hook can use whatever the earlier hooks set up.
 */
package com.alririx.xin_ke_dvr.base;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has to run before setContentView and the hooks, because the hooks use an
        // activity that is already initialised.
        super.onCreate(savedInstanceState);

        //添加布局
        setContentView(setViewId());
        //沉浸式状态栏
        Window window = getWindow();
        // FLAG_TRANSLUCENT_STATUS lets the layout draw under the status bar, so subclass layouts
        // must leave room at the top themselves.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //绑定控件
        findView();
        //初始化
        init();
        //初始化事件
        initEvents();
        //加载数据
        loadData();
    }

    /**
     * 获取布局id
     */
    protected abstract int setViewId();

    /**
     * 找到控件
     */
    protected abstract void findView();

    /**
     * 初始化对象
     */
    protected abstract void init();

    /**
     * 设置监听事件
     */
    protected abstract void initEvents();

    /**
     * 加载数据
     */
    protected abstract void loadData();
}
