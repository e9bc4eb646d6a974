/*
 * Shows the images of one room file as swipeable pages and keeps the shown page in step with
 * swipes, the previous/next buttons and PPT page messages. On attach the fragment registers itself
 * with the Bradanex instance, and it unregisters on detach. When the view is created it reads the
 * RoomFile argument, takes the stored PPT index as the starting page and requests the file detail
 * with a token from shared preferences. When a non-empty image list arrives the pager is built.
 * Until then `images` stays null, so the buttons do nothing and PPT messages are dropped. Every
 * page change path writes the shared `position` field and updates the "n/total" label.
 */
package com.ksyun.player.now.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ksyun.player.now.R;
import com.ksyun.player.now.activity.LiveDisplayActivity;
import com.ksyun.player.now.adapter.VVImageGalleryAdapter;
import com.ksyun.player.now.model.BaseServerRes;
import com.ksyun.player.now.model.FileDetail;
import com.ksyun.player.now.model.RoomFile;
import com.ksyun.player.now.model.VVFile;
import com.ksyun.player.now.utils.ServerUtils;
import com.ksyun.player.now.view.ScrollableViewPager;
import com.bradanex.vvroom.IVVListener;
import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVPageMsg;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Logging;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the images of one room file in a swipeable pager and keeps the page in step with PPT page
 * messages from Bradanex.
 */
