/*
 * Checks that the room-files call needs the login token, and that an upload made through
 * RetrofitFactory's API appears in that list.
 */
package com.ksyun.player.now.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradanex.utils.RetrofitFactory;
import com.ksyun.player.now.utils.ServerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import testing.WithServers;

/** The REST rules the login rests on, through the app's ServerAPIs (VVRoomApplication's and RetrofitFactory's). */
@RunWith(RobolectricTestRunner.class)
public class ServerAPITest extends WithServers {

    @Test
    public void roomSourcesNeedTheLoginTokenAndListAnUpload() throws Exception {
        ServerAPI api = ServerUtils.getServerAPI();
        // A wrong token is answered with a body that reports failure and carries a message.
        BaseServerRes<RoomFileSources> refused = api.roomFiles("100001", "not-a-token").execute().body();
        assertFalse(refused.isSuccess());
        assertFalse(refused.getMessage().isEmpty());

        // The token from logging in to room 100001 is the one roomFiles accepts, and the count
        // read now is the baseline for the upload.
        String token = api.login("100001", "student1").execute().body().getData().getToken();
        int before = api.roomFiles("100001", token).execute().body().getData().getSources().size();

        // as MainActivity uploads a picked picture
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // One form part named "file", with file name board.png and type image/png; the stored file
        // comes back titled with that name and counts as an image.
        List<MultipartBody.Part> parts = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "board.png", RequestBody.create(MediaType.parse("image/png"), png))
                .build().parts();
        RoomFile uploaded = RetrofitFactory.getInstence().API().postImages("100001", parts).execute().body().getData();
        assertEquals("board.png", uploaded.getTitle());
        assertTrue(uploaded.isImage());

        List<RoomFile> sources = api.roomFiles("100001", token).execute().body().getData().getSources();
        assertEquals(before + 1, sources.size());
        // The upload is appended at the end, so with 3 files listed before, it sits at index 3 of
        // 4.
        assertEquals(uploaded.getId(), sources.get(before).getId());
    }
}
