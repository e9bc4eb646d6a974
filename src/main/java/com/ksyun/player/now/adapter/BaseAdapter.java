/*
 * Abstract RecyclerView adapter whose subclasses install their own layout manager and take new
 * data through upData.
 */
package com.ksyun.player.now.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Adapter基类
 */

public abstract class BaseAdapter extends RecyclerView.Adapter {

    public abstract void setOrientation(RecyclerView recyclerView);

    public abstract void upData(List<?> mData);
}
