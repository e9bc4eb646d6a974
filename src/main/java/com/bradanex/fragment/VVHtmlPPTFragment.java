/*
 * Shows an HTML slide page in a WebView whose URL comes from the system property vvroom.htmlppt,
 * falling back to a built-in default. onViewCreated finds the WebView, sets its clients and
 * settings, binds the page bar and only then loads the URL, so the load runs with JavaScript and
 * the clients in place. The WebViewClient passes .mp4 links and telephone and message links to
 * other apps through ACTION_VIEW, cancels loads whose certificate fails, and logs load errors. The
 * previous and next buttons only show the not_imple_now toast.
 */
package com.bradanex.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanex.vvroom.R;

import org.webrtc.Logging;

public class VVHtmlPPTFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = VVHtmlPPTFragment.class.getSimpleName();

    private LinearLayout mLlWhiteBoardPage;
    private LinearLayout mLlWhiteBoardPre;
    private ImageView mIvWhiteBoardPre;
    private TextView mTvWhiteBoardPage;
    private LinearLayout mLlWhiteBoardNext;
    private ImageView mIvWhiteBoardNext;

    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_htmlppt_fragment, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.webview);
        configWebView();
        bindViews(view);
        // A set vvroom.htmlppt property overrides the default address.
        webView.loadUrl(System.getProperty("vvroom.htmlppt", "https://203.0.113.10:3000/resources/ppt/ppt_16830178/ppt.html"));
    }

    private void configWebView() {

        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = webView.getSettings();
        // Zoom is off in every form: no pinch support, no built-in controls and no on-screen
        // controls.
        webSettings.setSupportZoom(false);;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page media start without a tap; the check is needed because this setter only
            // exists from API 17.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            // Both file-URL access setters exist only from API 16, hence the JELLY_BEAN checks.
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
        }
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // DOM storage and the database API are enabled for the slide page's scripts.
        webSettings.setDomStorageEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    /**
     * All three overrides are empty, so progress, title and touch icon events do nothing.
     */
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {

        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {

        }
    }

    public class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        /**
         * Only this String overload is overridden; the default WebResourceRequest overload
         * forwards to it on newer API levels.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.endsWith(".mp4")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri video = Uri.parse(url);
                intent.setDataAndType(video, "video/*");
                // FLAG_ACTIVITY_NEW_TASK lets the activity start even if the view's context is not
                // an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app on this device takes the link
                }
                // Returns true even when no app took the link, so the WebView never tries to load
                // it itself.
                return true;
            }
            // tel:, sms:, smsto:, mms: and mmsto: links go to whatever app handles that scheme.
            if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app on this device takes the link
                }
                return true;
            }
            // Other URLs get the default handling, which lets the WebView load them.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // reject pages whose certificate fails validation
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Errors on the page and its resources are only logged; the page stays as the WebView
            // left it.
            Logging.d(TAG, "webview error, " + error.toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // API 23 added the request-based form above; this older form is the one earlier
            // versions call, and it also only logs.
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logging.d(TAG, "webview onReceivedError, " + description);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // HTTP error statuses are logged through the response object's toString.
            Logging.d(TAG, "webview onReceivedHttpError, " + errorResponse.toString());
        }
    }

    private void bindViews(View view) {
        mLlWhiteBoardPage = view.findViewById(R.id.ll_white_board_page);
        mLlWhiteBoardPre = view.findViewById(R.id.ll_white_board_pre);
        mLlWhiteBoardPre.setOnClickListener(this);
        mIvWhiteBoardPre = view.findViewById(R.id.iv_white_board_pre);
        mTvWhiteBoardPage = view.findViewById(R.id.tv_white_board_page);
        mLlWhiteBoardNext = view.findViewById(R.id.ll_white_board_next);
        mLlWhiteBoardNext.setOnClickListener(this);
        mIvWhiteBoardNext = view.findViewById(R.id.iv_white_board_next);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_white_board_pre) {
            Toast.makeText(this.getContext(), R.string.not_imple_now, Toast.LENGTH_LONG).show();
        } else if (view.getId() == R.id.ll_white_board_next) {
            Toast.makeText(this.getContext(), R.string.not_imple_now, Toast.LENGTH_LONG).show();
        }
    }
}
