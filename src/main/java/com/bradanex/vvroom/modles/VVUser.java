package com.bradanex.vvroom.modles;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A member of the room. Two users are equal when their peer ids are equal, whatever else they
 * carry, so a probe holding only a peer id (or a subclass) finds the listed user.
 */
public class VVUser {
    private static final String ROLE_TEACHER = "teacher";
    private static final String ROLE_TUTOR = "tutor";
    private static final String ROLE_STUDENT = "student";
    private static final String ROLE_VISITOR = "visitor";

    private String peerId;
    private String displayName;
    private String role;

    public VVUser() {
    }

    public VVUser(VVUser user) {
        this.peerId = user.peerId;
        this.displayName = user.displayName;
        this.role = user.role;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @JSONField(serialize = false)
    public boolean isTeacher() {
        return ROLE_TEACHER.equals(getRole());
    }

    @JSONField(serialize = false)
    public boolean isTutor() {
        return ROLE_TUTOR.equals(getRole());
    }

    @JSONField(serialize = false)
    public boolean isStudent() {
        return ROLE_STUDENT.equals(getRole());
    }

    @JSONField(serialize = false)
    public boolean isVisitor() {
        return ROLE_VISITOR.equals(getRole());
    }

    /**
     * Teachers and tutors control the content by their role; everyone else needs a grant.
     */
    @JSONField(serialize = false)
    public boolean isNeedPermissionGrant() {
        return !isTeacher() && !isTutor();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VVUser)) {
            return false;
        }
        String otherPeerId = ((VVUser) o).peerId;
        return peerId == null ? otherPeerId == null : peerId.equals(otherPeerId);
    }

    @Override
    public int hashCode() {
        return peerId == null ? 0 : peerId.hashCode();
    }
}
