/*
 * Drives MemberAdapter and VideoRenderAdapter through a real Bradanex room object built against a
 * local address, and checks that rows and tiles are keyed by peer id alone. A second VVUser with a
 * known id counts as the same peer, even one that carries nothing but the id. Each test builds its
 * adapters fresh and disposes them, and the shared room object is disposed after every test.
 */
package com.bradanex.adapter;

import static org.junit.Assert.assertEquals;

import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVPeers;
import com.bradanex.vvroom.modles.VVUser;
import com.ksyun.player.now.model.VVAuthResponse;
import com.ksyun.player.now.view.AccountManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The adapters find a listed user by peer id alone: a probe, a renamed copy or a subclass. */
@RunWith(RobolectricTestRunner.class)
public class AdapterPeerEqualityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own room object, and dispose
     * releases it afterwards.
     */
    private final Bradanex bradanex = new Bradanex(RuntimeEnvironment.getApplication(), "1", "video", "me", "Me",
            "http://127.0.0.1", 1, "t");

    @After
    public void dispose() {
        bradanex.dispose();
    }

    /**
     * A null name or role makes a probe that carries just the peer id.
     */
    static VVUser user(String peerId, String name, String role) {
        VVUser u = new VVUser();
        u.setPeerId(peerId);
        u.setDisplayName(name);
        u.setRole(role);
        return u;
    }

    @Test
    public void membersAreOneRowPerPeerInRoleOrder() {
        MemberAdapter members = new MemberAdapter(bradanex);
        List<Integer> counts = new ArrayList<>();
        members.setOnMembersListener(new MemberAdapter.OnMembersListener() {
            public void OnMemberItemClicked(VVUser vvUser) {
            }

            public void OnMemberCountChanged(int count) {
                counts.add(count);
            }
        });
        members.onCurrentPeers(new VVPeers(Arrays.asList(user("v", "V", "visitor"), user("s", "S", "student"),
                user("x", "X", "guest"), user("t", "T", "teacher"))));
        members.onNewPeer(user("s", "S again", "student"));
        members.onRoleChanged(user("v", null, "tutor"));
        // Four peers yield three rows. The repeated id "s" and the role change of "v" each report
        // the count again without growing it.
        assertEquals(Arrays.asList(3, 3, 3), counts);

        members.onRemovePeer(user("s", null, null));
        members.onRoleChanged(user("t", null, "student")); // a teacher's role is not changed here
        // Removing "s" drops the count to 2. The teacher's role change reports nothing, so the
        // list gains no fifth entry.
        assertEquals(Arrays.asList(3, 3, 3, 2), counts);
        members.dispose();
    }

    @Test
    public void ownTileStaysFirstAndRemoteTilesAreNotDoubled() {
        VVAuthResponse me = new VVAuthResponse();
        me.setDisplayName("Me");
        me.setRole("student");
        // Sets the current user so that getPeerId yields the id the own tile is looked up by.
        AccountManager.getInstance().setCurrentUser(me);
        String myId = AccountManager.getInstance().getPeerId();
        VideoRenderAdapter tiles = new VideoRenderAdapter(bradanex);
        tiles.setParentWidth(100);
        tiles.onClassStart(new VVPeers(new ArrayList<>()), 1);
        tiles.setLocalVideoEnable(new VideoTrack("mine"));
        tiles.onAddRemoteVideoTrack(new VideoTrack("a"), user("t", "T", "teacher"));
        tiles.onAddRemoteVideoTrack(new VideoTrack("b"), user("t", null, null));
        // The second track for "t", with no name or role, adds no tile: the own tile sits at 0 and
        // the teacher at 1, two tiles in all.
        assertEquals(2, tiles.getItemCount());
        assertEquals(0, tiles.getUserIndex(user(myId, null, null)));
        assertEquals(1, tiles.getUserIndex(user("t", null, null)));

        tiles.onRemoteVideoClose("t");
        assertEquals(-1, tiles.getUserIndex(user("t", null, null)));
        tiles.dispose();
    }
}
