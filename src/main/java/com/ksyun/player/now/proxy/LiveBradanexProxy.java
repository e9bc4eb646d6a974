/*
 * Bridges a Socket.IO room connection to LiveDisplayActivity. setSocketListener attaches one
 * listener per server event and then connects; most listeners parse the first event argument as a
 * JSON object into a bean and, on the activity's UI thread, hand it to a set...Data method. Those
 * methods filter by the local member id cached from the logined event, and they keep room-start,
 * auto-play, duration and mute state that callers read through getters. getInstance creates the
 * single shared instance, and onDestroy tears it down by removing the listeners and clearing the
 * socket and instance, so a later getInstance builds a new proxy.
 */
package com.ksyun.player.now.proxy;

import android.util.Log;

import com.ksyun.player.now.activity.LiveDisplayActivity;
import com.ksyun.player.now.model.EmitterListener;
import com.ksyun.player.now.model.RoomFile;
import com.ksyun.player.now.model.live.LiveChatMessageBean;
import com.ksyun.player.now.model.live.LiveClassbeginBean;
import com.ksyun.player.now.model.live.LiveCoursewarechangeBean;
import com.ksyun.player.now.model.live.LiveDisablechatBean;
import com.ksyun.player.now.model.live.LiveEnablechatBean;
import com.ksyun.player.now.model.live.LiveErrorBean;
import com.ksyun.player.now.model.live.LiveKickmemberBean;
import com.ksyun.player.now.model.live.LiveLoginedBean;
import com.ksyun.player.now.model.live.LiveMemberJoinBean;
import com.ksyun.player.now.model.live.LiveMemberleftBean;
import com.ksyun.player.now.model.live.LiveTypingBean;
import com.ksyun.player.now.utils.JsonParse;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class LiveBradanexProxy implements EmitterListener {

    /**
     * Shared instance. It stays null until the first getInstance call and is reset to null by
     * onDestroy.
     */
    private static LiveBradanexProxy instance;

    private Socket mSocket;

    /**
     * Every UI-bound listener posts its work through this activity's runOnUiThread, so the
     * set...Data methods run on the main thread.
     */
    private LiveDisplayActivity activity;

    /**
     * The room state in these three fields is written by setLoginedData and by
     * setclassbeginBeanData when it accepts an event.
     */
    private boolean isAutoPlay;

    private boolean isRoomStart;

    private long StartDuration;

    /**
     * Lock used only by getInstance to guard creation of the shared instance.
     */
    public static Object object = new Object();

    /**
     * Type code 0. For courseware changes it selects the delete path; for chat enable and disable
     * it selects the everyone path.
     */
    private static final int FILEDELETETYPE = 0;

    /**
     * Type code 1. For courseware changes it selects the add path; for chat enable and disable it
     * selects the listed-members path.
     */
    private static final int FILADDTYPE = 1;

    /**
     * Local member id, set from the logined payload. The leave, join, chat, kick and mute filters
     * call equals on it, so they rely on a logined event having arrived first.
     */
    private String memberId;

    /**
     * True while the local member is muted, either by a room-wide mute or by being listed in a
     * per-member mute.
     */
    private boolean isDisablechat;

    private LiveBradanexProxy(LiveDisplayActivity activity, Socket mSocket) {

        this.mSocket = mSocket;
        this.activity = activity;

    }

    /**
     * The activity and socket arguments are used only when no instance exists. Later calls return
     * the existing proxy, with its original activity and socket, until onDestroy clears it.
     */
    public static LiveBradanexProxy getInstance(LiveDisplayActivity activity,Socket mSocket) {
        if (instance== null) {
            synchronized (object) {
                if (instance == null) {
                    instance = new LiveBradanexProxy(activity,mSocket);
                }
            }
        }
        return instance;
    }

    /**
     * All handlers are attached before connect() so that the connect event and the first server
     * events already have a listener. Calling this after onDestroy fails because mSocket is then
     * null.
     */
    public void setSocketListener(){

        mSocket.on(Socket.EVENT_CONNECT,onConnect());
        mSocket.on(Socket.EVENT_DISCONNECT,onDisconnect());
        mSocket.on(Socket.EVENT_CONNECT_ERROR,onConnectError());
        mSocket.on(Socket.EVENT_CONNECT_TIMEOUT,onConnectTimeout());
        mSocket.on("err", onError());
        mSocket.on("typing",typing());
        mSocket.on("logined",logined());
        mSocket.on("classend",classend());
        mSocket.on("memberLeft",memberLeft());
        mSocket.on("memberJoin",memberJoin());
        mSocket.on("kickmember",kickmember());
        mSocket.on("classbegin",classbegin());
        mSocket.on("enablechat",enablechat());
        mSocket.on("chatMessage",chatMessage());
        mSocket.on("disablechat",disablechat());
        mSocket.on("coursewarechange",coursewarechange());
        mSocket.connect();
    }

    @Override
    public Emitter.Listener logined() {
        return new Emitter.Listener(){

            @Override
            public void call(final Object... args) {

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // args[0] is cast to JSONObject, so the server must send an object as the
                        // first argument of this event.
                        LiveLoginedBean loginedBean = JsonParse.jsonObjToBean(LiveLoginedBean.class,(JSONObject)args[0]);
                        setLoginedData(loginedBean);
                    }
                });
            }

        };
    }

    @Override
    public Emitter.Listener memberLeft() {
        return new Emitter.Listener(){
            @Override
            public void call(final Object... args) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LiveMemberleftBean leftBean = JsonParse.jsonObjToBean(LiveMemberleftBean.class,(JSONObject)args[0]);
                        setMemberleftData(leftBean);
                    }
                });


            }

        };
    }

    @Override
    public Emitter.Listener memberJoin() {
        return new Emitter.Listener(){
            @Override
            public void call(final Object... args) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LiveMemberJoinBean joinBean = JsonParse.jsonObjToBean(LiveMemberJoinBean.class,(JSONObject)args[0]);
                        setMemberJoinData(joinBean);
                    }
                });

            }

        };
    }

    @Override
    public Emitter.Listener chatMessage() {
        return new Emitter.Listener(){
            @Override
            public void call(final Object... args) {

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LiveChatMessageBean messageBean = JsonParse.jsonObjToBean(LiveChatMessageBean.class,(JSONObject)args[0]);
                        setChatMessageBeanData(messageBean);
                    }
                });

            }

        };
    }

    @Override
    public Emitter.Listener typing() {
        return new Emitter.Listener(){
            @Override
            public void call(final Object... args) {

                // Typing events are only logged; their payload is not parsed.
                Log.e("111111111","正在输入");

            }

        };
    }

    @Override
    public Emitter.Listener classbegin() {
        return new Emitter.Listener(){

            @Override
            public void call(final Object... args) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LiveClassbeginBean bean =JsonParse.jsonObjToBean(LiveClassbeginBean.class,(JSONObject)args[0]);
                        setclassbeginBeanData(bean);
                    }
                });

            }

        };
    }

    @Override
    public Emitter.Listener classend() {
        return new Emitter.Listener(){
            @Override
            public void call(final Object... args) {

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // classend carries no parsed payload; the activity is simply told that the
                        // class ended.
                        activity.classend();
                    }
                });

            }

        };
    }

    @Override
    public Emitter.Listener kickmember() {
        return new Emitter.Listener(){

            @Override
            public void call(final Object... args) {
                // The kick bean is parsed and checked on the UI thread, the same way as the other
                // event handlers.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LiveKickmemberBean bean =JsonParse.jsonObjToBean(LiveKickmemberBean.class,(JSONObject)args[0]);
                        setKickmemberBeanData(bean);
                    }
                });

            }

        };
    }

    @Override
    public Emitter.Listener disablechat() {
        return new Emitter.Listener(){
            @Override
            public void call(final Object... args) {

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LiveDisablechatBean bean =JsonParse.jsonObjToBean(LiveDisablechatBean.class,(JSONObject)args[0]);
                        setDisablechatBeanData(bean);
                    }
                });


            }

        };
    }



    @Override
    public Emitter.Listener enablechat() {
        return new Emitter.Listener(){
            @Override
            public void call(final Object... args) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LiveEnablechatBean bean =JsonParse.jsonObjToBean(LiveEnablechatBean.class,(JSONObject)args[0]);
                        setEnableChatBeanData(bean);
                    }
                });

            }

        };
    }

    @Override
    public Emitter.Listener coursewarechange() {
        return new Emitter.Listener(){

            @Override
            public void call(final Object... args) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LiveCoursewarechangeBean bean =JsonParse.jsonObjToBean(LiveCoursewarechangeBean.class,(JSONObject)args[0]);
                        setCoursewareBeanData(bean);

                    }
                });




            }

        };
    }

    @Override
    public Emitter.Listener onConnect() {
        return new Emitter.Listener() {
            @Override
            public void call(Object... args) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            activity.onConnect();
                            Log.e("111111111","连接成功");

                        }
                    });

            }

        };
    }

    @Override
    public Emitter.Listener onDisconnect() {
        return new Emitter.Listener() {
            @Override
            public void call(Object... args) {

                // The posted runnable does nothing, so a disconnect changes no proxy or activity
                // state.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

        };
    }

    @Override
    public Emitter.Listener onConnectError() {
        return new Emitter.Listener() {
            @Override
            public void call(Object... args) {

                // Connection errors are only logged; no state changes and the activity is not
                // notified.
                Log.e("111111111","连接异常");

            }
        };
    }

    public Emitter.Listener onError(){
        return new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Unlike the other parsed events, this runs on the socket's callback thread rather
                // than being posted to the UI thread.
                LiveErrorBean errorBean = JsonParse.jsonObjToBean(LiveErrorBean.class,(JSONObject)args[0]);
                Log.e("111111111","错误日志:"+errorBean.toString());
            }
        };
    }

    @Override
    public Emitter.Listener onConnectTimeout() {
        return new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.e("111111111","连接超时");
            }

        };

    }

    /**
     * Disconnects first, then removes the listeners, then drops the socket and the shared
     * instance. Afterwards setSocketListener and sendChatMessage on this object would fail on the
     * null socket; callers must obtain a new proxy through getInstance.
     */
    public void onDestroy() {
        mSocket.disconnect();
        // Each event's listeners are all removed, so none keeps firing or holds the activity.
        mSocket.off(Socket.EVENT_CONNECT);
        mSocket.off(Socket.EVENT_DISCONNECT);
        mSocket.off(Socket.EVENT_CONNECT_ERROR);
        mSocket.off(Socket.EVENT_CONNECT_TIMEOUT);
        mSocket.off("err");
        mSocket.off("logined");
        mSocket.off("memberLeft");
        mSocket.off("memberJoin");
        mSocket.off("kickmember");
        mSocket.off("classbegin");
        mSocket.off("classend");
        mSocket.off("chatMessage");
        mSocket.off("disablechat");
        mSocket.off("enablechat");
        mSocket.off("typing");
        mSocket.off("coursewarechange");
        mSocket = null;
        instance = null;
    }

    /**
     * Caches room state and the local member id before notifying the activity, so code the
     * activity runs next can already read the getters and the member filters.
     */
    public void setLoginedData(LiveLoginedBean loginedBean){
        isAutoPlay = loginedBean.isAutoPlay();
        isRoomStart = loginedBean.isRoomStart();
        StartDuration = loginedBean.getRoomStartDuration();
        memberId = loginedBean.getMemberInfo().getMemberId();
        activity.logined(loginedBean);
    }

    public void setMemberleftData(LiveMemberleftBean leftBean){
        // Events about the local member are dropped. For example, with memberId "a", a leave for
        // "b" is forwarded and a leave for "a" is not.
        String id = leftBean.getMemberInfo().getMemberId();
        if (!memberId.equals(id)){
            activity.memberLeft(leftBean);
        }
    }

    public void setMemberJoinData(LiveMemberJoinBean joinBean){
        String id = joinBean.getMemberInfo().getMemberId();
        if (!memberId.equals(id)){
            activity.memberJoin(joinBean);
        }
    }

    public void setChatMessageBeanData(LiveChatMessageBean messageBean){
        // The sender's id comes directly from the message bean, so the local member's own messages
        // echoed by the server are not shown a second time.
        String id = messageBean.getMemberId();
        if (!memberId.equals(id)){
            activity.chatMessage(messageBean);
        }
    }

    public void setclassbeginBeanData(LiveClassbeginBean classbeginBean){
        // A classbegin payload whose roomStart is false is ignored completely, leaving the cached
        // state and the activity untouched.
        if (classbeginBean.isRoomStart()){
            isAutoPlay = classbeginBean.isAutoPlay();
            isRoomStart = classbeginBean.isRoomStart();
            StartDuration = classbeginBean.getRoomStartDuration();
            activity.classbegin(classbeginBean);
        }
    }

    public void setKickmemberBeanData(LiveKickmemberBean kickmemberBean){
        // Unlike the join and leave filters, this acts only when the id matches the local member.
        String id = kickmemberBean.getMembeId();
        if (memberId.equals(id)){
            activity.kickmember();
        }
    }

    /**
     * 类型0对所有人禁言，类型1只对列出的成员禁言
     */
    private void setDisablechatBeanData(LiveDisablechatBean disablechatBean){
        int type = disablechatBean.getType();
        // Type 0 mutes everyone, the local member included, with no check of the user list.
        if (FILEDELETETYPE == type){
            isDisablechat = true;
            activity.disablechat();
        } else if (FILADDTYPE == type){
            // Type 1 mutes the local member only if it appears in the list; the loop stops at the
            // first match. Any type other than 0 or 1 is ignored.
            for (String id:disablechatBean.getUsers()){
                if (memberId.equals(id)){
                    activity.disablechat();
                    isDisablechat = true;
                    break;
                }
            }
        }
    }

    /**
     * 类型0对所有人解除禁言，类型1只对列出的成员解除禁言
     */
    private void setEnableChatBeanData(LiveEnablechatBean enablechatBean){
        int type = enablechatBean.getType();
        // Type 0 unmutes everyone, which clears the flag even if the earlier mute was per-member.
        if (FILEDELETETYPE == type){
            isDisablechat = false;
            activity.enablechat();
        } else if (FILADDTYPE == type){
            // Type 1 unmutes only if the local member is listed; otherwise isDisablechat keeps its
            // previous value.
            for (String id:enablechatBean.getUsers()){
                if (memberId.equals(id)){
                    activity.enablechat();
                    isDisablechat = false;
                    break;
                }
            }
        }
    }

    private void setCoursewareBeanData(LiveCoursewarechangeBean coursewareBean){
        // Any type other than 0 or 1 changes nothing.
        int type = coursewareBean.getType();
        if (FILEDELETETYPE == type){
            int id = coursewareBean.getData().getId();
            RoomFile roomFile = new RoomFile();
            // For a delete only the id is needed; the int becomes a string, for example 42 becomes
            // "42".
            roomFile.setId(String.valueOf(id));
            activity.coursewarechange(FILEDELETETYPE,roomFile);
        } else if (FILADDTYPE == type){
            int id = coursewareBean.getData().getId();
            String title = coursewareBean.getData().getTitle();
            String mime = coursewareBean.getData().getMime();
            coursewareBean.getData().getExt();
            // For an add, the id, title and MIME type are copied into a new RoomFile before the
            // activity is told.
            RoomFile roomFile = new RoomFile();
            roomFile.setId(String.valueOf(id));
            roomFile.setTitle(title);
            roomFile.setMine(mime);
            activity.coursewarechange(FILADDTYPE,roomFile);
        }
    }

    /**
     * Holds the value from the latest login or accepted classbegin event, and false before either
     * arrives.
     */
    public boolean getRoomStartStatus(){
        return isRoomStart;
    }

    public long getStartDuration(){
        return StartDuration;
    }

    /**
     * Reflects only the chat enable and disable events seen since this proxy was created.
     */
    public boolean isDisablechat() {
        return isDisablechat;
    }

    /**
     * 发送聊天信息
     * @param jsonObject
     */
    public void sendChatMessage(JSONObject jsonObject){
        // The JSON object is wrapped in an Object array so it goes out as the single argument of
        // the chatMessage event.
        mSocket.emit("chatMessage", new Object[]{jsonObject});
    }

    public void typing(LiveTypingBean typingBean){

    }

}
