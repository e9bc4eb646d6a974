/*
 * Full-screen consent popup over an Activity, with the whole view built and styled in the
 * constructor. Agreeing stores a flag in the "Logindb" preferences and dismisses the popup;
 * declining finishes the host and exits the process. The first bracketed title in the message
 * opens AgreeActivity. The host window is dimmed to half alpha at construction and restored to
 * full alpha when the popup is dismissed.
 */
package com.bradanex.vvclass.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradanex.vvclass.AgreeActivity;
import com.bradanex.vvclass.R;

public class InfoPop extends PopupWindow {
    private TextView tvCancel, tvConfrim,tvInfo;
    private View mView;
    private Context context;

    public InfoPop(Activity context) {
        super(context);
        this.context = context;
        initView(context);
    }

    /**
     * 初始化界面并设置响应事件
     */
    @SuppressLint("WrongConstant")
    private void initView(final Activity context) {
        // Inflated with a null parent, so layout params from the root of info_pop are not applied;
        // the size is set explicitly further down.
        mView = ((LayoutInflater) context.getSystemService(
                context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.info_pop, null);

        tvCancel = (TextView) mView.findViewById(R.id.info_pop_no);
        tvConfrim = (TextView) mView.findViewById(R.id.info_pop_agree);
        tvInfo= (TextView) mView.findViewById(R.id.info_info);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the host and then calling System.exit ends the whole process, not just
                // this screen.
                context.finish();
                System.exit(0);
            }
        });


        tvConfrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences dlsp = context.getSharedPreferences("Logindb", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = dlsp.edit();
                editor.putString("isFrist","1");
                // commit writes synchronously, so the flag is stored before the popup closes.
                editor.commit();
                dismiss();
            }
        });

        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append("请您审慎阅读、充分理解《用户协议和隐私政策》条款。我们将为您提供了丰富的在线互动课堂功能，包括多人音视频、电子白板、多格式文档在线浏览等。你可以阅读《隐私政策和用户协议》了解详细信息，如你同意，请点击“同意”开始接受我们的服务。");
        //设置部分文字点击事件
        int index1 = "请您审慎阅读、充分理解《用户协议和隐私政策》条款。我们将为您提供了丰富的在线互动课堂功能，包括多人音视频、电子白板、多格式文档在线浏览等。你可以阅读《隐私政策和用户协议》了解详细信息，如你同意，请点击“同意”开始接受我们的服务。".indexOf("《");
        // Both indexOf calls return first matches: index1 is the first 《 and index2 the first 》.
        // Because the span end is exclusive, the span covers the first title including 《 but not
        // 》, and the second title gets no span.
        int index2 = "请您审慎阅读、充分理解《用户协议和隐私政策》条款。我们将为您提供了丰富的在线互动课堂功能，包括多人音视频、电子白板、多格式文档在线浏览等。你可以阅读《隐私政策和用户协议》了解详细信息，如你同意，请点击“同意”开始接受我们的服务。".indexOf("》");
        ClickableSpan clickableSpan = new ClickableSpan() {
            // Leaving the paint untouched skips the link underline and link colour; the blue comes
            // from the ForegroundColorSpan instead.
            @Override
            public void updateDrawState(TextPaint ds) {
                // 不使用默认的链接样式（下划线等）
            }

            @Override
            public void onClick(View widget) {
                // Started from the Activity context, so no NEW_TASK flag is needed.
                Intent intent = new Intent(context,AgreeActivity.class);
                context.startActivity(intent);
            }
        };
        //设置部分文字颜色
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.blue));
        style.setSpan(clickableSpan, index1, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //利用ForegroundColorSpan的方式用来构造一个高亮前景
        style.setSpan(foregroundColorSpan, index1, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //去掉点击后的阴影
        tvInfo.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        //使用SpannableStringBuilder
        tvInfo.setText(style);
        //设置部分文字可点击
        tvInfo.setMovementMethod(LinkMovementMethod.getInstance());

        // 整个布局
        setContentView(mView);

        // 设置高宽等属性
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        // Not focusable, so key events such as back reach the host Activity, not the popup.
        setFocusable(false); // 不获取焦点
        setTouchable(true); // 可触摸
        setOutsideTouchable(false); // 外部不可触摸
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 透明背景

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); // 键盘顶替
        // Dimming happens here in the constructor, before the popup is shown; the dismiss listener
        // below restores it.
        backgroundAlpha(context, 0.5f); // 设置背景半透明
        setOnDismissListener(new OnDismissListener() { // 设置 pop 在退出时候更改背景色

            @Override
            public void onDismiss() {
                backgroundAlpha(context, 1.0f);
            }
        });
    }

    /**
     * Sets the alpha of the given Activity's window and adds FLAG_DIM_BEHIND; 0.5f makes the
     * window half transparent and 1.0f fully opaque.
     */
    public void backgroundAlpha(Activity context, float bgAlpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        context.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }
}
