/*
 * Shows the agreement screen: it inflates the layout, wires the back control to close the
 * activity, and loads the agreement page bundled in the app assets into a WebView with scripts
 * enabled.
 */
package com.bradanex.vvclass;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

public class AgreeActivity extends AppCompatActivity {
    private ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree);
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        findViewById(R.id.agree_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns to the screen that started this one.
                finish();
            }
        });
        WebView webView= (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);//设置使用够执行JS脚本
        webView.loadUrl("file:///android_asset/agree.htm");//加载本地协议页面

    }

}
