/*
 * A template for fragments. onCreateView inflates the layout from setViewId and passes its root
 * view to findView. It then runs init, initEvents and loadData in order before returning that view
 * for the fragment manager to attach.
 */
package com.alririx.xin_ke_dvr.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself, and attaching it here as well would give the view a second parent.
        View view = inflater.inflate(setViewId(), container, false);
        //绑定控件
        findView(view);
        //初始化
        init();
        //初始化事件
        initEvents();
        //初始化数据
        loadData();
        return view;
    }

    /**
     * 获取布局id
     */
    protected abstract int setViewId();

    /**
     * 找到控件
     */
    protected abstract void findView(View view);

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