public class VVGalleryFragment extends Fragment
        implements View.OnClickListener, IVVListener.IVVPermissionListener, IVVListener.IVVPPTListener {
    private static final String TAG = VVGalleryFragment.class.getSimpleName();
    /**
     * Argument key under which the RoomFile is passed as a Serializable.
     */
    public static final String ARG_VVROOM_FILE = "ARG_VVROOM_FILE";

    protected ScrollableViewPager viewPager;
    private TextView mTvWhiteBoardPage;
    private LinearLayout mLlWhiteBoardPre;
    private LinearLayout mLlWhiteBoardPage;
    private LinearLayout mLlWhiteBoardNext;
    private LinearLayout llBreak;


    /**
     * Null until a detail reply yields at least one image location; hasImages() guards every use.
     */
    private List<String> images;
    /**
     * Zero-based index shared by the swipe listener, the buttons and PPT messages; the label shows
     * position + 1.
     */
    private int position; // the index
    protected Bradanex bradanex;
    private String token;

    protected RoomFile roomFile;

    private final ViewPager.OnPageChangeListener viewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Skips indexes already stored, such as after a button or PPT message has set position
            // and moved the pager, so the label is not rewritten twice.
            if (VVGalleryFragment.this.position != position && hasImages()) {
                VVGalleryFragment.this.position = position;
                mTvWhiteBoardPage.setText((position +1) + "/" + images.size());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The token defaults to an empty string when none is stored, and it is sent with the file
        // detail request.
        token = getActivity().getSharedPreferences("bradanex_rrom", getActivity().MODE_PRIVATE).getString("token_id", "");
        View view = inflater.inflate(R.layout.live_fragment_full_image_gallery, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        viewPager.setCanScroll(true);
        // onAttach has already run, so bradanex is set here and the stored PPT index for this file
        // becomes the starting page.
        roomFile = (RoomFile) getArguments().getSerializable(ARG_VVROOM_FILE);
        if (roomFile != null && bradanex != null) {
            // This index may be out of range for the images that arrive later; setUpViewPager
            // resets it in that case.
            position = bradanex.getPPTIndex(roomFile.getId());
        }
        // Called even when roomFile is null, and fetchFileDetail dereferences it.
        fetchFileDetail(roomFile);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bradanex = Bradanex.getInstance();
        if (bradanex != null) {
            // Registration lets onRecPPTMessage receive page messages for as long as the fragment
            // is attached.
            bradanex.addBradanexListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (bradanex != null) {
            // Unregistering here stops PPT messages from reaching a detached fragment.
            bradanex.removeBradanexListener(this);
            bradanex = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The page change listener is added in setUpViewPager each time the pager is built, so it
        // is removed together with the view.
        removeListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logging.d(TAG, "destroy");
    }

    protected void bindViews(View view) {
        llBreak = (LinearLayout) view.findViewById(R.id.ll_break);
        viewPager = (ScrollableViewPager) view.findViewById(R.id.vp);
        mTvWhiteBoardPage = (TextView) view.findViewById(R.id.tv_white_board_page);
        mLlWhiteBoardPre = (LinearLayout) view.findViewById(R.id.ll_white_board_pre);
        mLlWhiteBoardPage = (LinearLayout) view.findViewById(R.id.ll_white_board_page);
        mLlWhiteBoardNext = (LinearLayout) view.findViewById(R.id.ll_white_board_next);

        llBreak.setOnClickListener(this);
        mLlWhiteBoardPre.setOnClickListener(this);
        mLlWhiteBoardNext.setOnClickListener(this);
    }

    private void setUpViewPager(RoomFile roomFile) {
        List<String> list = new ArrayList<>();
        // The adapter gets its own copy of the image list.
        list.addAll(images);

        // Out-of-range starting indexes fall back to the first page: a stored index of 7 with 5
        // images shows page 0, not 4.
        if (position < 0 || position >= list.size()) {
            position = 0;
        }
        VVImageGalleryAdapter adapter = new VVImageGalleryAdapter(getActivity(), roomFile.getId(), list);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(viewPagerOnPageChangeListener);
        viewPager.setCurrentItem(position);
        // For example, position 2 of 5 images shows "3/5".
        mTvWhiteBoardPage.setText((position + 1) + "/" + images.size());
    }

    private void removeListeners() {
        viewPager.removeOnPageChangeListener(viewPagerOnPageChangeListener);
    }

    private void fetchFileDetail(final RoomFile roomFile) {
        ServerUtils.getServerAPI().imageCategoryFileDetail(roomFile.getId(), token).enqueue(new Callback<BaseServerRes<FileDetail>>() {
            @Override
            public void onResponse(Call<BaseServerRes<FileDetail>> call,
                                   Response<BaseServerRes<FileDetail>> response) {
                if (response.isSuccessful() && response.body() != null &&
                        response.body().isSuccess()) {
                    FileDetail data = response.body().getData();

                    // Each VVFile's location becomes one page, in the order the server returns
                    // them.
                    if (data != null && data.getImgs() != null) {
                        List<String> images = new ArrayList<>();
                        for (VVFile vvFile : data.getImgs()) {
                            images.add(vvFile.getLocation());
                        }
                        // An empty list leaves images null and the page indicator hidden.
                        if (!images.isEmpty()) {
                            VVGalleryFragment.this.images = images;
                            setUpViewPager(roomFile);
                            mLlWhiteBoardPage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseServerRes<FileDetail>> call, Throwable t) {}
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_white_board_pre) {
            if (hasImages()) {
                // Clamped at the first page: pressing previous on page 0 stays at 0 and the label
                // stays "1/5".
                position--;
                if (position < 0) {
                    position = 0;
                }
                viewPager.setCurrentItem(position, true);
                mTvWhiteBoardPage.setText((position + 1) + "/" + images.size());
            }
        } else if (view.getId() == R.id.ll_white_board_next) {
            if (hasImages()) {
                // Clamped at the last page: with 5 images, pressing next at index 4 stays at 4.
                position++;
                if (position >= images.size()) {
                    position = images.size() - 1;
                }
                viewPager.setCurrentItem(position, true);
                mTvWhiteBoardPage.setText((position + 1) + "/" + images.size());
            }
        } else if (view.getId() == R.id.ll_break) {
            ((LiveDisplayActivity) getActivity()).switchCoursewareFragment(true);
        }
    }

    /**
     * True only after a detail reply has supplied at least one image.
     */
    private boolean hasImages() {
        return images != null && !images.isEmpty();
    }

    @Override
    public void OnContentControlPermissionGrant(String s, String s1, boolean b) {}

    @Override
    public void OnReqContentControlPermission(String s, String s1, boolean b) {}

    @Override
    public void onRecPPTMessage(@NonNull VVPageMsg vvPageMsg) {
        // Only messages whose id matches this file's id move the pager.
        if (roomFile == null || roomFile.getId() == null || !roomFile.getId().equals(vvPageMsg.getId())) {
            Logging.w(TAG, "invalidate vvPageMsg");
            return;
        }
        // A message that arrives before the images load is only logged; the first page shown then
        // comes from the index read in onViewCreated.
        if (!hasImages()) {
            Logging.d(TAG, "file detail query, save the index");
            return;
        }
        // The modulo wraps large indexes: index 7 with 5 images gives position 2 and the label
        // "3/5", and the move is made without animation.
        position = vvPageMsg.getIndex() % images.size();
        viewPager.setCurrentItem(position, false);
        mTvWhiteBoardPage.setText(position + 1
                + "/" + images.size());
    }
}
