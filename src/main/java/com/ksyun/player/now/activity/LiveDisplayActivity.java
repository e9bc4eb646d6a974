/*
 * Plays a live stream through a shared FloatingPlayer texture view. Around the player it shows a
 * chat, details or courseware tab, and it reacts to room events (login, class begin and end, chat,
 * members joining or leaving, connection changes) by showing or hiding the cover image, starting
 * or releasing the player, and running a class timer. Two flags, autoPlay and isRoomStart, decide
 * whether a prepared stream starts at once and whether the cover stays visible. classDuration is
 * advanced by mUpdateClockTask and rendered by setTime. onCreate reads the session data and builds
 * the room client before initView and startToPlay, because both depend on those fields.
 */
package com.ksyun.player.now.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYHardwareDecodeWhiteList;
import com.ksyun.media.player.KSYMediaPlayer;
import com.ksyun.media.player.KSYTextureView;
import com.ksyun.player.now.R;
import com.ksyun.player.now.fragment.ChatFragment;
import com.ksyun.player.now.fragment.CoursewareFragment;
import com.ksyun.player.now.fragment.DetailsFragment;
import com.ksyun.player.now.model.FloatingPlayer;
import com.ksyun.player.now.model.LiveChatMsg;
import com.ksyun.player.now.model.LiveLoginedDetailBean;
import com.ksyun.player.now.model.LiveBradanex;
import com.ksyun.player.now.model.NetState;
import com.ksyun.player.now.model.RoomFile;
import com.ksyun.player.now.model.live.LiveChatMessageBean;
import com.ksyun.player.now.model.live.LiveClassbeginBean;
import com.ksyun.player.now.model.live.LiveLoginedBean;
import com.ksyun.player.now.model.live.LiveMemberJoinBean;
import com.ksyun.player.now.model.live.LiveMemberleftBean;
import com.ksyun.player.now.proxy.LiveBradanexProxy;
import com.ksyun.player.now.utils.Dialog;
import com.ksyun.player.now.utils.NetStateUtil;
import com.ksyun.player.now.utils.SwitchFragment;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.BaseActivity;
import com.bradanex.vvroom.Bradanex;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 直播间详情界面
 */
