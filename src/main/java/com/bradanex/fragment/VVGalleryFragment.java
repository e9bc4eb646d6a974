/*
 * Shows a room file's pages as images in a swipeable pager, with previous and next buttons and an
 * "n/total" label, and keeps the page in step with other participants. The RoomFile comes from the
 * arguments; the shared Bradanex instance taken in onAttach supplies the starting index and
 * carries page messages in both directions. After the view is created, the file's image locations
 * are fetched from the server, and only then is the pager built. A page change made here by swipe
 * or button sends a VVPageMsg, while a received message for the same file id moves the pager
 * without sending one. Content control permission decides whether swiping and the buttons work.
 */
package com.bradanex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ksyun.player.now.model.BaseServerRes;
import com.ksyun.player.now.model.FileDetail;
import com.ksyun.player.now.model.RoomFile;
import com.ksyun.player.now.model.VVFile;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;
import com.bradanex.adapter.VVImageGalleryAdapter;
import com.bradanex.view.DrawBoardControlView;
import com.bradanex.view.ScrollableViewPager;
import com.bradanex.vvroom.IVVListener;
import com.bradanex.vvroom.R;
import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVPageMsg;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Logging;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VVGalleryFragment extends Fragment implements View.OnClickListener, IVVListener.IVVPermissionListener, IVVListener.IVVPPTListener {
    private final static String TAG = VVGalleryFragment.class.getSimpleName();
    protected ScrollableViewPager viewPager;
    private LinearLayout mLlWhiteBoardPage;
    private LinearLayout mLlWhiteBoardPre;
    private TextView mTvWhiteBoardPage;
    private LinearLayout mLlWhiteBoardNext;

    /**
     * Image locations for the file; null until the server returns a non-empty list, and hasImages
     * guards every navigation step on this.
     */
    private List<String> images;
    private DrawBoardControlView drawBoardControlView;
    /**
     * Zero-based page index used by the pager and in sent messages; the label shows position + 1.
     */
    private int position;
    /**
     * True before the class starts or when Bradanex grants this user content control; it is only
     * set when Bradanex exists and stays false otherwise.
     */
    private boolean contentControlPermissionGrant;

    protected Bradanex bradanex;
    protected RoomFile roomFile;

    public final static String ARG_VVROOM_FILE = "ARG_VVROOM_FILE";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_full_image_gallery, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Called again after binding, because the call in onAttach ran before the control view and
        // pager existed and so only set the flag.
        refreshContentControlPermission();
        this.roomFile = (RoomFile) getArguments().getSerializable(ARG_VVROOM_FILE);
        if(this.roomFile != null  && bradanex != null) {
            // The starting page is Bradanex's index for this file; setUpViewPager range-checks it
            // once the image count is known.
            position = bradanex.getPPTIndex(this.roomFile.getId());
        }
        // The request reads roomFile.getId() directly, so the arguments must carry a non-null
        // RoomFile.
        fetchFileDetail(this.roomFile);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.bradanex = Bradanex.getInstance();
        if(this.bradanex != null) {
            this.bradanex.addBradanexListener(this);
        }

        refreshContentControlPermission();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(this.bradanex != null) {
            this.bradanex.removeBradanexListener(this);
            this.bradanex = null;
        }
    }

    public void refreshContentControlPermission() {
        if(this.bradanex != null) {
            // Example: before the class starts permission is granted whatever the grant state;
            // after it starts it follows getMineControlContentPermission.
            this.contentControlPermissionGrant = !this.bradanex.isClassStarted() || this.bradanex.getMineControlContentPermission();
            if (this.drawBoardControlView != null) {
                this.drawBoardControlView.setContentControlAuthPermissionGrant(this.contentControlPermissionGrant);
            }
            if (this.viewPager != null) {
                // Blocking scroll stops a user without permission from swiping, since a swipe
                // would otherwise send a page message.
                this.viewPager.setCanScroll(this.contentControlPermissionGrant);
            }
        }
    }

    @Override
    public void OnReqContentControlPermission(String userId, String userName, boolean request) {
        //IGNORE
    }

    @Override
    public void OnContentControlPermissionGrant(String userId, String userName, boolean request) {
        // Any grant event triggers a fresh read from Bradanex; the user id, name and flag are not
        // used.
        refreshContentControlPermission();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the page change listener is removed here; the Bradanex listener stays until
        // onDetach.
        removeListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logging.d(TAG, "destroy");
    }

    protected void bindViews(View view) {
        viewPager = view.findViewById(R.id.vp);
        mLlWhiteBoardPage = view.findViewById(R.id.ll_white_board_page);
        mLlWhiteBoardPre = view.findViewById(R.id.ll_white_board_pre);
        mLlWhiteBoardPre.setOnClickListener(this);
        mTvWhiteBoardPage = view.findViewById(R.id.tv_white_board_page);
        mLlWhiteBoardNext = view.findViewById(R.id.ll_white_board_next);
        mLlWhiteBoardNext.setOnClickListener(this);
        drawBoardControlView = view.findViewById(R.id.db_control_view);
    }

    private void setUpViewPager(RoomFile roomFile) {
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.addAll(images);
        // An out-of-range saved index falls back to the first page; e.g. a stored index of 7 with
        // 5 images starts at 1/5.
        if (position < 0 || position >= imageUrls.size()) {
            position = 0;
        }
        VVImageGalleryAdapter imageGalleryAdapter = new VVImageGalleryAdapter(roomFile.getId(), drawBoardControlView, imageUrls);
        viewPager.setAdapter(imageGalleryAdapter);
        // The listener is added before setCurrentItem; if that call reports the page through
        // onPageSelected, the index equals position, so nothing is sent.
        viewPager.addOnPageChangeListener(viewPagerOnPageChangeListener);
        viewPager.setCurrentItem(position);
        mTvWhiteBoardPage.setText((position + 1) + "/" + images.size());
    }

    private void removeListeners() {
        viewPager.removeOnPageChangeListener(viewPagerOnPageChangeListener);
    }

    private final ViewPager.OnPageChangeListener viewPagerOnPageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int index) {
                    // The comparison skips pages already set by the buttons or onRecPPTMessage,
                    // which update position before moving the pager, so button moves are not sent
                    // twice and received pages are not echoed back.
                    if (position != index && hasImages()) {
                        position = index;
                        mTvWhiteBoardPage.setText((index + 1) + "/" + images.size());
                        sendPPTMessage();
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };

    private void fetchFileDetail(final RoomFile roomFile) {
        // Asynchronous: until the callback builds the pager, images stays null and both navigation
        // paths do nothing.
        VVRoomApplication.getServerAPI().imageCategoryFileDetail(roomFile.getId(), AccountManager.getInstance().getToken()).
                enqueue(new Callback<BaseServerRes<FileDetail>>() {
                    @Override
                    public void onResponse(Call<BaseServerRes<FileDetail>> call, Response<BaseServerRes<FileDetail>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            FileDetail fileDetail = response.body().getData();
                            if (fileDetail != null && fileDetail.getImgs() != null) {
                                List<String> tmpImages = new ArrayList<>();
                                for (VVFile vvFile : fileDetail.getImgs()) {
                                    // Each VVFile contributes its location as one page, in the
                                    // order the server lists them.
                                    tmpImages.add(vvFile.getLocation());
                                }
                                // An empty list leaves the pager without an adapter and the page
                                // bar hidden; failed or unsuccessful responses are dropped with no
                                // message to the user.
                                if (!tmpImages.isEmpty()) {
                                    images = tmpImages;
                                    setUpViewPager(roomFile);
                                    mLlWhiteBoardPage.setVisibility(View.VISIBLE);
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
    public void onClick(View view) {
        if (view.getId() == R.id.ll_white_board_pre) {
            // Without permission the button only shows a toast, so the page neither moves nor is
            // sent.
            if(!this.contentControlPermissionGrant) {
                Toast.makeText(this.getContext(), R.string.has_no_permission,Toast.LENGTH_LONG).show();
                return;
            }
            if (hasImages()) {
                position--;
                // Clamps at the first page, so pressing previous on page 0 stays on 0 but still
                // sends index 0 again.
                if (position < 0) {
                    position = 0;
                }
                viewPager.setCurrentItem(position, true);
                mTvWhiteBoardPage.setText((position + 1) + "/" + images.size());
                sendPPTMessage();
            }
        } else if (view.getId() == R.id.ll_white_board_next) {
            if(!this.contentControlPermissionGrant) {
                Toast.makeText(this.getContext(), R.string.has_no_permission,Toast.LENGTH_LONG).show();
                return;
            }
            if (hasImages()) {
                position++;
                // Clamps at the last page; with 5 images, next on index 4 stays at 4 and sends 4
                // again.
                if (position >= images.size()) {
                    position = images.size() - 1;
                }
                viewPager.setCurrentItem(position, true);
                mTvWhiteBoardPage.setText((position + 1) + "/" + images.size());
                sendPPTMessage();
            }
        }
    }

    /**
     * Nothing is sent after detach, because bradanex is then null.
     */
    private void sendPPTMessage() {
        if(roomFile != null && bradanex != null) {
            VVPageMsg vvPageMsg = new VVPageMsg();
            vvPageMsg.setId(roomFile.getId());
            vvPageMsg.setIndex(position);
            bradanex.sendPPTMessage(vvPageMsg);
        }
    }

    private boolean hasImages() {
        return this.images != null && !this.images.isEmpty();
    }

    @Override
    public void onRecPPTMessage(@NonNull VVPageMsg vvPageMsg) {
        // Messages for another file, or arriving while this fragment has no file id, are only
        // logged.
        if(this.roomFile != null && this.roomFile.getId() != null && this.roomFile.getId().equals(vvPageMsg.getId())) {
            // Until the images arrive there is no page to show, so the message is dropped after
            // logging.
            if(!hasImages()) {
                Logging.d(TAG, "file detail query, save the index");
                return;
            }
            // The modulo keeps the received index inside the image count: index 7 with 5 images
            // becomes position 2, shown as 3/5.
            position = vvPageMsg.getIndex() % images.size();
            // Jumps without animation to follow the sender.
            viewPager.setCurrentItem(position, false);
            mTvWhiteBoardPage.setText((position + 1) + "/" + images.size());
        } else {
            Logging.w(TAG, "invalidate vvPageMsg");
        }
    }
}
