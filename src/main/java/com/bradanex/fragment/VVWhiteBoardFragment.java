/*
 * Keeps a paged whiteboard in step with the room. onAttach registers with Bradanex and copies the
 * saved page count and index. onViewCreated binds the buttons, builds the pager on those values
 * and applies the control permission. Local add, previous, next and swipe actions change pages or
 * position, send them to the room and refresh the page label, while received pages and index
 * messages overwrite the same two fields without sending anything back. Without permission after
 * the class has started, the add button is hidden and each button only shows a toast.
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

import com.bradanex.adapter.VVDrawBoardAdapter;
import com.bradanex.view.DrawBoardControlView;
import com.bradanex.view.ScrollableViewPager;
import com.bradanex.vvroom.IVVListener;
import com.bradanex.vvroom.R;
import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVDrawBoardIndex;
import com.bradanex.vvroom.modles.VVDrawBoardOri;
import com.bradanex.vvroom.modles.VVDrawBoardPages;
import com.bradanex.vvroom.modles.VVPathMsg;

import org.webrtc.Logging;

/**
 * Paged whiteboard whose page count and current index are kept in step with the room. Local
 * changes are sent through bradanex, and received ones are applied here.
 */
public class VVWhiteBoardFragment extends Fragment implements IVVListener.IVVPermissionListener, IVVListener.IVVDrawBoardListener, View.OnClickListener {

