/*
 * Drives the courseware tab of a live room with teacher "coursewarechange" events, where type 1
 * adds and type 0 removes a file by id, and checks the file list's row count after each event.
 */
package com.ksyun.player.now.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.ksyun.player.now.R;
import com.ksyun.player.now.activity.LiveDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.LiveRoom;
import testing.Loop;

@RunWith(RobolectricTestRunner.class)
public class CoursewareFragmentTest extends LiveRoom {

    @Test
    public void onlyNewFilesAreAddedOnlyListedOnesRemovedAndNothingBeforeTheTabOpens() throws Exception {
        LiveDisplayActivity a = enter("200002", "evening1");
        // This event is sent before the tab is opened, and the wait below expects the list to
        // settle at two files, so this file is not kept.
        teacherSends("coursewarechange", "{type: 1, data: {id: 101, title: 'Optics lesson.pptx', mime: 'pptx'}}");
        a.findViewById(R.id.rb_courseware).performClick();
        RecyclerView files = a.findViewById(R.id.rv_filelist);
        Loop.until(() -> files.getAdapter().getItemCount() == 2, 15000);

        teacherSends("coursewarechange", "{type: 1, data: {id: 104, title: 'Reading notes.docx', mime: 'docx'}}");
        // The assertions treat id 104 as already listed, so adding it changes nothing, and id 999
        // as not listed, so removing it changes nothing.
        teacherSends("coursewarechange", "{type: 0, data: {id: 999}}");
        assertEquals(2, files.getAdapter().getItemCount());

        teacherSends("coursewarechange", "{type: 1, data: {id: 111, title: 'Listening.mp3', mime: 'mp3'}}");
        // The second identical add of id 111 must not make another row, so the count is 2 + 1 = 3.
        teacherSends("coursewarechange", "{type: 1, data: {id: 111, title: 'Listening.mp3', mime: 'mp3'}}");
        assertEquals(3, files.getAdapter().getItemCount());
        assertTrue(rowText(files, 2).contains("Listening.mp3"));
        teacherSends("coursewarechange", "{type: 0, data: {id: 104}}");
        assertEquals(2, files.getAdapter().getItemCount());
        assertTrue(rowText(files, 0).contains("Homework") || rowText(files, 0).contains("Experiment"));
    }
}
