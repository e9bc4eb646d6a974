/*
 * The activity runs the in-room screen for a class session. In setContentView it builds the room
 * client from AccountManager's data, registers itself for every callback group and joins the room;
 * onDestroy disposes the client and nulls it. Room events (connection, class start and end, media
 * state, chat, route messages, role changes and member counts) update shared boolean flags and the
 * icons that show them. User actions (file picks in the left drawer, chat sends, camera, mic and
 * speaker toggles) change local state and are also sent through the client. Incoming route
 * messages and local file clicks both swap the fragment in the content area through
 * replaceContentFragment.
 */
package com.bradanex.vvroom;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.donkingliang.imageselector.utils.ImageSelector;
import com.github.guanpy.library.EventBus;
import com.github.guanpy.wblib.utils.OperationUtils;
import com.ksyun.player.now.model.BaseServerRes;
import com.ksyun.player.now.model.FileDetail;
import com.ksyun.player.now.model.RoomFile;
import com.ksyun.player.now.model.RoomFileSources;
import com.ksyun.player.now.model.ServerAPI;
import com.ksyun.player.now.model.VVAuthResponse;
import com.ksyun.player.now.model.VVBroadCastUpdateFile;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;
import com.bradanex.adapter.ChatMsgAdapter;
import com.bradanex.adapter.MemberAdapter;
import com.bradanex.adapter.RoomFileAdapter;
import com.bradanex.adapter.VideoRenderAdapter;
import com.bradanex.fragment.VVContentPeerFragment;
import com.bradanex.fragment.VVGalleryFragment;
import com.bradanex.fragment.VVHtmlPPTFragment;
import com.bradanex.fragment.VVPlayerFragment;
import com.bradanex.fragment.VVScreenShareFragment;
import com.bradanex.fragment.VVWhiteBoardFragment;
import com.bradanex.utils.Events;
import com.bradanex.utils.RetrofitFactory;
import com.bradanex.vvroom.modles.VVChatMsg;
import com.bradanex.vvroom.modles.VVPeers;
import com.bradanex.vvroom.modles.VVRouteMsg;
import com.bradanex.vvroom.modles.VVTransportInfo;
import com.bradanex.vvroom.modles.VVUser;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.webrtc.Logging;
import org.webrtc.VideoTrack;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One object serves as the click handler for its own controls, the listener for every room-client
 * callback group, and the click listener for the room-file and member adapters. It is registered
 * with addBradanexListener and removed in onDestroy.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        IVVListener.IVVConnectionListener,
        IVVListener.IVVMediaListener,
        IVVListener.IVVChatListener,
        IVVListener.IVVRouterListener,
        IVVListener.IVVClassListener,
        IVVListener.IVVStatsListener,
        IVVListener.IVVPermissionListener, IVVListener.IVVMembersListener, RoomFileAdapter.OnItemClickListener, MemberAdapter.OnMembersListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Shares the VVChatMsgHistory list, so each append must be followed by notifyDataSetChanged.
     */
    private ChatMsgAdapter chatMsgAdapter;
    private EditText etMsgContent;
    private ImageView ivSpeakerControl;
    private ImageView ivPhoneControl;
    private ImageView ivCameraControl;
    private View vCameraSwitch;
    private View vMsgSend;
    private View vLogout;
    private ImageView ivReqControl;
    private ImageView ivControlAuth;
    private TextView tvVersion;
    private TextView tvWelcome;
    private TextView tvConnectState;
    private ImageView ivChatToggle;
    private DrawerLayout mDrawer;
    private TextView tvClassState;
    private TextView tvChatNewMsg;
    private View mainView;

    private RoomFileAdapter roomFilesAdapter;
    /**
     * This same list instance is handed to RoomFileAdapter, so getRoomFiles refills it in place
     * rather than replacing it.
     */
    private List<RoomFile> roomFilesList = new ArrayList<>();

    private VideoRenderAdapter videoRenderAdapter;
    private RecyclerView rvRoomVideoRender;

    /**
     * Holds chat messages in arrival order. Received messages are added by onRecTextMessage and
     * the user's own messages by sendChatMessage.
     */
    private List<VVChatMsg> VVChatMsgHistory = new ArrayList<>();

    /**
     * Local media and UI flags, changed by the toggle methods and by server callbacks. They pick
     * the icons and decide whether a control acts.
     */
    private boolean enableVideo = true;
    private boolean frontCamera = true;
    private boolean enableAudio = true;
    private boolean enableSpeakerFree = true;
    /**
     * True between onClassStart and onClassOver. The camera, camera-switch and mic controls do
     * nothing while it is false, and the clock runnable stops re-posting once it turns false.
     */
    private boolean classStarted = false;
    /**
     * Mirrors the user's pending request for content control. The server's echo in
     * OnReqContentControlPermission can overwrite it.
     */
    private boolean reqContentControl = false;
    /**
     * Set only from OnContentControlPermissionGrant for this peer. While it is true the request
     * button just shows a toast, and uploading courseware is allowed.
     */
    private boolean contentControlPermissionGrant = false;

    private Bradanex bradanexClient;
    private RecyclerView rvChat;
    private RecyclerView rvRoomFiles;
    private View vChatInputGroup;
    /**
     * Last fragment placed by replaceContentFragment. Being weak, it may already be cleared, in
     * which case deleteContentFragment does nothing.
     */
    private WeakReference<Fragment> currentFragment;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * True until the first local video track arrives. Only that first track also sets the phone
     * icon to recording.
     */
    private boolean isOne = true;
    private String userName;
    /**
     * Read from the "isEject" intent extra, which defaults to true when absent. It decides whether
     * logout asks for confirmation first.
     */
    private Boolean isEject = true;
    /**
     * Counts automatic rejoins scheduled by onConnectFail. It is reset to 0 by onConnected and
     * compared against AUTO_RETRY_MAX.
     */
    private int connectRetryCounter = 0;
    /**
     * Created lazily on the first failure and reused for later retries. It is cancelled in
     * onDestroy.
     */
    private Timer reconnectTimer;
    /**
     * Null until a connect result arrives. setConnectStateDesc shows null the same as Connecting.
     */
    private IVVListener.ConnectState connectState;
    /**
     * Milliseconds since the class started. showClassState seeds it and the clock runnable adds
     * 1000 per tick.
     */
    private long classDuration = 0;
    /**
     * Each run shows the current duration, then advances it by one second and re-posts itself one
     * second later on tvClassState. The chain ends once classStarted is false or the activity is
     * finishing.
     */
    private Runnable mUpdateClockTask = new Runnable() {

        public void run() {
            if (classStarted && !isFinishing()) {
                setTime();
                classDuration += 1000;
                tvClassState.postDelayed(mUpdateClockTask, 1000);
            }
        }
    };
    /**
     * Number of messages received while the chat list was hidden, shown as a badge by
     * showNewMsgNotify.
     */
    private int newChatMsg = 0;
    private TextView tvMemberTrigger;
    private MemberAdapter memberAdapter;
    /**
     * Permission flags set by checkAudioCameraPermission and cleared by
     * onRequestPermissionsResult. They pick the disabled icons and make the toggles return early.
     */
    private boolean noAudioPermission;
    private boolean noVideoPermission;
    private boolean noExternalStoragePermission;
    /**
     * Set from the server silence callbacks. While set, onClick ignores the matching camera or mic
     * control.
     */
    private boolean audioSilentByServer;
    private boolean videoSilentByServer;
    /**
     * Teacher of the room, taken from the peers at class start or from a new media peer. isTeacher
     * stays false until it is set.
     */
    private VVUser userTeacher;

    /**
     * Request code passed to ImageSelector. onActivityResult only handles results carrying it.
     */
    private final static int REQUEST_CODE = 17;
    private boolean reqRoleChange = false;
    private ImageView ivReqRoleChange;

    /**
     * Lets preLoadRoomFilesFirstImage run only once, on the first non-empty file list.
     */
    private boolean firstEntry = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wakeUpAndUnlock();

        Intent mIntent = getIntent();
        // 获取Extras
        isEject = mIntent.getBooleanExtra("isEject", true);
        userName = mIntent.getStringExtra("nick_name");
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mainView = findViewById(R.id.mainView);
        tvClassState = (TextView) findViewById(R.id.class_state);
        tvConnectState = (TextView) findViewById(R.id.connect_state);
        // A tap on the state label rejoins only after automatic retries have given up
        // (Disconnected). Setting Connecting first makes further taps do nothing until a new
        // result arrives.
        tvConnectState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectState == IVVListener.ConnectState.Disconnected) {
                    connectState = IVVListener.ConnectState.Connecting;
                    setConnectStateDesc();
                    bradanexClient.joinRoom();
                }
            }
        });

        // Opening the left drawer reloads the room files. While either drawer slides, the main
        // view moves with it.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (drawerView.getId() == R.id.drawer_left) {
                    getRoomFiles();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                if (drawerView.getId() == R.id.drawer_left) {
                    // The shift follows the drawer's visible width. For example, a 300 px left
                    // drawer at offset 0.5 moves the main view 150 px right, and the right drawer
                    // moves it left by the same rule.
                    mainView.setTranslationX(slideOffset * drawerView.getWidth());
                } else {
                    mainView.setTranslationX(-slideOffset * drawerView.getWidth());
                }

                // Keeps the sliding drawer drawn above the shifted main view.
                mDrawer.bringChildToFront(drawerView);
                mDrawer.requestLayout();
            }

        };
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();
        tvWelcome = (TextView) findViewById(R.id.vvroom_welcome);
        tvVersion = (TextView) findViewById(R.id.vvroom_version);
        // Shows the app name followed by the version name. If the lookup fails, the stack trace is
        // printed and the label keeps its layout text.
        try {

            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String versionName = info.versionName;
            tvVersion.setText(getString(R.string.app_name) + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        rvRoomFiles = (RecyclerView) findViewById(R.id.room_files);
        rvRoomFiles.setLayoutManager(new LinearLayoutManager(this));
        rvRoomFiles.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .color(Color.parseColor("#535353"))
                .sizeResId(R.dimen.files_divider)
                .build());
        vLogout = findViewById(R.id.logout);
        ivChatToggle = (ImageView) findViewById(R.id.chat_toggle);
        ivReqControl = (ImageView) this.findViewById(R.id.request_content_control);
        ivReqControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user who already holds control only gets a toast, and no request is sent.
                if (contentControlPermissionGrant) {
                    Toast.makeText(MainActivity.this, R.string.no_need_request_content_control_permission, Toast.LENGTH_LONG).show();
                    return;
                }
                if (bradanexClient != null) {
                    // Flips the request on or off, sends it and updates the icon at once. A null
                    // client leaves everything unchanged.
                    reqContentControl = !reqContentControl;
                    bradanexClient.requestContentControlPermission(reqContentControl);
                    ivReqControl.setImageResource(reqContentControl ? R.mipmap.ic_request_control_checked : R.mipmap.ic_request_control_normal);
                }
            }
        });

        ivReqRoleChange = (ImageView) this.findViewById(R.id.request_role_change);
        ivReqRoleChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bradanexClient != null) {
                    // Flips the role-change request. onRoleChanged resets it to false when this
                    // user's role changes.
                    reqRoleChange = !reqRoleChange;
                    bradanexClient.requestRoleChange(reqRoleChange);
                    ivReqRoleChange.setImageResource(reqRoleChange ? R.mipmap.ic_request_role_checked : R.mipmap.ic_request_role_normal);
                }
            }
        });

        ivControlAuth = (ImageView) this.findViewById(R.id.content_control_auth);
        tvChatNewMsg = (TextView) this.findViewById(R.id.chat_new_msg);
        ivCameraControl = (ImageView) this.findViewById(R.id.camera_control);
        vCameraSwitch = findViewById(R.id.camera_switch);
        ivPhoneControl = (ImageView) this.findViewById(R.id.phone_control);
        ivSpeakerControl = (ImageView) this.findViewById(R.id.speaker_control);

        rvChat = (RecyclerView) this.findViewById(R.id.chat_message);
        mLinearLayoutManager = new LinearLayoutManager(this);
        rvChat.setLayoutManager(mLinearLayoutManager);

        vChatInputGroup = findViewById(R.id.send_group);
        etMsgContent = (EditText) this.findViewById(R.id.msg_content);
        vMsgSend = findViewById(R.id.msg_send);

        roomFilesAdapter = new RoomFileAdapter(this, roomFilesList);
        roomFilesAdapter.setOnItemClickListener(this);
        rvRoomFiles.setAdapter(roomFilesAdapter);

        chatMsgAdapter = new ChatMsgAdapter(VVChatMsgHistory);
        rvChat.setAdapter(chatMsgAdapter);
        // First load of the file list. The left drawer reloads it each time it opens.
        getRoomFiles();

        // Runs before the client is built, so the permission flags and device icons are set before
        // any media callback arrives.
        checkAudioCameraPermission();

        VVUser currentUser = AccountManager.getInstance().getCurrentUser();
        // The client gets the room id, "video", peer id, display name, server, port and token from
        // AccountManager. currentUser must be non-null here, since its display name and role are
        // read directly.
        bradanexClient = new Bradanex(this.getApplicationContext(), AccountManager.getInstance().getRoomId(), "video",
                AccountManager.getInstance().getPeerId(), currentUser.getDisplayName(),
                AccountManager.getInstance().getServer(), AccountManager.getInstance().getPort(), AccountManager.getInstance().getToken());
        bradanexClient.setRole(currentUser.getRole());
        bradanexClient.setSDKType(Bradanex.SDKType.CLASS);

        bradanexClient.setForceAllPermissionGrant(false);

        bradanexClient.addBradanexListener(this);
        // connectState is still null here, so the label that follows shows the connecting text
        // until onConnected or onConnectFail.
        bradanexClient.joinRoom();
        setConnectStateDesc();
        // Speakerphone starts on to match enableSpeakerFree = true, and the icon is set to agree.
        bradanexClient.setSpeakerEnable(enableSpeakerFree);
        ivSpeakerControl.setImageResource(R.mipmap.ic_speaker_enable);


        RecyclerView rvRoomMembers = (RecyclerView) findViewById(R.id.room_members);
        rvRoomMembers.setLayoutManager(new LinearLayoutManager(this));
        // Both adapters are built on the same client instance and are disposed in onDestroy.
        memberAdapter = new MemberAdapter(bradanexClient);
        memberAdapter.setOnMembersListener(this);
        rvRoomMembers.setAdapter(memberAdapter);

        rvRoomVideoRender = (RecyclerView) findViewById(R.id.room_other_videos);
        rvRoomVideoRender.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        videoRenderAdapter = new VideoRenderAdapter(bradanexClient);
        rvRoomVideoRender.setAdapter(videoRenderAdapter);

        tvMemberTrigger = (TextView) findViewById(R.id.room_member_trigger);
        // Runs on the first layout pass only, because the listener removes itself first. It then
        // pins the content parent to its measured height by dropping the bottom constraint, and
        // passes the measured width to the video adapter.
        mDrawer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                //移除监听
                mDrawer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                View parent = findViewById(R.id.vvrrom_content_parent);
                int height = parent.getHeight();
                int width = parent.getWidth();

                //清除底部约束,固定内容区高度
                ConstraintSet constraintSet = new ConstraintSet();
                ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.main_constraint_layout);
                constraintSet.clone(constraintLayout);
                constraintSet.clear(R.id.vvrrom_content_parent, ConstraintSet.BOTTOM);
                constraintSet.applyTo(constraintLayout);

                ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                layoutParams.height = height;
                videoRenderAdapter.setParentWidth(width);
            }
        });


        // Tapping the content area hides an open chat list and input row but leaves the unread
        // badge as it is.
        findViewById(R.id.vvrrom_content_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rvChat.getVisibility() == View.VISIBLE) {
                    ivChatToggle.setImageResource(R.mipmap.ic_message);
                    rvChat.setVisibility(View.GONE);
                    vChatInputGroup.setVisibility(View.GONE);
                }
            }
        });


        // The request-control and grant icons appear only for users whose account needs permission
        // granted.
        if (currentUser.isNeedPermissionGrant()) {
            ivReqControl.setVisibility(View.VISIBLE);
            ivControlAuth.setVisibility(View.VISIBLE);
        } else {
            ivReqControl.setVisibility(View.GONE);
            ivControlAuth.setVisibility(View.GONE);
        }

        // Only visitors see the role-change button; onRoleChanged shows or hides it again when the
        // role changes.
        if (currentUser.isVisitor()) {
            ivReqRoleChange.setVisibility(View.VISIBLE);
        } else {
            ivReqRoleChange.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ImageSelector returns its chosen paths under "select_result". Each path is added as a
        // "file" form part typed image/png, and all parts go out in one postImages call for the
        // current room.
        if (requestCode == REQUEST_CODE) {
            if (data != null) {
                ArrayList<String> stringArrayListExtra = data.getStringArrayListExtra("select_result");
                File mFile = null;
                Log.e("选择图片", stringArrayListExtra.get(0).toString());
                ServerAPI serverAPI = RetrofitFactory.getInstence().API();
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (int i = 0; i < stringArrayListExtra.size(); i++) {
                    mFile = new File(stringArrayListExtra.get(i));
                    RequestBody imageBody = RequestBody.create(MediaType.parse("image/png"), mFile);
                    builder.addFormDataPart("file", mFile.getName(), imageBody);
                    roomFilesAdapter.notifyDataSetChanged();
                }
                List<MultipartBody.Part> list = builder.build().parts();
                // Holds the last file from the loop, the one passed to the media scanner after a
                // successful upload.
                File finalMFile = mFile;
                serverAPI.postImages(AccountManager.getInstance().getRoomId(), list).enqueue(new Callback<BaseServerRes<RoomFile>>() {
                    @Override
                    public void onResponse(Call<BaseServerRes<RoomFile>> call, Response<BaseServerRes<RoomFile>> response) {
                        // A non-2xx status, an empty body or an unsuccessful result is sent to
                        // onFailure with a null throwable, so every rejection shows the same
                        // failure toast.
                        if (!response.isSuccessful() || response.body() == null || !response.body().isSuccess()) {
                            onFailure(call, null);
                            return;
                        }
                        roomFilesAdapter.notifyDataSetChanged();
//                        加之本地相册
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(finalMFile);
                        intent.setData(uri);
                        MainActivity.this.sendBroadcast(intent);
//                        加载图片到web端
                        Toast.makeText(MainActivity.this, "图片上传成功, 请开启本地视频", Toast.LENGTH_SHORT).show();
                        // Only an accepted upload gets the toast and the media scan, and the other
                        // peers are told about the new file.
                        RoomFile uploadedFile = response.body().getData();
                        // The uploaded RoomFile is wrapped, serialised to JSON with fastjson and
                        // sent through sendAddFileMessage.
                        VVBroadCastUpdateFile file = new VVBroadCastUpdateFile();
                        file.setUploadFile(uploadedFile);
                        bradanexClient.sendAddFileMessage(JSON.toJSONString(file));
                    }

                    @Override
                    public void onFailure(Call<BaseServerRes<RoomFile>> call, Throwable t) {
                        Toast.makeText(MainActivity.this, "上传失败，请确认网络连接...", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }

    }

    /**
     * Maps the three states to text and a trailing icon. Null and Connecting both fall through to
     * the connecting display.
     */
    private void setConnectStateDesc() {
        if (connectState == IVVListener.ConnectState.Connected) {
            tvConnectState.setText(R.string.connected);
            tvConnectState.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_connected, 0);
        } else if (connectState == IVVListener.ConnectState.Disconnected) {
            tvConnectState.setText(R.string.disconnect);
            tvConnectState.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_disconnect, 0);
        } else {
            tvConnectState.setText(R.string.connecting);
            tvConnectState.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_connecting, 0);
        }
    }

    @Override
    protected void initView() {
        // The welcome line is set only when the display name is non-empty; otherwise the layout
        // text stays.
        if (TextUtils.isEmpty(AccountManager.getInstance().getCurrentUser().getDisplayName())) {
            return;
        }
        tvWelcome.setText(getString(R.string.welcome) + AccountManager.getInstance().getCurrentUser().getDisplayName());
    }

    @Override
    protected void initListener() {
        vLogout.setOnClickListener(this);
        ivChatToggle.setOnClickListener(this);

        vMsgSend.setOnClickListener(this);
        ivCameraControl.setOnClickListener(this);
        vCameraSwitch.setOnClickListener(this);
        ivPhoneControl.setOnClickListener(this);
        ivSpeakerControl.setOnClickListener(this);

    }

    /**
     * Back first closes the left drawer, then hides an open chat, and only then logs out, which
     * may ask for confirmation.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (rvChat.getVisibility() == View.VISIBLE) {
            rvChat.setVisibility(View.GONE);
            vChatInputGroup.setVisibility(View.GONE);
        } else {
            logout();
        }
    }

    @Override
    protected void onPause() {
        // The client is paused before the activity's own pause and resumed after the activity's
        // own resume.
        bradanexClient.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bradanexClient.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer drops pending retries. A task that is already running is covered by
        // the null check on bradanexClient in its run method.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        // Disposes the client and unregisters this listener, then clears the field so the timer
        // task and onRoleChanged see null.
        bradanexClient.dispose();
        bradanexClient.removeBradanexListener(this);
        bradanexClient = null;

        videoRenderAdapter.dispose();
        memberAdapter.dispose();

        super.onDestroy();
    }

    @Override
    public void onConnected() {
        // A successful connect resets the retry budget, so a later failure again gets the full
        // AUTO_RETRY_MAX automatic retries.
        connectState = IVVListener.ConnectState.Connected;
        setConnectStateDesc();
        connectRetryCounter = 0;
    }

    /**
     * While fewer than AUTO_RETRY_MAX joins have been retried, each failure schedules one more
     * join 1.5 s later on the shared timer. With the limit at 15, the failure after the fifteenth
     * retry sets Disconnected and the user must tap the label. A manual tap does not reset the
     * counter, so a failure after it goes straight back to Disconnected.
     */
    @Override
    public void onConnectFail() {
        if (connectRetryCounter < AUTO_RETRY_MAX) {
            connectState = IVVListener.ConnectState.Connecting;
            if (reconnectTimer == null) {
                reconnectTimer = new Timer();
            }
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // onDestroy sets bradanexClient to null, so a task that was already queued
                    // skips the join and does not count it as a retry.
                    Bradanex client = bradanexClient;
                    if (client != null) {
                        connectRetryCounter++;
                        client.joinRoom();
                    }
                    Logging.d(TAG, "auto try to reconnect, retry counter : " + connectRetryCounter);
                }
            }, 1500);
        } else {
            connectState = IVVListener.ConnectState.Disconnected;
        }
        setConnectStateDesc();
    }

    /**
     * The server refused entry because the room is full; the activity shows a toast and closes.
     */
    @Override
    public void onRejectedPeerMax() {
        Toast.makeText(this, R.string.tips_rejected_peer_max, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onKickedOff() {
        Toast.makeText(this, R.string.tips_kicked_off, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Maximum number of automatic rejoins before the state becomes Disconnected.
     */
    static final int AUTO_RETRY_MAX = 15;

    public void setUserTeacher(VVUser userTeacher) {
        this.userTeacher = userTeacher;
    }


    /**
     * False while no teacher is known. peerId must be non-null, because equals is called on it.
     */
    private boolean isTeacher(String peerId) {
        return userTeacher != null && peerId.equals(userTeacher.getPeerId());
    }

    @Override
    public void onClassStart(VVPeers peers, long classStartTime) {
        classStarted = true;
        ivCameraControl.setImageResource(R.mipmap.ic_camera_captuering);
        ivPhoneControl.setImageResource(R.mipmap.ic_phone_recording);
        showClassState(classStartTime);
        frontCamera = true;
        videoRenderAdapter.setFrontCamera(frontCamera);

        for (VVUser user : peers.getPeers()) {
            if (user.isTeacher()) {
                setUserTeacher(user);
                break;
            }
        }
    }

    @Override
    public void onClassOver() {
        classStarted = false;
        showClassState(0);
        showDeviceState();
    }

    @Override
    public void onNewMediaPeer(VVUser newPeer) {
        if (newPeer.isTeacher()) {
            setUserTeacher(newPeer);
        }
    }

    /**
     * A positive start time gives the elapsed time now. For example, a start 90,000 ms ago gives
     * 90,000, and the first tick shows 0 h 1 min 30 s. Removing pending callbacks before posting
     * keeps a repeated class start from running two ticking chains.
     */
    private void showClassState(long classStartTime) {
        classDuration = classStartTime > 0 ? (Calendar.getInstance().getTimeInMillis() - classStartTime) : 0;
        if (!classStarted) {
            tvClassState.setText(getString(R.string.class_waiting));
        } else {
            tvClassState.removeCallbacks(mUpdateClockTask);
            tvClassState.post(mUpdateClockTask);
        }
    }

    /**
     * Hours are counted from the elapsed milliseconds; minutes and seconds are read through a GMT
     * calendar, so the local time-zone offset is not added. For example, 3,723,000 ms reads as
     * 1 h 2 min 3 s.
     */
    public void setTime() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        c.setTimeInMillis(classDuration);
        int hour = (int) (classDuration / 3600000);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        tvClassState.setText(getString(R.string.class_started, hour, minute, second));
    }


    @Override
    public void onAddLocalVideoTrack(VideoTrack videoTrack) {
        // Only the first local video track also sets the phone icon. Every track is handed to the
        // render adapter.
        if (isOne) {
            ivCameraControl.setImageResource(R.mipmap.ic_camera_captuering);
            ivPhoneControl.setImageResource(R.mipmap.ic_phone_recording);
        } else {
            ivCameraControl.setImageResource(R.mipmap.ic_camera_captuering);
        }
        isOne = false;
        videoRenderAdapter.setLocalVideoEnable(videoTrack);
    }

    /**
     * Called when local audio is switched, including by the server. When audio is off, the icon
     * shows disabled if mic permission is missing and idle otherwise.
     */
    public void onModifyLocalAudio(boolean enable) {
        enableAudio = enable;
        if (enableAudio) {
            ivPhoneControl.setImageResource(R.mipmap.ic_phone_recording);
        } else {
            if (noAudioPermission) {
                ivPhoneControl.setImageResource(R.mipmap.ic_phone_disable);
            } else {
                ivPhoneControl.setImageResource(R.mipmap.ic_phone_enable);
            }
        }
    }

    /**
     * Same icon rule as audio, applied to the camera. The enable state is also passed to the
     * render adapter, which can be null if this is called before setup.
     */
    public void onModifyLocalVideo(boolean enable) {
        enableVideo = enable;
        if (enableVideo) {
            ivCameraControl.setImageResource(R.mipmap.ic_camera_captuering);
        } else {
            if (noVideoPermission) {
                ivCameraControl.setImageResource(R.mipmap.ic_camera_disable);
            } else {
                ivCameraControl.setImageResource(R.mipmap.ic_camera_enable);
            }
        }
        if (videoRenderAdapter != null) {
            videoRenderAdapter.setLocalVideoEnable(enableVideo);
        }
    }

    @Override
    public void onCreateSessionFail(String reason) {
        Toast.makeText(this, R.string.create_session_fail, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReceiveVideoSilent(boolean videoEnable) {
        // The server can only switch local video off here. Re-enabling just clears the flag, so
        // the user can turn the camera back on with the toggle.
        videoSilentByServer = !videoEnable;
        if (videoSilentByServer) {
            onModifyLocalVideo(false);
        }
    }

    @Override
    public void onReceiveAudioSilent(boolean audioEnable) {
        // Unlike video, the server's audio state is applied in both directions.
        audioSilentByServer = !audioEnable;
        onModifyLocalAudio(audioEnable);
    }

    @Override
    public void OnReqContentControlPermission(String peerId, String name, boolean flag) {
        if (AccountManager.getInstance().getPeerId().equals(peerId)) {
            reqContentControl = flag;
            ivReqControl.setImageResource(reqContentControl ? R.mipmap.ic_request_control_checked : R.mipmap.ic_request_control_normal);
        }
    }

    @Override
    public void OnContentControlPermissionGrant(String peerId, String name, boolean flag) {
        Logging.d(TAG, "OnContentControlPermissionGrant,  peerId:" + peerId + ", flag:" + flag);
        if (AccountManager.getInstance().getPeerId().equals(peerId)) {
            contentControlPermissionGrant = flag;
            ivControlAuth.setImageResource(contentControlPermissionGrant ? R.mipmap.ic_control_auth_checked : R.mipmap.ic_control_auth_normal);
        }
    }

    @Override
    public void onRecTransportStats(ArrayList<VVTransportInfo> stats) {
        for (VVTransportInfo info : stats) {

            String peerId = info.getPeerId();
            if (TextUtils.isEmpty(peerId)) {
                continue;
            }

            if (isTeacher(peerId)) {
            } else if (peerId.equals(AccountManager.getInstance().getPeerId())) {
            }
        }
    }

    @Override
    public void onRecTextMessage(VVChatMsg msg) {
        if (msg != null) {
            VVChatMsgHistory.add(msg);
            chatMsgAdapter.notifyDataSetChanged();
            mLinearLayoutManager.scrollToPosition(VVChatMsgHistory.size() - 1);
            if (rvChat.getVisibility() != View.VISIBLE) {
                newChatMsg++;
            } else {
                newChatMsg = 0;
            }
            showNewMsgNotify();
        }
    }

    /**
     * The badge shows the count when it is above 0 and is hidden otherwise.
     */
    private void showNewMsgNotify() {

        if (newChatMsg > 0) {
            tvChatNewMsg.setVisibility(View.VISIBLE);
            tvChatNewMsg.setText(String.valueOf(newChatMsg));
        } else {
            tvChatNewMsg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRecRouteMessage(VVRouteMsg message) {
        OperationUtils.getInstance().mCurrentDrawType = OperationUtils.DRAW_PEN;
        if (message.isRoomRoute()) {
            //Room
            deleteContentFragment();

        } else if (message.isCanvasRoute()) {
            //Canvas
            replaceContentFragment(new VVWhiteBoardFragment());

        } else if (message.isPPTRoute()
                || message.isImageRoute()) {
            //PPT //Image
            String fileId = message.getUri().getLastPathSegment();
            // Only the id is set, taken from the last path segment. For example, "/room/ppt/abc"
            // as sent by OnFileItemClicked gives id "abc".
            RoomFile roomFile = new RoomFile();
            roomFile.setId(fileId);
            Fragment contentFragment = new VVGalleryFragment();
            Bundle args = new Bundle();
            args.putSerializable("ARG_VVROOM_FILE", roomFile);
            contentFragment.setArguments(args);
            replaceContentFragment(contentFragment);

        } else if (message.isHTMLPPTRoute()) {
            replaceContentFragment(new VVHtmlPPTFragment());
        } else if (message.isVideoRoute()
                || message.isMusicRoute()) {
            //Video or Music
            Uri uri = message.getUri();
            String fileId = uri.getLastPathSegment();
            // The "method" query parameter is passed on as a string and is null when the URI has
            // none.
            String method = uri.getQueryParameter("method");
            RoomFile roomFile = new RoomFile();
            roomFile.setId(fileId);
            Fragment contentFragment = new VVPlayerFragment();
            Bundle args = new Bundle();
            args.putSerializable("ARG_VVROOM_FILE", roomFile);
            args.putSerializable("ARG_VVROOM_METHOD", method);
            contentFragment.setArguments(args);
            replaceContentFragment(contentFragment);
        } else if (message.isScreenShare()) {
            //Screenshare
            replaceContentFragment(new VVScreenShareFragment());
        } else if (message.isContentPeer()) {
            //ContentPeer
            Uri uri = message.getUri();
            String fileId = uri.getLastPathSegment();
            Fragment contentFragment = new VVContentPeerFragment();
            Bundle args = new Bundle();
            // For a content-peer route, the last path segment is a peer id rather than a file id.
            args.putSerializable("CONTENT_PEER_ID", fileId);
            contentFragment.setArguments(args);
            replaceContentFragment(contentFragment);
        }

        // A content-peer route marks that peer as the one shown in the content view. Any other
        // route clears the mark only if one was set, so the event is posted only when the state
        // changes.
        if (message.isContentPeer()) {
            String fileId = message.getUri().getLastPathSegment();
            notifyPeersViewsHideVideo(fileId);
        } else if (!TextUtils.isEmpty(VVRoomApplication.getPeerIdInContentView())) {
            notifyPeersViewsHideVideo(null);
        }
    }

    /**
     * Stores the peer shown in the content view (null for none) on the application and posts
     * PEER_IN_CONTENT_VIEW so subscribers can react.
     */
    private void notifyPeersViewsHideVideo(String hiddenPeerId) {
        VVRoomApplication.setPeerIdInContentView(hiddenPeerId);
        EventBus.postEvent(Events.PEER_IN_CONTENT_VIEW);
    }

    @Override
    public void onRoleChanged(VVUser user) {

        // Events with no peer id, or those arriving after onDestroy has cleared the client, are
        // ignored.
        if (user == null || TextUtils.isEmpty(user.getPeerId())) {
            return;
        }
        if (bradanexClient == null) {
            return;
        }
        // Only a change to this user's own role updates the stored account, resets the role-change
        // request and button, and during class flips the local capture icons and video.
        if (user.getPeerId().equals(AccountManager.getInstance().getPeerId())) {
            VVAuthResponse loginUser = AccountManager.getInstance().getCurrentUser();
            loginUser.setRole(user.getRole());
            AccountManager.getInstance().setCurrentUser(loginUser);

            reqRoleChange = false;
            if (ivReqRoleChange != null) {
                ivReqRoleChange.setImageResource(R.mipmap.ic_request_role_normal);
                if (loginUser.isVisitor()) {
                    ivReqRoleChange.setVisibility(View.VISIBLE);
                } else {
                    ivReqRoleChange.setVisibility(View.GONE);
                }
            }
            if (classStarted) {
                if (loginUser.isVisitor()) {
                    ivCameraControl.setImageResource(R.mipmap.ic_camera_enable);
                    ivPhoneControl.setImageResource(R.mipmap.ic_phone_enable);
                    videoRenderAdapter.setLocalVideoEnable(false);
                } else {
                    ivCameraControl.setImageResource(R.mipmap.ic_camera_captuering);
                    ivPhoneControl.setImageResource(R.mipmap.ic_phone_recording);
                    videoRenderAdapter.setLocalVideoEnable(true);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.logout) {
            logout();
            mDrawer.closeDrawers();
        } else if (v.getId() == R.id.chat_toggle) {
            if (rvChat.getVisibility() == View.VISIBLE) {
                ivChatToggle.setImageResource(R.mipmap.ic_message);
                rvChat.setVisibility(View.GONE);
                vChatInputGroup.setVisibility(View.GONE);
            } else {
                ivChatToggle.setImageResource(R.mipmap.ic_chat_hide);
                rvChat.setVisibility(View.VISIBLE);
                vChatInputGroup.setVisibility(View.VISIBLE);
            }
            // Opening or closing the chat clears the unread badge.
            newChatMsg = 0;
            showNewMsgNotify();

        } else if (v.getId() == R.id.msg_send) {
            sendChatMessage();
        } else if (v.getId() == R.id.camera_control) {
            if (!classStarted || videoSilentByServer) {
                return;
            }
            toggleCamera();
        } else if (v.getId() == R.id.camera_switch) {
            if (!classStarted || videoSilentByServer) {
                return;
            }
            switchCamera();
        } else if (v.getId() == R.id.phone_control) {
            if (!classStarted || audioSilentByServer) {
                return;
            }
            togglePhone();

        } else if (v.getId() == R.id.speaker_control) {
            toggleSpeaker();

        }

    }

    /**
     * Text is trimmed, and blank input is neither sent nor cleared. A sent message is added to the
     * local history right after sending and the list scrolls to it.
     */
    private void sendChatMessage() {
        String msg = etMsgContent.getText().toString().trim();
        if (!TextUtils.isEmpty(msg)) {
            etMsgContent.setText("");
            VVChatMsg vvMsg = new VVChatMsg(AccountManager.getInstance().getCurrentUser().getDisplayName(), msg);
            bradanexClient.sendChatMessage(vvMsg);
            VVChatMsgHistory.add(vvMsg);
            chatMsgAdapter.notifyDataSetChanged();
            mLinearLayoutManager.scrollToPosition(VVChatMsgHistory.size() - 1);

        }
    }

    /**
     * Loads the room's files with the stored token. Failures and rejected responses are ignored,
     * so the list keeps its previous contents.
     */
    private void getRoomFiles() {
        VVRoomApplication.getServerAPI(
        ).roomFiles(AccountManager.getInstance().getRoomId(),
                AccountManager.getInstance().getToken()
        ).enqueue(new Callback<BaseServerRes<RoomFileSources>>() {
            @Override
            public void onResponse(Call<BaseServerRes<RoomFileSources>> call, Response<BaseServerRes<RoomFileSources>> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                BaseServerRes<RoomFileSources> body = response.body();
                if (body.isSuccess()) {

                    // Clearing and refilling the shared list replaces the previous contents rather
                    // than appending duplicates.
                    roomFilesList.clear();

                    RoomFileSources roomFileSources = body.getData();
                    roomFilesList.addAll(roomFileSources.getSources());

                    preLoadRoomFilesFirstImage();

                    roomFilesAdapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onFailure(Call<BaseServerRes<RoomFileSources>> call, Throwable t) {
            }
        });
    }


    /**
     * Runs once, on the first non-empty list. Images, PPTs and PDFs each get a detail request so
     * their first image can be cached.
     */
    private void preLoadRoomFilesFirstImage() {
        if (!firstEntry) {
            return;
        }
        if (roomFilesList.isEmpty()) {
            return;
        }
        firstEntry = false;
        for (RoomFile file : roomFilesList) {
            if (file.isImage() || file.isPPT() || file.isPDF()) {
                fetchFileDetail(file);
            }
        }
    }

    @Override
    public void OnMemberCountChanged(int count) {
        if (tvMemberTrigger != null) {
            tvMemberTrigger.setText(getText(R.string.member_list) + "(" + count + ")");
        }
    }

    /**
     * Fetches the file's image list and preloads only the first image into Glide's disk cache. The
     * application context keeps the load from being tied to this activity. Missing details or an
     * empty image list skip the preload.
     */
    private void fetchFileDetail(RoomFile file) {
        Logging.d(TAG, "preload image resource for file, fileId: " + file.getId());
        final Context applicationContext = getApplicationContext();
        VVRoomApplication.getServerAPI()
                .imageCategoryFileDetail(file.getId(), AccountManager.getInstance().getToken())
                .enqueue(new Callback<BaseServerRes<FileDetail>>() {
                    @Override
                    public void onResponse(Call<BaseServerRes<FileDetail>> call, Response<BaseServerRes<FileDetail>> response) {
                        if (!response.isSuccessful() || response.body() == null) {
                            return;
                        }
                        BaseServerRes<FileDetail> res = response.body();
                        if (res.isSuccess()) {
                            FileDetail fileDetail = res.getData();
                            Logging.d(TAG, "success preload image resource for file, fileId: " + file.getId());
                            if (fileDetail != null
                                    && fileDetail.getImgs() != null
                                    && !fileDetail.getImgs().isEmpty()) {
                                String image0 = fileDetail.getImgs().get(0).getLocation();
                                Glide.with(applicationContext)
                                        .load(image0)
                                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                        .preload();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseServerRes<FileDetail>> call, Throwable t) {
                    }
                });
    }

    /**
     * With isEject true, leaving the room needs the user to confirm; otherwise the activity leaves
     * at once.
     */
    private void logout() {
        if (isEject) {
            new MaterialDialog.Builder(MainActivity.this)
                    .title(R.string.tips)
                    .content(R.string.tips_logout)
                    .positiveText(R.string.confirm)
                    .negativeText(R.string.cancel)
                    .negativeColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .positiveColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .canceledOnTouchOutside(true)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Calls the base back handling directly so the overridden
                            // onBackPressed, which would route into logout again, is skipped.
                            MainActivity.super.onBackPressed();
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Remembers the new fragment for deleteContentFragment. Committing with state loss allowed
     * lets a route message arriving after state save still switch the view.
     */
    private void replaceContentFragment(Fragment fragment) {
        currentFragment = new WeakReference<Fragment>(fragment);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.vvrrom_content, fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Removes only the last placed fragment, and only if it is still referenced; a room route
     * before any fragment was shown does nothing.
     */
    private void deleteContentFragment() {
        if (currentFragment == null || currentFragment.get() == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(currentFragment.get());
        ft.commitAllowingStateLoss();
    }


    /**
     * Visitors get a toast and a missing camera permission returns silently. Otherwise the state
     * flips, is sent to the client and sets the icon. Turning video off also runs
     * onModifyLocalVideo(false) so the icon and render adapter agree.
     */
    private void toggleCamera() {
        if (AccountManager.getInstance().getCurrentUser() != null && AccountManager.getInstance().getCurrentUser().isVisitor()) {
            Toast.makeText(this, R.string.can_not_open_campera_for_visitor, Toast.LENGTH_LONG).show();
            return;
        }
        if (noVideoPermission) {
            return;
        }
        enableVideo = !enableVideo;
        bradanexClient.modifyVideoStatus(enableVideo);
        ivCameraControl.setImageResource(enableVideo ? R.mipmap.ic_camera_captuering : R.mipmap.ic_camera_enable);
        if (!enableVideo) {
            onModifyLocalVideo(false);
        }
    }

    /**
     * The render adapter learns the facing before the client switches cameras.
     */
    private void switchCamera() {
        frontCamera = !frontCamera;
        videoRenderAdapter.setFrontCamera(frontCamera);
        bradanexClient.switchCamera();
    }

    /**
     * Same gating as toggleCamera: a toast for visitors and an early return without mic
     * permission. Then the new audio state is sent and shown.
     */
    private void togglePhone() {
        if (AccountManager.getInstance().getCurrentUser() != null && AccountManager.getInstance().getCurrentUser().isVisitor()) {
            Toast.makeText(this, R.string.can_not_open_mic_for_visitor, Toast.LENGTH_LONG).show();
            return;
        }
        if (noAudioPermission) {
            return;
        }
        enableAudio = !enableAudio;
        bradanexClient.modifyAudioStatus(enableAudio);
        ivPhoneControl.setImageResource(enableAudio ? R.mipmap.ic_phone_recording : R.mipmap.ic_phone_enable);
    }

    /**
     * Flips speakerphone on the client and updates the icon to match. It is not gated by class
     * state.
     */
    private void toggleSpeaker() {
        enableSpeakerFree = !enableSpeakerFree;
        bradanexClient.setSpeakerEnable(enableSpeakerFree);
        ivSpeakerControl.setImageResource(enableSpeakerFree ? R.mipmap.ic_speaker_enable : R.mipmap.ic_speaker_disable);
    }

    @Override
    public void OnFileItemClicked(RoomFile file) {
        OperationUtils.getInstance().mCurrentDrawType = OperationUtils.DRAW_PEN;
        mDrawer.closeDrawers();

        if (file.isHackerForWhiteBoard()) {
            //白板
            replaceContentFragment(new VVWhiteBoardFragment());

            VVRouteMsg routeMsg = new VVRouteMsg();
            routeMsg.setUrl("/room/canvas");
            bradanexClient.sendRouteMessage(routeMsg);

        } else if (file.isImage()
                || file.isPPT()
                || file.isPDF()
                || file.isDoc()) {
            // GALLERY
            Fragment contentFragment = new VVGalleryFragment();
            Bundle args = new Bundle();
            args.putSerializable("ARG_VVROOM_FILE", file);
            contentFragment.setArguments(args);
            replaceContentFragment(contentFragment);

            VVRouteMsg routeMsg = new VVRouteMsg();
            routeMsg.setUrl("/room/ppt/" + file.getId());
            bradanexClient.sendRouteMessage(routeMsg);
        } else if (file.isHtmlPPT()) {
            // H5
            replaceContentFragment(new VVHtmlPPTFragment());

            VVRouteMsg routeMsg = new VVRouteMsg();
            routeMsg.setUrl("/room/htmlppt/" + file.getId());
            bradanexClient.sendRouteMessage(routeMsg);
        } else if (file.isVideo()) {
            // VIDEO
            Fragment contentFragment = new VVPlayerFragment();
            Bundle args = new Bundle();
            args.putSerializable("ARG_VVROOM_FILE", file);
            contentFragment.setArguments(args);
            replaceContentFragment(contentFragment);

            VVRouteMsg routeMsg = new VVRouteMsg();
            routeMsg.setUrl("/room/video/" + file.getId());
            bradanexClient.sendRouteMessage(routeMsg);

        } else if (file.isMusic()) {
            // MUSIC
            Fragment contentFragment = new VVPlayerFragment();
            Bundle args = new Bundle();
            args.putSerializable("ARG_VVROOM_FILE", file);
            contentFragment.setArguments(args);
            replaceContentFragment(contentFragment);

            VVRouteMsg routeMsg = new VVRouteMsg();
            routeMsg.setUrl("/room/music/" + file.getId());
            bradanexClient.sendRouteMessage(routeMsg);
        } else if (file.isHackerForScreenShare()) {
            //屏幕共享
            replaceContentFragment(new VVScreenShareFragment());
        } else if (file.isUploadCourseware()) {
            // Opens the image picker under REQUEST_CODE; the chosen images are uploaded in
            // onActivityResult.
            if (contentControlPermissionGrant) {
                //上传课件
                //相机
                ImageSelector.builder()
                        .useCamera(true) // 设置是否使用拍照
                        .setSingle(true)  //设置是否单选
                        .setMaxSelectCount(9) // 图片的最大选择数量
                        .start(MainActivity.this, REQUEST_CODE); // 打开相册
                //相机
                if (enableVideo) {
                    if (!classStarted || videoSilentByServer) {
                    } else {
                        toggleCamera();
                    }
                } else {
                    enableVideo = true;
                    if (enableVideo) {
                        if (!classStarted || videoSilentByServer) {
                            enableVideo = false;
                            return;
                        }
                        toggleCamera();
                    }
                }
            } else {
                //当前没有权限，请申请
                Toast.makeText(MainActivity.this, "您当前没有权限，请先申请", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, R.string.media_not_support, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Icons for the idle state: disabled when the permission is missing, otherwise ready to
     * enable.
     */
    private void showDeviceState() {
        ivCameraControl.setImageResource(noVideoPermission ? R.mipmap.ic_camera_disable : R.mipmap.ic_camera_enable);
        ivPhoneControl.setImageResource(noAudioPermission ? R.mipmap.ic_phone_disable : R.mipmap.ic_phone_enable);
    }

    /**
     * Request code that onRequestPermissionsResult checks before reading grants.
     */
    private static final int ASK_DEVICE_PERMISSION = 0x0a;

    /**
     * Records which of mic, camera and storage are missing and sets the icons. If any one is
     * missing, all three are requested together.
     */
    private void checkAudioCameraPermission() {
        noAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
        noVideoPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        noExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        showDeviceState();
        if (noAudioPermission || noVideoPermission || noExternalStoragePermission) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, ASK_DEVICE_PERMISSION);
        } else {
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != ASK_DEVICE_PERMISSION
                || permissions.length == 0
                || grantResults.length == 0) {
            return;
        }


        for (int idx = 0; idx < permissions.length; idx++) {
            if (permissions[idx].equals(Manifest.permission.RECORD_AUDIO)
                    && grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                noAudioPermission = false;
            } else if (permissions[idx].equals(Manifest.permission.CAMERA)
                    && grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                noVideoPermission = false;
            } else if (permissions[idx].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                noExternalStoragePermission = false;

            }
        }
        showDeviceState();
    }

    /**
     * Clicking a member does nothing in this activity.
     */
    @Override
    public void OnMemberItemClicked(VVUser user) {
    }

    /**
     * Empty listener callbacks: these remote track and peer events cause no change in this
     * activity.
     */
    @Override
    public void onAddRemoteVideoTrack(VideoTrack videoTrack, VVUser peer) {
    }

    @Override
    public void onCurrentPeers(VVPeers vvPeers) {
    }

    @Override
    public void onMediaPeerClose(String peerId) {
    }

    @Override
    public void onNewPeer(VVUser newPeer) {
    }

    @Override
    public void onRemoteAudioPaused(String peerId) {
    }

    @Override
    public void onRemoteAudioResume(String peerId) {
    }

    @Override
    public void onRemoteScreenShareClose(String peerId) {
    }

    @Override
    public void onRemoteVideoClose(String peerId) {
    }

    /**
     * Remote screen-share tracks are received but not shown here.
     */
    @Override
    public void onAddRemoteScreenShareTrack(VideoTrack videoTrack, VVUser peer) {
        // 收到其他人的共享桌面，再做打算吧
    }

    /**
     * Peer departures need no handling in this activity.
     */
    @Override
    public void onRemovePeer(VVUser oldPeer) {
    }

}
