/*
 * Feeds member-join, member-left and chat events to the live room's proxy, either directly or as
 * teacher socket events, and checks which of them reach the chat list and how chat muting follows
 * the listed users.
 */
package com.ksyun.player.now.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.ksyun.player.now.R;
import com.ksyun.player.now.activity.LiveDisplayActivity;
import com.ksyun.player.now.model.live.LiveChatMessageBean;
import com.ksyun.player.now.model.live.LiveMemberJoinBean;
import com.ksyun.player.now.model.live.LiveMemberleftBean;
import com.ksyun.player.now.utils.JsonParse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.LiveRoom;

@RunWith(RobolectricTestRunner.class)
public class LiveBradanexProxyTest extends LiveRoom {

    /**
     * Builds the memberInfo object that the join and left beans are parsed from; the display name
     * is "M" plus the id.
     */
    private static JSONObject member(String id) throws Exception {
        return new JSONObject().put("memberInfo", new JSONObject().put("memberId", id).put("displayName", "M" + id));
    }

    @Test
    public void eventsAboutThisMemberAreDroppedOthersReachTheChat() throws Exception {
        LiveDisplayActivity a = enter("200001", "live1");
        LiveBradanexProxy proxy = a.getLiveBradanexProxy();
        RecyclerView list = a.findViewById(R.id.rv_chatlist);
        // myId is the id the teacher saw this app join with, so all three events here are about
        // this member and the list must stay empty.
        proxy.setMemberJoinData(JsonParse.jsonObjToBean(LiveMemberJoinBean.class, member(myId)));
        proxy.setMemberleftData(JsonParse.jsonObjToBean(LiveMemberleftBean.class, member(myId)));
        proxy.setChatMessageBeanData(JsonParse.jsonObjToBean(LiveChatMessageBean.class,
                new JSONObject().put("memberId", myId).put("displayName", "Ann").put("message", "echo")));
        assertEquals(0, list.getAdapter().getItemCount());

        proxy.setMemberJoinData(JsonParse.jsonObjToBean(LiveMemberJoinBean.class, member("900")));
        proxy.setMemberleftData(JsonParse.jsonObjToBean(LiveMemberleftBean.class, member("900")));
        proxy.setChatMessageBeanData(JsonParse.jsonObjToBean(LiveChatMessageBean.class,
                new JSONObject().put("memberId", "900").put("displayName", "M900").put("message", "hi")));
        // The join, the leave and the chat message from member 900 each add one row in that order,
        // so the message is row 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(rowText(list, 2).contains("hi"));
    }

    @Test
    public void listedMuteActsOnlyOnThisMemberWhenListedEveryoneTypeActsOnAll() throws Exception {
        LiveDisplayActivity a = enter("200001", "live1");
        EditText box = a.findViewById(R.id.et_chattext);
        // A mute that lists only another member leaves the box enabled and the proxy's flag off.
        teacherSends("disablechat", "{type: 1, users: ['900']}");
        assertTrue(box.isEnabled());
        assertFalse(a.getLiveBradanexProxy().isDisablechat());

        teacherSends("disablechat", "{type: 1, users: ['900', '" + myId + "']}");
        assertFalse(box.isEnabled());
        // Re-enabling only 900 leaves this member, who was muted by the previous list, still
        // muted.
        teacherSends("enablechat", "{type: 1, users: ['900']}");
        assertFalse(box.isEnabled());
        assertTrue(a.getLiveBradanexProxy().isDisablechat());

        // Type 0 carries no users and lifts the mute for everyone, this member included.
        teacherSends("enablechat", "{type: 0}");
        assertTrue(box.isEnabled());
        assertFalse(a.getLiveBradanexProxy().isDisablechat());
    }
}
