/*
 * Supplies a set number of drawing-board pages to a ViewPager, with one PageViewHolder per live
 * page. instantiateItem inflates a page, sets up its pen and text views under a board id derived
 * from the position, and records the holder by position. setPrimaryItem hands the current page's
 * views to the shared DrawBoardControlView. destroyItem disposes the pen view and forgets the
 * holder, so pages outside the ViewPager's live range have no entry.
 */
package com.bradanex.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.guanpy.wblib.widget.DrawPenView;
import com.github.guanpy.wblib.widget.DrawTextLayout;
import com.bradanex.view.DrawBoardControlView;
import com.bradanex.view.VVDrawPenView;
import com.bradanex.vvroom.R;
import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVDrawBoardPages;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.Logging;

public class VVDrawBoardAdapter extends PagerAdapter {
    private static final String TAG = VVDrawBoardAdapter.class.getSimpleName();
    private int pages;
    /**
     * Holders of the currently instantiated pages, keyed by position. Entries are added in
     * instantiateItem and removed in destroyItem.
     */
    private Map<Integer, PageViewHolder> pageViewHolderMap = new HashMap<>();
    /**
     * Last position handed to the control view; -1 means none yet.
     */
    private int currentPosition = -1;
    private DrawBoardControlView drawBoardControlView;

    public VVDrawBoardAdapter(int pages, DrawBoardControlView drawBoardControlView){
        this.pages = pages;
        this.drawBoardControlView = drawBoardControlView;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Logging.d(TAG, String.format("instantiateItem position %d", position));
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.vv_drawboard_page, null);
        PageViewHolder pageViewHolder = new PageViewHolder(drawBoardControlView);
        pageViewHolder.init(view, position);
        pageViewHolderMap.put(position, pageViewHolder);
        // The returned view itself is the page key. isViewFromObject compares it by identity, and
        // destroyItem casts it back to a View.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        Logging.d(TAG, String.format("setPrimaryItem position: %d", position));
        PageViewHolder pageViewHolder = pageViewHolderMap.get(position);
        // ViewPager calls setPrimaryItem on many layout passes, so the views are handed to the
        // control view only when the primary page changes. If the holder isn't in the map yet,
        // currentPosition stays put and a later call can retry.
        if (pageViewHolder != null&& currentPosition != position) {
            currentPosition = position;
            pageViewHolder.setPrimary();
        }
    }

    @Override
    public int getCount() {
        return pages;
    }

    /**
     * Only the count changes. getItemPosition isn't overridden, so pages already instantiated are
     * kept as they are.
     */
    public void setPages(int pages) {
        this.pages = pages;
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logging.d(TAG, String.format("destroyItem position %d", position));
        container.removeView((View)object);
        PageViewHolder pageViewHolder = pageViewHolderMap.get(position);
        // The pen view is disposed before the holder is forgotten, since the map is this adapter's
        // only reference to it.
        if (pageViewHolder != null) {
            pageViewHolder.onDestory();
            pageViewHolderMap.remove(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public static class PageViewHolder {
        private int position;
        private String drawBoardId;
        private View ll;
        private VVDrawBoardPages pages;
        private VVDrawPenView drawPenView;
        private DrawTextLayout drawTextView;
        private DrawBoardControlView drawBoardControlView;


        public PageViewHolder(DrawBoardControlView drawBoardControlView) {
            this.drawBoardControlView = drawBoardControlView;
        }

        public void init(View view, int position) {
            ll = view.findViewById(R.id.fl_view);
            this.position = position;
            drawPenView = view.findViewById(R.id.db_view);
            drawTextView = view.findViewById(R.id.dt_view);
            // The id names the page to Bradanex, so position 2 gives "room/canvas?index=2". It also
            // keys the stored orientations.
            this.drawBoardId = String.format("room/canvas?index=%s", String.valueOf(position));
            drawPenView.setDefaultDrawPen(true);
            // The stored orientation is applied only when a Bradanex instance and its draw board
            // setting both exist; otherwise setOrientation isn't called.
            if (Bradanex.getInstance() != null && Bradanex.getInstance().getDrawBoardSetting() != null) {
                drawPenView.setOrientation(Bradanex.getInstance().getDrawBoardSetting().getOrientations().get(this.drawBoardId));
            }
            drawPenView.initBradanex(this.drawBoardId, Bradanex.getInstance());
            Logging.d(TAG, String.format("instantiateItem position: %d, drawBoardId: %s", this.position, drawPenView.getDrawBoardId()));
            // Restoring waits for the canvas-ready callback. The pen layer's saved points are
            // restored before both layers are shown.
            drawPenView.setCanvasReadyCallBack(new DrawPenView.DrawPenCanvasReadyCallBack(){
                @Override
                public void OnCanvasReady(){
                    drawPenView.restoreSavedDrawPoints();
                    drawPenView.showPoints();
                    drawTextView.showPoints();
                }
            });
        }

        public void setPrimary() {
            drawBoardControlView.setDrawBoardView(ll, drawPenView, drawTextView);
        }

        public void onDestory(){
            drawPenView.dispose();
        }
    }
}
