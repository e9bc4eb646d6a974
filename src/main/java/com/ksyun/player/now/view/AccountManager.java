/*
 * Holds the signed-in user, the room id and the member id in one lazily created shared instance,
 * and mirrors the user and room id into a named preference cache through PreUtils. init must run
 * first: it stores the Context that setCurrentUser and setRoomId later pass to the cache, and it
 * reloads both values that an earlier run wrote. When no user is held, the getters fall back to
 * empty strings or zero. Any user that getCurrentUser hands out carries the per-process peer id.
 */
package com.ksyun.player.now.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ksyun.player.now.model.VVAuthResponse;
import com.bradanex.utils.PreUtils;

import java.util.Random;

public class AccountManager {

    /**
     * Kept both in memory and in the cache under KEY_ROOM_ID, and restored by init.
     */
    private String roomId;

    /**
     * Held only in memory; nothing here writes it to the cache.
     */
    private String memberId;

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    private static AccountManager instance;
    private VVAuthResponse currentUser;
    private final static String KEY_ROOM_ID = "room_id";
    private final static String KEY_USER_INFO = "user_info";
    private final static String KEY_PEER_ID = "peer_id";
    private static final String USER_CACHE_NAME = "bradanex_rrom";
    private Context context;
    /**
     * Lock used for the second null check in getInstance.
     */
    public static final Object object = new Object();
    /**
     * A random non-negative number chosen once when the class loads, so every caller in this
     * process sees the same peer id and a new process gets a new one.
     */
    private static final String peerId = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));

    private AccountManager() {

    }

    /**
     * Checks instance before and after taking the lock, so only early callers synchronise and only
     * the first one inside the lock builds the instance.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (object) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }

        return instance;
    }

    public void init(Context context) {
        this.context = context;
        currentUser = PreUtils.readFromCache(context, USER_CACHE_NAME, KEY_USER_INFO, VVAuthResponse.class);
        roomId = PreUtils.readFromCache(context, USER_CACHE_NAME, KEY_ROOM_ID);
    }

    public void setCurrentUser(VVAuthResponse currentUser) {
        this.currentUser = currentUser;
        // A null user means logging out: the serialised user and the separate token entry are both
        // removed from the cache.
        if (currentUser == null) {
            Log.e("setCurrentUser", " null ");
            PreUtils.clearCache(context, USER_CACHE_NAME, KEY_USER_INFO);
            PreUtils.clearCache(context, USER_CACHE_NAME, VVAuthResponse.getKeyTokenId());
        } else {
            // Stores the whole user and, separately, its token under the key that VVAuthResponse
            // supplies.
            Log.e("setCurrentUser", " not null ");
            PreUtils.writeToCache(context, USER_CACHE_NAME, this.currentUser, KEY_USER_INFO);
            PreUtils.writeToCache(context, USER_CACHE_NAME, this.currentUser.getToken(), VVAuthResponse.getKeyTokenId());
        }
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
        // Null and empty are treated alike and clear the cached entry rather than storing an empty
        // value.
        if (TextUtils.isEmpty(this.roomId)) {
            PreUtils.clearCache(context, USER_CACHE_NAME, KEY_ROOM_ID);
        } else {
            PreUtils.writeToCache(context, USER_CACHE_NAME, this.roomId, KEY_ROOM_ID);
        }
    }

    public VVAuthResponse getCurrentUser() {
        if (currentUser != null) {
            // The peer id is stamped on every read, so the returned user matches getPeerId even
            // when it was loaded from the cache.
            currentUser.setPeerId(peerId);
        }
        return currentUser;
    }

    public String getRoomId() {
        return TextUtils.isEmpty(roomId) ? "" : roomId;

    }

    public String getServer() {
        return currentUser != null && currentUser.getWss() != null ? currentUser.getWss().getServer() : "";
    }

    public long getPort() {
        return currentUser != null && currentUser.getWss() != null ? currentUser.getWss().getPort() : 0;
    }

    public String getToken() {
        return currentUser != null ? currentUser.getToken() : "";
    }

    public String getPeerId() {
        return peerId;
    }
}
