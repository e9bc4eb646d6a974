/*
 * Keeps a RecyclerView of room members in step with peer events from Bradanex. Each event
 * (onCurrentPeers, onNewPeer, onRemovePeer, onRoleChanged) edits the per-role lists. Each event
 * that changes them then calls onMemberChanged, which rebuilds members, refreshes the view and
 * reports the new count. Rows are bound from members by position, and a row click passes that
 * row's bound user to the OnMembersListener.
 */
package com.bradanex.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanex.vvroom.IVVListener;
import com.bradanex.vvroom.R;
import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVPeers;
import com.bradanex.vvroom.modles.VVUser;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Logging;

/**
 * Keeps one list per role and shows their concatenation: teachers, then tutors, students and
 * visitors. The constructor registers this adapter with Bradanex, so dispose() must be called to
 * unregister it.
 */
public class MemberAdapter extends RecyclerView.Adapter implements IVVListener.IVVMembersListener {
    private static final String TAG = MemberAdapter.class.getSimpleName();
    private List<VVUser> teachers = new ArrayList<>();
    private List<VVUser> tutors = new ArrayList<>();
    private List<VVUser> students = new ArrayList<>();
    private List<VVUser> visitors = new ArrayList<>();
    /**
     * This snapshot is rebuilt by onMemberChanged. Rows and getItemCount read only this list, so
     * edits to the role lists show only after a rebuild.
     */
    private List<VVUser> members = new ArrayList<>();
    private Bradanex bradanex;
    private OnMembersListener onMembersListener;


    public MemberAdapter(Bradanex bradanex) {
        this.bradanex = bradanex;
        this.bradanex.addBradanexListener(this);
    }

    /**
     * Clears the Bradanex reference, so call this only once.
     */
    public void dispose(){
        bradanex.removeBradanexListener(this);
        bradanex = null;
    }

    public void setOnMembersListener(OnMembersListener onMembersListener) {
        this.onMembersListener = onMembersListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member, parent, false);
        return new ViewMemberHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewMemberHolder viewMemberHolder = (ViewMemberHolder) holder;
        viewMemberHolder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public void onCurrentPeers(VVPeers peers) {
        // All peers of the snapshot are filed first, then the view is rebuilt and notified once
        // rather than per peer. A null snapshot or null peer list leaves everything unchanged.
        if (peers == null || peers.getPeers() == null) {
            return;
        }
        for (VVUser p : peers.getPeers()) {
            onNewPeerImpl(p);
        }
        onMemberChanged();
    }

    /**
     * Files the peer under its role's list without refreshing anything, so a caller must follow
     * with onMemberChanged. A peer with none of the four roles is dropped.
     */
    public void onNewPeerImpl(VVUser peer) {
        if (peer == null) {
            return;
        }
        List<VVUser> peers = null;
        if (peer.isTeacher()) {
            peers = teachers;
        } else if (peer.isTutor()) {
            peers = tutors;
        } else if (peer.isStudent()) {
            peers = students;
        } else if (peer.isVisitor()) {
            peers = visitors;
        }
        if (peers == null) {
            return;
        }
        // Removing before adding keeps one entry per peer as judged by equals. A peer already
        // listed is replaced by the new object and moves to the end of its list.
        peers.remove(peer);
        peers.add(peer);
    }

    private void onMemberChanged() {
        // For example, two teachers and three students give five rows, with the teachers at
        // positions 0 and 1 and the students at 2 to 4.
        members = new ArrayList<>();
        members.addAll(teachers);
        members.addAll(tutors);
        members.addAll(students);
        members.addAll(visitors);
        notifyDataSetChanged();
        if (onMembersListener != null) {
            onMembersListener.OnMemberCountChanged(members.size());
        }
    }


    @Override
    public void onNewPeer(VVUser peer) {
        if (peer == null) {
            return;
        }
        onNewPeerImpl(peer);
        onMemberChanged();
    }

    @Override
    public void onRemovePeer(VVUser peer) {
        // The peer's role isn't checked, so it is removed from all four lists. The view is
        // refreshed even if the peer was in none of them.
        teachers.remove(peer);
        tutors.remove(peer);
        students.remove(peer);
        visitors.remove(peer);
        onMemberChanged();
    }

    @Override
    public void onRoleChanged(VVUser peer) {
        if (peer == null || TextUtils.isEmpty(peer.getPeerId())) {
            return;
        }
        // Only students and visitors are searched, so a role change for a teacher or tutor is
        // logged and ignored. The listed object, found by equals, takes the new role and is
        // re-filed through onNewPeerImpl. It keeps its other fields and lands at the end of its
        // new role's list.
        VVUser dstPeer = null;
        int index = students.indexOf(peer);
        if (index != -1) {
            dstPeer = students.get(index);
            students.remove(peer);
        } else {
            index = visitors.indexOf(peer);
            if (index != -1) {
                dstPeer = visitors.get(index);
                visitors.remove(peer);
            }
        }
        if (dstPeer != null) {
            Logging.d(TAG, "peer found in students or visitors, change");
            dstPeer.setRole(peer.getRole());
            onNewPeerImpl(dstPeer);
            onMemberChanged();
        } else {
            Logging.w(TAG, "peer not found in students or visitors");
        }
    }


    private class ViewMemberHolder extends RecyclerView.ViewHolder {
        private ImageView ivRole;
        private TextView tvDiaplayName;
        /**
         * Holds the user from the last bind. The click listener reads it, so a click reports
         * whoever the row currently shows.
         */
        private VVUser vvUser;

        public ViewMemberHolder(View view) {
            super(view);
            ivRole = view.findViewById(R.id.roleImage);
            tvDiaplayName = view.findViewById(R.id.displayName);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onMembersListener != null && vvUser != null) {
                        onMembersListener.OnMemberItemClicked(vvUser);
                    }
                }
            });
        }

        public void bindView(int position) {
            vvUser = members.get(position);
            ivRole.setVisibility(View.VISIBLE);
            tvDiaplayName.setVisibility(View.VISIBLE);
            // Roles are checked in the same order onNewPeerImpl uses to file users, so the icon
            // matches the list the user sits in.
            if (vvUser.isTeacher()) {
                ivRole.setImageResource(R.drawable.ic_member_teacher);
            } else if (vvUser.isTutor()) {
                ivRole.setImageResource(R.drawable.ic_member_tutor);
            } else if (vvUser.isStudent()) {
                ivRole.setImageResource(R.drawable.ic_member_student);
            } else if (vvUser.isVisitor()) {
                ivRole.setImageResource(R.drawable.ic_member_visitor);
            }
            tvDiaplayName.setText(vvUser.getDisplayName());
        }
    }

    /**
     * OnMemberCountChanged receives the size of members after each rebuild. OnMemberItemClicked
     * receives the user bound to the clicked row.
     */
    public interface OnMembersListener {
        void OnMemberItemClicked(VVUser vvUser);
        void OnMemberCountChanged(int count);
    }

}
