/*
 * Lists a room's courseware files and opens the one the user taps. onCreateView turns off the
 * global whiteboard flag and requests the room's file list, using room_id and token_id read from
 * shared preferences. The first non-empty reply is filtered to supported types, and image, PPT and
 * PDF files get their first page preloaded through Glide. Later add and delete pushes go through
 * upDataAdapter and are matched by file id. The last viewer fragment opened is kept so the caller
 * can fetch or clear it.
 */
package com.ksyun.player.now.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.guanpy.wblib.utils.OperationUtils;
import com.ksyun.player.now.R;
import com.ksyun.player.now.adapter.CoursewareAdapter;
import com.ksyun.player.now.model.BaseServerRes;
import com.ksyun.player.now.model.FileDetail;
import com.ksyun.player.now.model.RoomFile;
import com.ksyun.player.now.model.RoomFileSources;
import com.ksyun.player.now.utils.ServerUtils;
import com.ksyun.player.now.utils.SwitchFragment;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 课件列表
 */

public class CoursewareFragment extends Fragment implements CoursewareAdapter.OnItemClickListener {

    //删除课件列表item
    private static final int FILEDELETETYPE = 0;
    //增加课件列表item
    private static final int FILADDTYPE = 1;
    private RecyclerView rvFilelist;
    //课件列表
    private List<RoomFile> roomFilesList;
    private CoursewareAdapter coursewareAdapter;
    private Fragment lastGalleryFragment;
    /**
     * Set to false once the first non-empty list has been filtered in, and it stays false for this
     * fragment instance, so later replies do not refill the list through
     * preLoadRoomFilesFirstImage.
     */
    private boolean firstEntry = true;//第一次加载

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.live_fragment_file, container, false);
        //数据源
        roomFilesList = new ArrayList<>();
        //初始化控件
        rvFilelist = (RecyclerView) view.findViewById(R.id.rv_filelist);
        //创建适配器
        coursewareAdapter = new CoursewareAdapter(getActivity(), roomFilesList);
        //设置点击监听
        coursewareAdapter.setOnItemClickListener(this);
        //设置列表排列方式
        coursewareAdapter.setOrientation(rvFilelist);
        //加载适配器数据
        rvFilelist.setAdapter(coursewareAdapter);

        //禁用白板
        OperationUtils.getInstance().WHITE_BOARD_ENABLE = false;

        getRoomFiles();

        return view;
    }

    /**
     * 更新对应的数据源
     */
    public void upDataAdapter(int type, RoomFile roomFile) {
        // Type 0 deletes and type 1 adds; any other type only refreshes the list. An add is
        // skipped when an entry with the same id already exists, which keeps ids unique. It is
        // also skipped while the list is still empty, so a push that comes before the first load
        // lands is dropped. Added files are not filtered by type. roomFilesList is created in
        // onCreateView, so a call made before that throws a NullPointerException.
        List<RoomFile> roomFileList = getTempList(roomFile);
        //删除课件列表
        if (type == FILEDELETETYPE && roomFilesList.size() > 0 && roomFilesList.containsAll(roomFileList)) {
            // The matched list holds elements of roomFilesList itself, so this removes the entry
            // with the same id, along with any entry equal to it. With no match the list is empty
            // and nothing is removed.
            roomFilesList.removeAll(roomFileList);
        } else if (FILADDTYPE == type && roomFilesList.size() > 0 && roomFileList.isEmpty()) {
            //添加课件列表
            roomFilesList.add(roomFile);
        }
        //接收到信息更新数据源
        coursewareAdapter.notifyDataSetChanged();

    }

    /**
     * 在课件列表中查找与给定课件id相同的第一项
     */
    public List<RoomFile> getTempList(RoomFile roomFile) {
        // Returns at most one element: the first entry whose id equals the given file's id. The
        // list is empty when no entry matches or when the given id is null.
        List<RoomFile> list = new ArrayList<>();
        String id = roomFile.getId();
        for (RoomFile file : roomFilesList) {
            if (file.getId().equals(id)) {
                list.add(file);
                break;
            }
        }
        return list;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void getRoomFiles() {
        // Missing keys fall back to empty strings, and these are sent as they are.
        SharedPreferences sp = getActivity().getSharedPreferences("bradanex_rrom", Context.MODE_PRIVATE);

        Call<BaseServerRes<RoomFileSources>> call = ServerUtils.getServerAPI()
                .roomFiles(sp.getString("room_id", ""), sp.getString("token_id", ""));

        call.enqueue(new Callback<BaseServerRes<RoomFileSources>>() {

            @Override
            public void onResponse(Call<BaseServerRes<RoomFileSources>> call, Response<BaseServerRes<RoomFileSources>> response) {
                // HTTP errors, null bodies, non-success results, network failures and a reply
                // that comes after the user left all leave the list as it was.
                if (response.isSuccessful() && isAdded()) {
                    if (response.body() != null) {
                        if (response.body().isSuccess()) {
                            // The list is cleared before it is refilled. The sources are copied
                            // into a separate list so that preLoadRoomFilesFirstImage loops over
                            // the reply, not over the list it adds to.
                            roomFilesList.clear();
                            List<RoomFile> roomFiles = new ArrayList<>();
                            roomFiles.addAll(response.body().getData().getSources());
                            preLoadRoomFilesFirstImage(roomFiles);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseServerRes<RoomFileSources>> call, Throwable t) {

            }
        });
    }

    /**
     * 筛选课件并预加载图片类课件的第一张图片
     */
    private void preLoadRoomFilesFirstImage(List<RoomFile> files) {
        if (firstEntry && !files.isEmpty()) {
            firstEntry = false;// 初次进入，需要预加载第一张图片
            // Example: sources of an image, a doc, a video and one file matching no check leave
            // the image, the doc and the video in the list, and only the image gets a detail
            // request.
            for (RoomFile file : files) {
                // 只取图片,ppt,pdf,doc和音频,视频
                if (file.isImage() || file.isPPT() || file.isPDF() || file.isDoc() || file.isVideo() || file.isMusic()) {
                    roomFilesList.add(file);
                    if (file.isImage() || file.isPPT() || file.isPDF()) {
                        // One detail request goes out per image, PPT or PDF file, and each request
                        // completes on its own.
                        fetchFileDetail(file);
                    }
                }
            }

            coursewareAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取文件细节
     */
    private void fetchFileDetail(RoomFile file) {//图片，pdf，ppt等文件
        SharedPreferences sp = getActivity().getSharedPreferences("bradanex_rrom", Context.MODE_PRIVATE);
        Call<BaseServerRes<FileDetail>> call;
        // Requests the file's detail using its id and the stored token. Failures and unsuccessful
        // replies are ignored, so that file simply gets no preload.
        call = ServerUtils.getServerAPI()
                .imageCategoryFileDetail(file.getId(), sp.getString("token_id", ""));
        //回调方法,实现了将课件的第一张图片进行预加载的功能
        call.enqueue(new Callback<BaseServerRes<FileDetail>>() {

            @Override
            public void onResponse(Call<BaseServerRes<FileDetail>> call, Response<BaseServerRes<FileDetail>> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        if (response.body().isSuccess()) {
                            // The getActivity check further down skips the preload when the
                            // fragment no longer has an activity, for example after it has been
                            // detached.
                            FileDetail data = response.body().getData();
                            // Only the first page is fetched, and DiskCacheStrategy.ALL keeps it
                            // on disk so the viewer can load it from cache.
                            if (data != null && data.getImgs() != null && !data.getImgs().isEmpty() && getActivity() != null) {
                                //预加载第一页
                                Glide.with(getActivity())
                                        .load(data.getImgs().get(0).getLocation())
                                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).preload();
                            }
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<BaseServerRes<FileDetail>> call, Throwable t) {

            }
        });
    }

    @Override
    public void OnFileItemClicked(RoomFile item) {
        Fragment fragment;
        // Image, PPT, PDF and doc files open in VVGalleryFragment, while audio and video open in
        // VVPlayerFragment. Any other type does nothing and keeps the previous
        // lastGalleryFragment. putSerializable requires RoomFile to be Serializable.
        if (item.isImage() || item.isPPT() || item.isPDF() || item.isDoc()) {//显示图片、ppt、pdf、doc文件
            fragment = new VVGalleryFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("ARG_VVROOM_FILE", item);
            fragment.setArguments(arguments);
            SwitchFragment.switchFragment(getActivity(), fragment);
            lastGalleryFragment = fragment;
        } else if (item.isMusic() || item.isVideo()) {//显示音视频
            fragment = new VVPlayerFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("ARG_VVROOM_FILE", item);
            fragment.setArguments(arguments);
            SwitchFragment.switchFragment(getActivity(), fragment);
            lastGalleryFragment = fragment;
        }
    }

    /**
     * Returns the viewer most recently opened from this list, or null before any click or after
     * cleanGalleryFragment.
     */
    public Fragment getlastGalleryFragment() {
        return lastGalleryFragment;
    }

    public void cleanGalleryFragment() {
        lastGalleryFragment = null;
    }

}