public class LiveDisplayActivity extends BaseActivity implements
        android.os.Handler.Callback,
        View.OnClickListener {

    /**
     * Same "SETTINGS" store that startToPlay reads for decoder, buffer and timeout options and
     * that receives the "isPlaying" flag.
     */
    private SharedPreferences mSettings;
    /**
     * One editor is kept and reused; each write is followed by commit(), so the flag is stored
     * synchronously before the method returns.
     */
    private SharedPreferences.Editor editor;
    private RelativeLayout content;
    private RelativeLayout video;
    private ImageView screenChange;
    private RadioButton rbCourseware;
    private RadioButton rbChat;
    private RadioButton rbDetail;
    private ChatFragment chatFragment;
    private DetailsFragment detailsFragment;
    /**
     * False means portrait with the lower panel shown; the fullscreen control flips it after
     * switching the layout.
     */
    private boolean isScreenChange;
    private LinearLayout llScreenChange;
    private LinearLayout llBelow;
    private LinearLayout llVolumn;
    private ImageView volumn;
    /**
     * Holds the mute state before the current tap; onClick reads it first and flips it last.
     */
    private boolean isMute;
    private ImageView loadingProgress;
    private CoursewareFragment coursewareFragment;
    /**
     * Created and joined in getIntentData, exposed through getBradanex, and disposed and nulled in
     * onDestroy.
     */
    private Bradanex bradanexClient;
    private Handler mHandler;
    private Context context;
    private AudioManager mAudioManager;
    /**
     * Proxy over the room socket; getIntentData sets it up and onDestroy tears it down.
     */
    private LiveBradanexProxy lSocketProxy;
    private String playingUrl;
    // 视频详情
    private String detailContent;
    // 是否自动播放
    private boolean autoPlay;
    // 直播间是否开始了
    private boolean isRoomStart;
    private ImageView coverImg;
    private String chooseDecode;
    private int prepareTimeout;
    private int readTimeout;
    private TextView tvClasstime;
    private int bufferTime;
    private int bufferSize;


    // 值为"1"时自动播放
    private final String AUTOPLAY = "1";
    /**
     * Set to true in onConnect when a showing connection dialog is dismissed.
     */
    private boolean isReload;

    private boolean useHwDecoder = false;

    // 是否转到了悬浮窗播放
    private boolean toFloatingWindow = false;

    /**
     * Elapsed class time in milliseconds. It is seeded from the server's room start duration and
     * grows by 1000 on each clock tick.
     */
    private long classDuration = 0;

    /**
     * Reference to the player singleton; classend sets it to null, which logined then reads as the
     * signal to run startToPlay again.
     */
    private FloatingPlayer floatingPlayer = null;

    /**
     * Texture view taken from the singleton and attached to the video container; videoPlayEnd and
     * classend set it to null.
     */
    private KSYTextureView playerView = null;

    /**
     * Volume for both channels, 1.0 for full and 0.0 for silent. Because startToPlay also applies
     * it, a restart keeps the mute choice.
     */
    float startVol = 1.0f;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole time the activity window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before startToPlay, which reads playingUrl and autoPlay set here.
        getIntentData();
        // Main-thread handler that uses this activity as its callback; it carries the repeating
        // clock task and is cleared in onDestroy.
        mHandler = new Handler(getMainLooper(), this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_live_display_portrait);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat onward the status bar is made translucent so the layout can draw beneath
            // it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The application context is what FloatingPlayer.init receives in startToPlay.
        context = getApplicationContext();
        mSettings = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        editor = mSettings.edit();

        // Used only by the volume-key handlers to change the music stream.
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);
        // Views must exist before startToPlay, which adds the player to the video container and
        // uses coverImg.
        initView();
        startToPlay();

    }

    /*
     * 获取Intent Data * 返回类型：void
     */
    private void getIntentData() {
        // Stream URL, detail text, auto-play setting and cover come from this singleton bean.
        LiveLoginedDetailBean tempBean = LiveLoginedDetailBean.getInstance();
        AccountManager accountManager = AccountManager.getInstance();
        playingUrl = tempBean.getPlayingUrl();
        detailContent = tempBean.getDetailContent();
        // True only when the stored value is exactly "1"; any other value, null included, leaves
        // auto-play off.
        autoPlay = AUTOPLAY.equals(tempBean.getAutoPlay());
        String room_id = accountManager.getRoomId();
        // The room type passed to the client is always "video".
        String room_type = "video";
        String user_id = accountManager.getPeerId();
        String display_name = accountManager.getCurrentUser().getDisplayName();
        String role = accountManager.getCurrentUser().getRole();
        String token = accountManager.getToken();
        String serverAddr = accountManager.getServer();
        Long serverPort = accountManager.getPort();

        // Room client built from the logged-in account's room, peer, display name, server and
        // token.
        bradanexClient = new Bradanex(getApplicationContext(),
                room_id, room_type, user_id, display_name,
                serverAddr, serverPort, token);
        // Joined so the courseware gallery hears the room's PPT pages.
        bradanexClient.joinRoom();
        // The password comes from the launching intent and is null when that extra is absent.
        String pwd = getIntent().getStringExtra("room_password");
        // The socket is obtained for this room and user and wrapped in a proxy bound to this
        // activity; the listener is attached on the next line.
        lSocketProxy = LiveBradanexProxy.getInstance(this, LiveBradanex.getInstance().getSocket(room_id, pwd, display_name, token, role));
        lSocketProxy.setSocketListener();
    }

    /*
     * 初始化控件 * 返回类型：void
     */
    private void initView() {
        volumn = (ImageView) findViewById(R.id.volumn);
        volumn = (ImageView) findViewById(R.id.volumn);
        llVolumn = (LinearLayout) findViewById(R.id.ll_volumn);
        loadingProgress = (ImageView) findViewById(R.id.iv_loading);
        rbChat = (RadioButton) findViewById(R.id.rb_chat);
        coverImg = (ImageView) findViewById(R.id.cover_img);
        rbDetail = (RadioButton) findViewById(R.id.rb_detail);
        llBelow = (LinearLayout) findViewById(R.id.ll_below);
        content = (RelativeLayout) findViewById(R.id.content);
        video = (RelativeLayout) findViewById(R.id.live_video);
        screenChange = (ImageView) findViewById(R.id.screen_change);
        llScreenChange = (LinearLayout) findViewById(R.id.ll_screen_change);
        rbCourseware = (RadioButton) findViewById(R.id.rb_courseware);
        tvClasstime = (TextView) findViewById(R.id.tv_classtime);
        // Binds the loading image; Dialog.show and Dialog.dismiss toggle it from startToPlay and
        // the player callbacks.
        Dialog.init(loadingProgress);
        rbCourseware.setOnClickListener(this);
        llScreenChange.setOnClickListener(this);
        rbDetail.setOnClickListener(this);
        llVolumn.setOnClickListener(this);
        rbChat.setOnClickListener(this);
        // The chat tab starts checked so it matches the chat fragment shown on the next lines.
        rbChat.setChecked(true);
        // Created only once; member and chat callbacks write into this same instance.
        chatFragment = new ChatFragment();
        SwitchFragment.switchFragment(this, chatFragment);
    }



    /**
     * 初始化播放器并开始加载直播流，未开始时显示封面图
     */
    private void startToPlay() {
        // The loading indicator stays up until onPrepared, a buffering event or the cover load
        // outcome dismisses it.
        Dialog.show();
        // The cover is hidden when the stream will play now; otherwise it is loaded and shown
        // until the class begins.
        if (autoPlay || isRoomStart) {
            coverImg.setVisibility(View.GONE);
        } else {
            setCoverImg(LiveLoginedDetailBean.getInstance().getCover());
        }


        // startToPlay runs again after errors, on restart and on class begin, so the singleton is
        // initialised again each time.
        floatingPlayer = FloatingPlayer.getInstance();
        floatingPlayer.init(context);

        playerView = FloatingPlayer.getInstance().getKSYTextureView();

        //播放器画面
        video.addView(playerView);
        //点击画面显示或隐藏控制栏
        playerView.setOnTouchListener(mTouchListener);

        // Listeners are attached before prepareAsync so that the prepared and error callbacks of
        // this load reach this activity.
        playerView.setOnInfoListener(mOnInfoListener);
        playerView.setOnErrorListener(mOnErrorListener);
        playerView.setOnPreparedListener(mOnPreparedListener);
        playerView.setOnCompletionListener(mOnCompletionListener);

        // The player auto-starts only for autoPlay; onPrepared also starts it when the room has
        // already begun.
        playerView.shouldAutoPlay(autoPlay);

        // Defaults when unset: decode "undefined", buffer time 2, buffer size 15, prepare timeout
        // 5, read timeout 30.
        chooseDecode = mSettings.getString("choose_decode", "undefined");
        bufferTime = mSettings.getInt("buffertime", 2);
        bufferSize = mSettings.getInt("buffersize", 15);
        prepareTimeout = mSettings.getInt("preparetimeout", 5);
        readTimeout = mSettings.getInt("readtimeout", 30);

        // Values of zero or below leave the player's own buffer settings in place.
        if (bufferTime > 0) {
            playerView.setBufferTimeMax(bufferTime);
        }
        if (bufferSize > 0){
            playerView.setBufferSize(bufferSize);
        }
        // Timeouts are applied only as a pair; for example prepare 5 with read 0 sets neither.
        if (prepareTimeout > 0 && readTimeout > 0) {
            playerView.setTimeout(prepareTimeout, readTimeout);
        }
        // Only the exact string "useharddecode" selects hardware decoding; the field is recomputed
        // on every call.
        if (chooseDecode.equals("useharddecode")) {
            useHwDecoder = true;
        } else {
            useHwDecoder = false;
        }


        // Hardware mode is set only when the whitelist status equals 12 and H264 or H265 is
        // supported; otherwise the decode mode is left as it was.
        if (useHwDecoder) {
            // 设备命中硬解白名单且支持H264或H265时才使用硬解
            if (KSYHardwareDecodeWhiteList.getInstance().getCurrentStatus() == 12
                    && (KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH264()
                    || KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH265())) {
                //打开硬解
                FloatingPlayer.getInstance().getKSYTextureView().setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_AUTO);
            }
        }

        //播放
        try {

            //视频地址在这里
            playerView.setDataSource(playingUrl);
            // Returns at once; playback begins later in onPrepared or through auto-play.
            playerView.prepareAsync();


            //音量范围为0到1.0
            playerView.setVolume(startVol, startVol);

        } catch (IOException e) {
            // After a failed data source the stack trace is printed, and the "isPlaying" flag
            // below is still written as true.
            e.printStackTrace();
        }
        // Records that playback was started; videoPlayEnd writes false.
        editor.putBoolean("isPlaying", true);

        editor.commit();
    }



    //显示视频默认图片
    public void setCoverImg(String coverUrl) {
        // Loads the cover with default_pic as placeholder and error image, caching both source and
        // result on disk.
        Glide
                .with(this)
                .load(coverUrl)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.default_pic)
                        .error(R.drawable.default_pic)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the cover view is hidden and the loading indicator closed;
                        // returning false lets Glide still apply the error drawable.
                        coverImg.setVisibility(View.GONE);
                        Dialog.dismiss();
                        return false;
                    }


                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The flags are checked again at load time because the room may have
                        // started while the image was loading.
                        if (autoPlay || isRoomStart) {
                            coverImg.setVisibility(View.GONE);
                        } else {
                            coverImg.setVisibility(View.VISIBLE);

                        }
                        Dialog.dismiss();
                        return false;
                    }
                })
                .into(coverImg);
    }

    /**
     * @category 播放器的监听事件
     */
    private IMediaPlayer.OnPreparedListener mOnPreparedListener = new IMediaPlayer.OnPreparedListener() {
        // Scales the video to fill the view with cropping. It starts playback only when autoPlay
        // or isRoomStart is set; otherwise the stream stays prepared until classbegin calls start.
        @Override
        public void onPrepared(IMediaPlayer mp) {
            //playerView开始自动播放
            playerView.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            if (autoPlay || isRoomStart) {
                playerView.start();
            }
            Dialog.dismiss();
        }
    };
    /**
     * @category 播放器的监听事件
     */
    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        // Shows the error code, stops and releases the player through videoPlayEnd, then rebuilds
        // everything with startToPlay, which re-initialises the singleton and attaches the view
        // again.
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Toast.makeText(LiveDisplayActivity.this, "播放器遇到错误，正在重新加载" + what, Toast.LENGTH_LONG).show();
            playerView.stop();
            videoPlayEnd();
            startToPlay();
            return false;
        }
    };

    /**
     * @category 播放器的监听事件
     */
    private IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener() {
        // Both buffering start and buffering end only dismiss the loading indicator, so no spinner
        // appears during rebuffering.
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    //开始缓冲
                    Dialog.dismiss();
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    //缓冲结束
                    Dialog.dismiss();
                    break;
                default:
                    break;

            }
            return false;
        }
    };

    /**
     * @category 播放器的监听事件
     */
    private IMediaPlayer.OnCompletionListener mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
        // Completion does nothing; the end of a class is handled through classend.
        @Override
        public void onCompletion(IMediaPlayer mp) {
        }
    };

    /**
     * Reopens the preferences, attaches the singleton's view to the container again, makes it
     * visible and marks it as returning from share, then sets "isPlaying" to true. It does not
     * prepare the stream again.
     */
    private void resumeToPlay() {
        mSettings = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        editor = mSettings.edit();
        video.addView(FloatingPlayer.getInstance().getKSYTextureView());
        FloatingPlayer.getInstance().getKSYTextureView().setVisibility(View.VISIBLE);
        FloatingPlayer.getInstance().getKSYTextureView().setComeBackFromShare(true);
        editor.putBoolean("isPlaying", true);
        editor.commit();
    }

    /**
     * @category 这里用来结束直播的播放
     */
    private void videoPlayEnd(){
        //播放结束
        if (playerView != null) {
            //释放播放器
            floatingPlayer.destroy();
            // Only the view reference is cleared; floatingPlayer keeps its value unless classend
            // nulls it.
            playerView = null;
        }
        // Written as false even when no player was attached.
        editor.putBoolean("isPlaying", false);
        editor.commit();
    }

    /**
     * No message types are matched, and returning true marks every message as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

        }
        return true;
    }

    /**
     * super runs first and finishes the activity; the flag is still set before onPause runs, so
     * onPause detaches the view instead of pausing it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        toFloatingWindow = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_chat://聊天
                SwitchFragment.switchFragment(this, chatFragment);
                break;
            case R.id.rb_detail://详情
                // The details fragment is created on the first tap and reused afterwards.
                detailsFragment = (detailsFragment == null ? new DetailsFragment() : detailsFragment);
                SwitchFragment.switchFragment(this, detailsFragment);
                break;

            case R.id.rb_courseware://白板
                // False keeps whatever gallery page the courseware tab last showed.
                switchCoursewareFragment(false);
                break;

            case R.id.ll_screen_change://横竖屏转换
                // Entering landscape hides the lower panel and swaps the icon; the else branch
                // restores portrait.
                if (!isScreenChange) {//isScreenChange 默认为false
                    llBelow.setVisibility(View.GONE);
                    screenChange.setImageResource(R.drawable.exitfullscreen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    llBelow.setVisibility(View.VISIBLE);
                    screenChange.setImageResource(R.drawable.fullscreen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                isScreenChange = !isScreenChange;
                break;
            case R.id.ll_volumn://静音切换
                // Example: with isMute false, the volume becomes 0.0 and the icon "mute", then
                // isMute turns true; the next tap sets 1.0 and "offmute".
                startVol = isMute ? 1.0f : 0.0f;
                int srcId = isMute ? R.drawable.offmute : R.drawable.mute;
                volumn.setImageResource(srcId);
                // The player may already be released, for example after classend, so only the
                // stored volume changes then.
                if (playerView != null) {
                    playerView.setVolume(startVol, startVol);
                }
                isMute = !isMute;
                break;
        }

    }



    /**
     * Returns the detail text read from the bean in getIntentData.
     */
    public String getContentDetail() {
        return detailContent;
    }

    /**
     * Creates the courseware fragment on first use. When asked, it clears the gallery first, then
     * shows the last gallery fragment if there is one, or else the courseware fragment itself.
     */
    public void switchCoursewareFragment(boolean isCleanGalleryFragment) {
        coursewareFragment = (coursewareFragment == null ? new CoursewareFragment() : coursewareFragment);
        if (isCleanGalleryFragment) {
            coursewareFragment.cleanGalleryFragment();
        }
        Fragment lastFragment = coursewareFragment.getlastGalleryFragment();
        SwitchFragment.switchFragment(this, lastFragment == null ? coursewareFragment : lastFragment);
    }

    /**
     * Every touch is consumed; only a finger lift toggles the overlay.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {


            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    dealTouchEvent();
                    break;

            }
            return true;
        }
    };

    /**
     * Toggles the overlay between VISIBLE and GONE; an INVISIBLE overlay is left unchanged.
     */
    private void dealTouchEvent() {
        if (content.getVisibility() == View.VISIBLE) {
            content.setVisibility(View.GONE);
        } else if (content.getVisibility() == View.GONE) {
            content.setVisibility(View.VISIBLE);
        }
    }


    /**
     * When returning from the background, the player is rebuilt only if the stream should be
     * playing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (autoPlay || isRoomStart) {
            Log.e("onRestart", "onRestart");
            startToPlay();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and unregistered in onDestroy.
        NetStateUtil.registerNetState(this, netChangeListener);
    }

    private NetStateUtil.NetChangeListener netChangeListener = new NetStateUtil.NetChangeListener() {
        @Override
        public void onNetStateChange(int state) {
            // Only loss of network is handled; it shows the loading dialog through onDisconnect
            // and a toast.
            switch (state) {
                // 网络断开
                case NetState.NETWORK_NONE:
                    onDisconnect();
                    Toast.makeText(LiveDisplayActivity.this, "没有监测到网络,请检查网络连接", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        // When leaving for the floating window, the view is detached and its touch listener
        // cleared without pausing; otherwise playback is paused.
        if (toFloatingWindow) {
            Log.e("onPause-removeView", "removeView");
            video.removeView(playerView);
            if (playerView != null){
                playerView.setOnTouchListener(null);
                playerView.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            }
        } else {
            if (playerView != null) {
                Log.e("onPause-playerView", "playerView.pause()");
                playerView.pause();
            }
        }
    }


    /**
     * Renders the time, adds one second, then reposts itself every 1000 ms. Seeded with 65000 it
     * first shows 0 h 1 min 5 s, then 66000 a second later.
     */
    private Runnable mUpdateClockTask = new Runnable() {
        @Override
        public void run() {
            setTime();
            classDuration = classDuration + 1000;
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Clears the flags and dialogs, and removes the clock task before nulling the handler so no
     * tick runs afterwards. It then releases the player and disposes the room client, socket and
     * proxy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        autoPlay = false;
        isRoomStart = false;
        Dialog.dismiss();
        Dialog.destroy();
        Dialog.getDialogInstance(this).disMiss();
        NetStateUtil.unregisterNetState(this);
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateClockTask);
            mHandler.removeCallbacksAndMessages(null);
        }
        // The player is stopped before videoPlayEnd releases the singleton.
        if (playerView != null) {
            playerView.stop();
            videoPlayEnd();
        }
        //退出直播间
        mHandler = null;
        // Balances the joinRoom made in getIntentData; after this getBradanex returns null.
        bradanexClient.dispose();
        bradanexClient = null;
        LiveBradanex.getInstance().cleanSocket();
        lSocketProxy.onDestroy();

    }

    /*
     * 获取直播间的shinevv对象 * 返回类型：Bradanex */
    public Bradanex getBradanex() {
        return bradanexClient;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the leave confirmation instead of closing. The volume keys adjust the music
        // stream with the system UI and return true so that default handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            logout();
            return true;
        }if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            // 按音量减
            lowerMusicVolume();
            Log.e("音量键下","音量键下");
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            // 按音量加
            raiseMusicVolume();
            Log.e("音量键上","音量键上");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 增大音量
    public void raiseMusicVolume() {
        // The audio manager is null-checked although onCreate sets it.
        if (mAudioManager != null) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
    }

    // 减小音量
    public void lowerMusicVolume() {
        if (mAudioManager != null) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }


    /**
     * Only the confirm button finishes the activity; cancel or a touch outside just closes the
     * dialog.
     */
    public void logout() {
        new MaterialDialog.Builder(LiveDisplayActivity.this)
                .title(R.string.tips)
                .content(R.string.tips_logouts)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .negativeColor(ContextCompat.getColor(this, R.color.colorPrimarys))
                .positiveColor(ContextCompat.getColor(this, R.color.colorPrimarys))
                .canceledOnTouchOutside(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();
    }


    public LiveBradanexProxy getLiveBradanexProxy() {
        return lSocketProxy;
    }


    @SuppressLint("DefaultLocale")
    public void setTime() {
        // A GMT calendar turns the duration into minute and second fields with no local offset.
        // Example: 3725000 ms gives hour 1, minute 2, second 5.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());

        calendar.setTimeInMillis(classDuration);

        // Hours are counted from the milliseconds, so they do not wrap at 12 or 24.
        int hour = (int) (classDuration / 3600000);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        tvClasstime.setText(getString(R.string.live_class_started, hour, minute, second));
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void logined(LiveLoginedBean json) {
        // A started room hides the cover and restarts the clock from the server's duration; a room
        // not yet started shows the cover and the no-class text.
        if (json.isRoomStart()) {
            isRoomStart = true;
            coverImg.setVisibility(View.GONE);
            long startTimes = json.getRoomStartDuration();
            // Pending ticks are removed first so that two tasks do not each add 1000 per second.
            if (mUpdateClockTask != null) {
                mHandler.removeCallbacks(mUpdateClockTask);
            }
            // The raw duration is shown only until the first clock tick overwrites it; the clock
            // counts on from the class time the server gives.
            tvClasstime.setText("" + startTimes);
            classDuration = startTimes;
            // The first tick runs through the view's queue on the UI thread; later ticks repost
            // through mHandler.
            tvClasstime.post(this.mUpdateClockTask);
        } else {
            isRoomStart = false;
            // 如果直播间没有开始
            if (!(autoPlay || isRoomStart)) {
                coverImg.setVisibility(View.VISIBLE);
                setCoverImg(LiveLoginedDetailBean.getInstance().getCover());
            }
            tvClasstime.setText(getResources().getString(R.string.noclass));

        }
        // classend()会把floatingPlayer置空
        if (floatingPlayer == null || floatingPlayer.getKSYTextureView() == null) {
            // A player released by classend is rebuilt here on the next login.
            Log.e("SYTextureView()", "SYTextureView()==null");
            startToPlay();
        }

    }

    @Override
    public void memberLeft(LiveMemberleftBean bean) {
        // A null joined name plus the left name marks the entry as a departure.
        chatFragment.upDataAdapter(null, bean.getMemberInfo().getDisplayName());
    }

    @Override
    public void memberJoin(LiveMemberJoinBean bean) {
        chatFragment.upDataAdapter(bean.getMemberInfo().getDisplayName(), null);
    }

    @Override
    public void typing() {

    }

    @Override
    public void chatMessage(LiveChatMessageBean json) {
        // Builds a plain chat entry with no join or leave markers.
        LiveChatMsg chatMsg = new LiveChatMsg();
        chatMsg.setMemberJoin(null);
        chatMsg.setMemberLeft(null);
        chatMsg.setText(json.getMessage());
        chatMsg.setUserName(json.getDisplayName());
        chatFragment.upDataAdapter(chatMsg);

    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void classbegin(LiveClassbeginBean json) {
        // Only a started room is handled: an existing player is resumed, otherwise it is rebuilt,
        // and the clock restarts from the server's duration.
        if (json.isRoomStart()) {
            isRoomStart = true;
            coverImg.setVisibility(View.GONE);
            long startTimes = json.getRoomStartDuration();
            if (playerView != null) {
                playerView.start();
            } else {
                startToPlay();
            }
            tvClasstime.setText("" + startTimes);
            classDuration = startTimes;
            // Pending ticks are removed first so that only one clock runs.
            mHandler.removeCallbacks(mUpdateClockTask);
            tvClasstime.post(this.mUpdateClockTask);
        }
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void classend() {
        // Stops and releases the player and nulls both references so that logined rebuilds it
        // later. It then shows the cover and the no-class text, stops the clock and shows the
        // class-end dialog.
        isRoomStart = false;
        if (playerView != null) {
            playerView.stop();
            videoPlayEnd();
            playerView = null;
            floatingPlayer = null;
        }
        coverImg.setVisibility(View.VISIBLE);
        setCoverImg(LiveLoginedDetailBean.getInstance().getCover());
        String endintent = getResources().getString(R.string.classEnd);
        tvClasstime.setText(getResources().getString(R.string.noclass));
        mHandler.removeCallbacks(mUpdateClockTask);
        Dialog.getDialogInstance(this).showNormalDialog(endintent, false);
    }

    @Override
    public void kickmember() {
        // Shows the removal notice, then closes the activity.
        Toast.makeText(this, getResources().getString(R.string.kickPeopl), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void disablechat() {
        chatFragment.disablechat();
    }

    @Override
    public void enablechat() {
        Toast.makeText(this, R.string.live_edit_prohibition_content, Toast.LENGTH_SHORT).show();
        chatFragment.enablechat();
    }

    @Override
    public void coursewarechange(int type, RoomFile roomFile) {
        // Updates are dropped until the courseware tab has been opened once, because the fragment
        // is created only on demand.
        if (coursewareFragment != null) {
            coursewareFragment.upDataAdapter(type, roomFile);
        }

    }

    @Override
    public void onConnectError() {

    }

    @Override
    public void onDisconnect() {
        Log.e("onDisconnect", "onDisconnect");
        AlertDialog dialog = Dialog.getDialogInstance(this).getAlertDialog();
        // The loading dialog is shown only when no alert dialog is showing, so dialogs do not
        // stack; the check is the same as dialog == null || !dialog.isShowing().
        if (dialog == null || (dialog != null && !dialog.isShowing())) {
            Dialog.getDialogInstance(this).showLoadingDialog();
        }
    }

    @Override
    public void onConnect() {
        AlertDialog dialog = Dialog.getDialogInstance(this).getAlertDialog();
        // Only a dialog that is showing is dismissed, and only in that case is isReload set.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            Log.e("onConnect", "onConnect");
            isReload = true;
        }
    }

    @Override
    public void onConnectTimeout() {

    }


}
