/*
 * Shows the course detail HTML in a WebView, taking it from the host LiveDisplayActivity once the
 * view exists and scaling images to fit.
 */
package com.ksyun.player.now.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ksyun.player.now.R;
import com.ksyun.player.now.activity.LiveDisplayActivity;

/**
 * 课程详情fragment
 */

public class DetailsFragment extends Fragment {
    //课程详情
    private WebView tvDetailas;
    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.live_fragment_details, container, false);
        tvDetailas = (WebView) view.findViewById(R.id.tv_detailas);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //课程信息
        setDetailas(((LiveDisplayActivity) getActivity()).getContentDetail());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Needs the WebView created in onCreateView and non-null HTML. The literal, case-sensitive
     * replace turns <img src=a.png> into <img style=max-width:98%;height:auto src=a.png>, so
     * images never exceed 98% of the width. Uppercase <IMG tags are left unchanged.
     */
    public void setDetailas(String Detailas) {
        //给图片设置样式,图片自适应
        String all = Detailas.replace("<img", "<img style=max-width:98%;height:auto");
        WebSettings settings = tvDetailas.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        tvDetailas.loadDataWithBaseURL(null, all, "text/html", "UTF-8", null);
    }

}
