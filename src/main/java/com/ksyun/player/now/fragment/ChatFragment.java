/*
 * Shows a live room's chat as a scrolling list backed by chatMsgHistory, and sends typed text
 * through the host activity's LiveBradanexProxy. Entries arrive in three ways: typed locally in
 * sendChatMessage, received through onRecTextMessage, or pushed by callers through the two
 * upDataAdapter overloads. Each path goes through notifyAdapter, which refreshes the list, scrolls
 * to the last entry and records that entry's index in currentIndex. onCreateView must run before
 * disablechat or enablechat, because both touch views that it creates.
 */
package com.ksyun.player.now.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.gpy.whiteboard.utils.ToastUtils;
import com.ksyun.player.now.R;
import com.ksyun.player.now.activity.LiveDisplayActivity;
import com.ksyun.player.now.adapter.ChatAdapter;
import com.ksyun.player.now.model.LiveChatMsg;
import com.ksyun.player.now.model.VVAuthResponse;
import com.ksyun.player.now.model.live.LiveChatMessageBean;
import com.ksyun.player.now.proxy.LiveBradanexProxy;
import com.ksyun.player.now.utils.JsonParse;
import com.ksyun.player.now.view.AccountManager;
import com.bradanex.vvroom.IVVListener;
import com.bradanex.vvroom.modles.VVChatMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天fragment
 */

public class ChatFragment extends Fragment implements IVVListener.IVVChatListener, View.OnClickListener {

    private RecyclerView rvChatlist;
    //聊天输入框
    private EditText etMsgContent;
    private ChatAdapter chatAdapter;
    private List<LiveChatMsg> chatMsgHistory = new ArrayList<>();
    //发送按钮
    private TextView tvSendchat;
    /**
     * Index of the last entry shown, or -1 until the first refresh; onHiddenChanged compares it
     * with the current last index to find messages that arrived while the list was hidden.
     */
    private int currentIndex = -1;
    private LiveBradanexProxy lSocketProxy;
    private String displayName;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Both casts of getActivity() in this class require the host to be a LiveDisplayActivity.
        // The display name is read once here and reused for every message echoed locally.
        lSocketProxy = ((LiveDisplayActivity) getActivity()).getLiveBradanexProxy();
        displayName = AccountManager.getInstance().getCurrentUser().getDisplayName();
        //加载布局
        View view = inflater.inflate(R.layout.live_fragment_chat, container, false);
        //初始化控件
        rvChatlist = (RecyclerView) view.findViewById(R.id.rv_chatlist);
        tvSendchat = (TextView) view.findViewById(R.id.tv_sendchat);
        etMsgContent = (EditText) view.findViewById(R.id.et_chattext);
        //设置适配器
        chatAdapter = new ChatAdapter(getActivity(), chatMsgHistory);
        //设置点击监听事件
        tvSendchat.setOnClickListener(this);
        //设置列表数方向
        chatAdapter.setOrientation(rvChatlist);
        //添加适配器
        rvChatlist.setAdapter(chatAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 更新对应的数据源
     */
    public void upDataAdapter(String memberJoin, String memberLeft) {
        LiveChatMsg liveChatMsg = new LiveChatMsg();
        // An entry with null text and a null user name carries only the join and leave strings.
        liveChatMsg.setText(null);
        liveChatMsg.setUserName(null);
        liveChatMsg.setMemberJoin(memberJoin);
        liveChatMsg.setMemberLeft(memberLeft);
        chatMsgHistory.add(liveChatMsg);
        notifyAdapter();
    }

    /**
     * The list exists before the view, so entries that arrive earlier are shown once it is built.
     */
    public void upDataAdapter(LiveChatMsg chatMsg) {
        chatMsgHistory.add(chatMsg);
        notifyAdapter();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Received messages skip the refresh while hidden; showing the list again refreshes it
        // when entries came in since the last one shown.
        if (!hidden && currentIndex != chatMsgHistory.size() - 1) {
            notifyAdapter();
        }
    }

    private void notifyAdapter() {
        if (chatAdapter == null) return;

        chatAdapter.notifyDataSetChanged();
        // Called only right after an add, so size - 1 is never below 0 here.
        chatAdapter.scrollTo(chatMsgHistory.size() - 1);
        currentIndex = chatMsgHistory.size() - 1;
    }

    private void sendChatMessage() {
        //获取输入框中的文字
        String msg = etMsgContent.getText().toString().trim();
        // Input made only of whitespace trims to empty and is dropped, and the box is not cleared.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        //清空输入框中的内容
        etMsgContent.setText("");
        // The local copy is added and shown before the proxy call, so it appears no matter what
        // the send then does.
        LiveChatMsg liveChatMsg = new LiveChatMsg(displayName, msg);
        chatMsgHistory.add(liveChatMsg);
        //显示
        notifyAdapter();

        //发送ws聊天信息
        LiveChatMessageBean chatMessageBean = new LiveChatMessageBean();
        //获取当前用户信息
        VVAuthResponse currentUser = AccountManager.getInstance().getCurrentUser();
        chatMessageBean.setType("txt");
        chatMessageBean.setMessage(msg);
        // The outgoing bean takes its id and name from a fresh getCurrentUser call, unlike the
        // local echo, which uses the name stored in onCreateView.
        chatMessageBean.setMemberId(currentUser.getMemberId());
        chatMessageBean.setDisplayName(currentUser.getDisplayName());

        //将消息解析成json，调用ws接口发送信息
        lSocketProxy.sendChatMessage(JsonParse.BeanToJsonObj(chatMessageBean));
    }


    @Override
    public void onRecTextMessage(VVChatMsg chatMsg) {
        //接收到的信息不为空的时候在数据源添加
        if (chatMsg != null) {
            LiveChatMsg liveChatMsg = new LiveChatMsg();
            liveChatMsg.setText(chatMsg.getText());
            liveChatMsg.setUserName(chatMsg.getUserName());
            chatMsgHistory.add(liveChatMsg);
            //接收到信息更新数据源
            if (!isHidden()) {
                notifyAdapter();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_sendchat:
                //判断当前用户是否被禁言
                boolean disable = ((LiveDisplayActivity) getActivity()).getLiveBradanexProxy().isDisablechat();
                if (!disable) {
                    sendChatMessage();
                } else {
                    ToastUtils.showToast(getActivity(), "您已被禁言");
                }
                break;
        }
    }

    @SuppressLint("ResourceAsColor")
    public void disablechat() {
        //把输入框和发送按钮灰掉，提示已禁言
        etMsgContent.setEnabled(false);
        etMsgContent.setHint(R.string.live_edit_prohibition);
        etMsgContent.setBackgroundColor(getResources().getColor(R.color.live_pad_class_bg));
        tvSendchat.setBackgroundColor(getResources().getColor(R.color.live_pad_class_bg));

    }

    @SuppressLint("ResourceAsColor")
    public void enablechat() {
        etMsgContent.setEnabled(true);
        etMsgContent.setHint(R.string.live_edit_say);
        // Puts back the drawable background that disablechat replaced with a flat color, and gives
        // the send button its normal color again.
        etMsgContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg));
        tvSendchat.setBackgroundColor(getResources().getColor(R.color.pad_class_main_button));

    }
}
