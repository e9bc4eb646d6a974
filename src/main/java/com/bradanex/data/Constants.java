/*
 * Defines shared string constants: keys named for intent extras such as orientation, room number,
 * password, nick name and role, plus the teacher and student role values.
 */
package com.bradanex.data;

public class Constants {

    public final static String INTENT_ORIENTATION = "screen_orientation";

    public final static String INTENT_ROOM_NUMBER = "room_number";

    public final static String INTENT_ROOM_PASSWORD="room_password";

    public final static String INTENT_NICK_NAME = "nick_name";

    public final static String INTENT_ROLE = "role";

    public final static String INTENT_ROLE_TEACHER = "role_teacher";

    public final static String INTENT_ROLE_STUDENT = "role_student";

    public final static String INTENT_ROOM_BASE64 = "s";
}