    private static final String TAG = "VVWhiteBoardFragment";
    private ScrollableViewPager viewPager;
    /**
     * Defaults of one page at index 0 are replaced in onAttach, which runs before onViewCreated,
     * so initView builds the pager on the room's values.
     */
    private int pages = 1;
    private DrawBoardControlView drawBoardControlView;
    private Bradanex bradanex;
    /**
     * Zero-based page index; the label shows it plus one.
     */
    private int position = 0;
    private VVDrawBoardAdapter drawBoardAdapter;
    private TextView mTvWhiteBoardPage;
    private LinearLayout mLlWhiteBoardNext;
    private LinearLayout mLlWhiteBoardPre;
    private View mvWhiteBoardAdd;
    /**
     * Stays false while bradanex is null, so every button then only shows the no-permission toast.
     */
    private boolean contentControlPermissionGrant;

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_white_board, null);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = (ScrollableViewPager) view.findViewById(R.id.vp);
        drawBoardControlView = (DrawBoardControlView) view.findViewById(R.id.db_control_view);
        mvWhiteBoardAdd = view.findViewById(R.id.iv_white_board_add);
        mvWhiteBoardAdd.setOnClickListener(this);
        mLlWhiteBoardPre = (LinearLayout) view.findViewById(R.id.ll_white_board_pre);
        mLlWhiteBoardPre.setOnClickListener(this);
        mTvWhiteBoardPage = (TextView) view.findViewById(R.id.tv_white_board_page);
        mLlWhiteBoardNext = (LinearLayout) view.findViewById(R.id.ll_white_board_next);
        mLlWhiteBoardNext.setOnClickListener(this);
        initView();
        refreshContentControlAuth();
    }

    private void initView() {
        drawBoardAdapter = new VVDrawBoardAdapter(pages, drawBoardControlView);
        viewPager.setAdapter(drawBoardAdapter);
        viewPager.addOnPageChangeListener(viewPagerOnPageChangeListener);
        // The field already holds this index, so onPageSelected sees no change and sends nothing
        // for this initial selection.
        viewPager.setCurrentItem(position);
        updatePageIndexDisplay();
    }

    /**
     * Needs both bradanex and the view. The call in onAttach returns early because
     * drawBoardControlView is not bound yet; the call from onViewCreated applies the result.
     */
    protected void refreshContentControlAuth() {
        if (bradanex == null || drawBoardControlView == null) {
            return;
        }
        contentControlPermissionGrant = true;
        if (bradanex.isClassStarted()) {
            // Example: class started and own permission false gives false, which hides the add
            // button and turns every button into a toast; before the class starts the result is
            // always true.
            contentControlPermissionGrant = bradanex.getMineControlContentPermission();
        } else {
            contentControlPermissionGrant = true;
        }
        drawBoardControlView.setContentControlAuthPermissionGrant(contentControlPermissionGrant);
        if (contentControlPermissionGrant) {
            mvWhiteBoardAdd.setVisibility(View.VISIBLE);
        } else {
            mvWhiteBoardAdd.setVisibility(View.GONE);
        }

    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        bradanex = Bradanex.getInstance();
        if (bradanex != null) {
            bradanex.addBradanexListener(this);
            // Example: a setting of 3 pages at index 2 makes the label read "3/3" once the view is
            // built.
            if (bradanex.getDrawBoardSetting() != null) {
                pages = bradanex.getDrawBoardSetting().getPages();
                position = bradanex.getDrawBoardSetting().getIndex();
            }
        }
        refreshContentControlAuth();
    }

    @Override public void onDetach() {
        super.onDetach();
        if (bradanex != null) {
            bradanex.removeBradanexListener(this);
            bradanex = null;
        }
    }

    private final ViewPager.OnPageChangeListener viewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // Only a real change is sent. Clicks and received index messages set position before
            // moving the pager, so the resulting callback sees no change and nothing is sent twice
            // or echoed back.
            if (position != arg0) {
                position = arg0;
                sendDrawBoardIndexMessage();
                updatePageIndexDisplay();
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    @Override public void OnReqContentControlPermission(String requesterId, String requesterName, boolean permissionGrant) {

    }

    @Override public void OnContentControlPermissionGrant(String authPeerId, String authPeerName, boolean permissionGrant) {
        refreshContentControlAuth();
    }

    @Override public void onDestroy() {
        // Runs before super and assumes viewPager was bound, that is, that onViewCreated ran.
        removeListeners();
        super.onDestroy();
        Logging.d(TAG, "destroy");
    }

    private void removeListeners() {
        // Only the pager listener is removed here; the Bradanex listener is removed in onDetach.
        viewPager.removeOnPageChangeListener(viewPagerOnPageChangeListener);
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.iv_white_board_add) {
            // Checked per button, so a refused click changes neither the page state nor the room.
            if (!contentControlPermissionGrant) {
                Toast.makeText(getContext(), R.string.has_no_permission, Toast.LENGTH_LONG).show();
                return;
            }
            // The page count grows locally first, then the new total is sent; the current position
            // is unchanged.
            pages++;
            drawBoardAdapter.setPages(pages);
            if (bradanex != null) {
                VVDrawBoardPages vvDrawBoardPages = new VVDrawBoardPages();
                vvDrawBoardPages.setPages(pages);
                bradanex.sendDrawBoardPages(vvDrawBoardPages);
            }

            updatePageIndexDisplay();
        } else if (v.getId() == R.id.ll_white_board_pre) {
            if (!contentControlPermissionGrant) {
                Toast.makeText(getContext(), R.string.has_no_permission, Toast.LENGTH_LONG).show();
                return;
            }
            position--;
            // Clamped at the first page. Example: at 0, position goes to -1 and back to 0, and
            // index 0 is still sent.
            if (position < 0) {
                position = 0;
            }
            viewPager.setCurrentItem(position, true);
            // Sent here because the pager callback will not send once position already matches.
            sendDrawBoardIndexMessage();
            updatePageIndexDisplay();
        } else if (v.getId() == R.id.ll_white_board_next) {
            if (!contentControlPermissionGrant) {
                Toast.makeText(getContext(), R.string.has_no_permission, Toast.LENGTH_LONG).show();
                return;
            }
            position++;
            // Clamped at the last page. Example: with 3 pages at 2, position goes to 3 and back to
            // 2.
            if (position >= pages) {
                position = pages - 1;
            }
            viewPager.setCurrentItem(position, true);
            sendDrawBoardIndexMessage();
            updatePageIndexDisplay();
        }
    }

    private void sendDrawBoardIndexMessage() {
        if (bradanex != null) {
            VVDrawBoardIndex vvDrawBoardIndex = new VVDrawBoardIndex();
            vvDrawBoardIndex.setIndex(position);
            bradanex.sendDrawBoardIndex(vvDrawBoardIndex);
        }
    }

    private void updatePageIndexDisplay() {
        if (mTvWhiteBoardPage != null) {
            // Example: position 0 with 3 pages shows "1/3".
            mTvWhiteBoardPage.setText((position + 1) + "/" + pages);
        }
    }

    //------------------------draw board listener------------------------
    @Override public void onRecOriMessage(@NonNull VVDrawBoardOri vvDrawBoardOri) {

    }

    @Override public void onRecPathMessage(@NonNull VVPathMsg vvPathMsg) {

    }

    @Override public void onRecPagesMessage(@NonNull VVDrawBoardPages vvDrawBoardPages) {
        // Received counts replace the local one without being sent back; position is not changed
        // here.
        pages = vvDrawBoardPages.getPages();
        drawBoardAdapter.setPages(pages);
        updatePageIndexDisplay();
    }

    @Override public void onRecIndexMessage(@NonNull VVDrawBoardIndex vvDrawBoardIndex) {
        // Applied without animation and, like the page count, not sent back.
        position = vvDrawBoardIndex.getIndex();
        viewPager.setCurrentItem(position, false);
        updatePageIndexDisplay();
    }
}
