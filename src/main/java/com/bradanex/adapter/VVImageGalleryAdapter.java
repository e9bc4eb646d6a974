/*
 * Pages through a list of image URLs, each page showing one image inside a drawing surface that
 * also holds pen strokes and text for that page. instantiateItem builds a PageViewHolder per
 * position, which keys its drawing board by file id and page index and loads the image with Glide,
 * and the adapter keeps these holders in a map by position. setPrimaryItem hands the current
 * page's views to the shared DrawBoardControlView. destroyItem disposes the page's pen view and
 * drops its holder, so the map holds only pages the pager currently has instantiated.
 */
package com.bradanex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.guanpy.wblib.widget.DrawPenView;
import com.github.guanpy.wblib.widget.DrawTextLayout;
import com.bradanex.view.DrawBoardControlView;
import com.bradanex.view.VVDrawPenView;
import com.bradanex.vvroom.R;
import com.bradanex.vvroom.Bradanex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.Logging;

public class VVImageGalleryAdapter extends PagerAdapter {

    private static final String TAG = VVImageGalleryAdapter.class.getSimpleName();
    private String fileId;
    private final List<String> images;
    private DrawBoardControlView drawBoardControlView;
    /**
     * Live holders by page position, filled in instantiateItem and emptied in destroyItem, so
     * setPrimaryItem finds nothing for a page that is not instantiated.
     */
    private Map<Integer, PageViewHolder> pageViewHolderMap = new HashMap<>();
    /**
     * Last page handed to the control view; -1 means none yet, so the first setPrimaryItem call
     * for a known page always binds it.
     */
    private int currentPosition = -1;

    public VVImageGalleryAdapter(String fileId, DrawBoardControlView drawBoardControlView, final List<String> images){
        this.fileId = fileId;
        this.drawBoardControlView = drawBoardControlView;
        this.images = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Logging.d(TAG, String.format("instantiateItem position %d", position));
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflate = inflater.inflate(R.layout.vv_fullscreen_image, null);
        PageViewHolder pageViewHolder = new PageViewHolder(fileId, drawBoardControlView);
        pageViewHolder.init(inflate, position, images.get(position));
        pageViewHolderMap.put(position, pageViewHolder);
        // Index 0 puts the new page first among the container's children; the same view is
        // returned and later serves as the page key checked by isViewFromObject.
        container.addView(inflate, 0);
        return inflate;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        Logging.d(TAG, String.format("setPrimaryItem position: %d", position));
        PageViewHolder pageViewHolder = pageViewHolderMap.get(position);
        // ViewPager calls this repeatedly for the same page, so the position check binds the
        // control view once per page change: calls for 2, 2, 3 bind page 2 and then page 3.
        if(pageViewHolder != null && currentPosition != position) {
            currentPosition = position;
            pageViewHolder.setPrimary();
        }
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logging.d(TAG, String.format("destroyItem position %d", position));
        container.removeView((View) object);
        PageViewHolder pageViewHolder = pageViewHolderMap.get(position);
        if(pageViewHolder != null) {
            // The pen view is disposed before the holder leaves the map, so a removed page keeps
            // no live drawing board.
            pageViewHolder.onDestory();
            pageViewHolderMap.remove(position);
        }

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Per-page state: the views of one page and the drawing board id under which that page's
     * strokes are kept.
     */
    public static class PageViewHolder {

        private ImageView loadingImg;
        private int position;
        private View ll;
        private String drawBoardId;
        private String fileId;
        private VVDrawPenView drawPenView;
        private DrawTextLayout drawTextView;
        private DrawBoardControlView drawBoardControlView;

        public PageViewHolder(String fileId, DrawBoardControlView drawBoardControlView) {
            this.fileId = fileId;
            this.drawBoardControlView = drawBoardControlView;
        }

        public void init(View view, int position, String imageUrl) {
            this.ll = view.findViewById(R.id.ll);
            this.position = position;
            this.drawPenView = view.findViewById(R.id.iv);
            this.drawTextView = view.findViewById(R.id.dt_view);

            // For fileId abc and position 3 the id becomes room/ppt/abc?index=3, so each page of
            // one file gets its own board.
            drawBoardId = String.format("room/ppt/%s?index=%s", fileId, String.valueOf(position));
            loadingImg = view.findViewById(R.id.loading_img);
            drawPenView.initBradanex(drawBoardId, Bradanex.getInstance());
            Logging.d(TAG, String.format("instantiateItem position: %d, drawBoardId: %s", PageViewHolder.this.position, drawPenView.getDrawBoardId()));
            // Saved strokes can be restored only once the canvas reports ready; after that both
            // the pen layer and the text layer are drawn.
            drawPenView.setCanvasReadyCallBack(new DrawPenView.DrawPenCanvasReadyCallBack() {
                @Override
                public void OnCanvasReady() {
                    PageViewHolder.this.drawPenView.restoreSavedDrawPoints();
                    drawPenView.showPoints();
                    drawTextView.showPoints();
                }
            });

            Context context = this.drawPenView.getContext();
            // The loading indicator stays visible until Glide reports either success or failure.
            loadingImg.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .placeholder(R.mipmap.default_pic)
                            .error(R.mipmap.default_pic)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .fitCenter())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            loadingImg.setVisibility(View.GONE);
                            // Returning false lets Glide go on and set the error drawable on the
                            // view itself.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            loadingImg.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(drawPenView);
        }

        public void setPrimary() {
            // Routes the shared control view's drawing actions to this page's layout, pen view and
            // text layer.
            this.drawBoardControlView.setDrawBoardView(ll, drawPenView, drawTextView);
        }

        public void onDestory() {
            this.drawPenView.dispose();
        }
    }
}
