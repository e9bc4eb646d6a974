/*
 * Declares, with no behaviour of its own, the callbacks that a live-classroom screen must
 * implement. These cover room events such as chat messages, courseware changes, member and class
 * changes, and four connection-state hooks that take no arguments.
 */
package com.ksyun.player.now.view;

import android.support.v7.app.AppCompatActivity;

import com.ksyun.player.now.model.RoomFile;
import com.ksyun.player.now.model.live.LiveChatMessageBean;
import com.ksyun.player.now.model.live.LiveClassbeginBean;
import com.ksyun.player.now.model.live.LiveLoginedBean;
import com.ksyun.player.now.model.live.LiveMemberJoinBean;
import com.ksyun.player.now.model.live.LiveMemberleftBean;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * 消息回传
     * @param msg LiveChatMessageBean
     */
    public abstract void chatMessage(LiveChatMessageBean msg);

    /**
     * 演示文稿改变
     * @param type 变更类型（删除或新增）
     * @param file 文件
     */
    public abstract void coursewarechange(int type, RoomFile file);

    /**
     * 禁用聊天
     */
    public abstract void disablechat();

    /**
     * 启用聊天
     */
    public abstract void enablechat();

    /**
     * Carries no payload, unlike classbegin, which receives a LiveClassbeginBean.
     */
    public abstract void classend();

    /**
     * 登录成功
     * @param logined LiveLoginedBean
     */
    public abstract void logined(LiveLoginedBean logined);

    /**
     * 新人加入会议
     * @param memberJoinBean LiveMemberJoinBean
     */
    public abstract void memberJoin(LiveMemberJoinBean memberJoinBean);

    /**
     * 成员离开
     * @param memberleftBean LiveMemberleftBean
     */
    public abstract void memberLeft(LiveMemberleftBean memberleftBean);

    /**
     * 上课通知
     * @param liveClassbeginBean LiveClassbeginBean
     */
    public abstract void classbegin(LiveClassbeginBean liveClassbeginBean);

    /**
     * 被踢出会议
     */
    public abstract void kickmember();

    /**
     * 正在输入
     */
    public abstract void typing();

    /**
     * The connection hooks pass nothing, so an implementation can tell the link state only from
     * which hook was called.
     */
    public abstract void onConnect();

    public abstract void onDisconnect();

    public abstract void onConnectError();

    public abstract void onConnectTimeout();
}
