/*
 * Pager adapter with one page per image URL. Each page is inflated when the pager asks for it and
 * handed to a PageViewHolder, which loads the image with Glide into a VVDrawPenView and builds a
 * draw-board id from the file id and the page index. Holders are kept in a map keyed by position
 * from instantiateItem until destroyItem. setPrimaryItem records the shown page in currentPosition
 * only while a holder exists for it. The page view itself serves as the page key, which is why
 * isViewFromObject compares by identity and destroyItem casts the object back to a View.
 */
package com.ksyun.player.now.adapter;

import android.app.Activity;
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
import com.ksyun.player.now.R;
import com.ksyun.player.now.view.VVDrawPenView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.Logging;

public class VVImageGalleryAdapter extends PagerAdapter {
    private static final String TAG = VVImageGalleryAdapter.class.getSimpleName();
    private final Activity mActivity;
    private final List<String> images;
    private String fileId;

    /**
     * Holds an entry only for pages currently created and not yet destroyed.
     */
    private Map<Integer, PageViewHolder> pageViewHolderMap = new HashMap<>();
    /**
     * -1 until a page with a live holder becomes the primary page.
     */
    private int currentPosition = -1;

    public VVImageGalleryAdapter(Activity activity, String fileId, List<String> images) {
        this.fileId = fileId;
        this.mActivity = activity;
        this.images = images;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Logging.d(TAG, String.format("instantiateItem position %d", position));
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and added to the container below, after its holder is set up.
        View itemView = inflater.inflate(R.layout.live_vv_fullscreen_image, null);

        PageViewHolder pageViewHolder = new PageViewHolder(mActivity, fileId);
        // Position must lie in 0 to getCount() - 1, since it indexes the image list directly.
        pageViewHolder.init(itemView, position, images.get(position));
        pageViewHolderMap.put(position, pageViewHolder);
        container.addView(itemView, 0);
        // The pager later hands this same view back as the page object to isViewFromObject and
        // destroyItem.
        return itemView;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        Logging.d(TAG, String.format("setPrimaryItem position: %d", position));

        PageViewHolder pageViewHolder = pageViewHolderMap.get(position);
        // A position without a live holder leaves currentPosition unchanged.
        if (pageViewHolder == null) return;

        if (currentPosition != position) {
            currentPosition = position;
        }
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logging.d(TAG, String.format("destroyItem position %d", position));
        // The object is the view returned by instantiateItem for this position.
        container.removeView((View) object);

        PageViewHolder pageViewHolder = pageViewHolderMap.get(position);

        if (pageViewHolder == null) {
            return;
        }

        pageViewHolderMap.remove(position);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    /**
     * Static, so it keeps no reference to the adapter; each holder gets its own activity and file
     * id.
     */
    public static class PageViewHolder {
        private String drawBoardId;
        private VVDrawPenView ivView;
        private int position;
        private Activity mActivity;
        private View ll;
        private ImageView loadingImg;
        private String fileId;

        public PageViewHolder(Activity activity, String fileId) {
            this.fileId = fileId;
            this.mActivity = activity;
        }

        public void init(View itemView, int position, String imgUrl) {
            ll = itemView.findViewById(R.id.ll);
            this.position = position;
            // With fileId "abc" and position 3, this gives "room/ppt/abc?index=3".
            drawBoardId = String.format("room/ppt/%s?index=%s", fileId, String.valueOf(position));

            loadingImg = (ImageView) itemView.findViewById(R.id.loading_img);
            ivView = (VVDrawPenView) itemView.findViewById(R.id.iv);

            // The loading image stays visible until Glide reports either success or failure.
            loadingImg.setVisibility(View.VISIBLE);

            // Both placeholder and error use default_pic, so a failed load still shows an image;
            // results are cached on disk and scaled to fit inside the view.
            Glide.with(mActivity).load(imgUrl).apply(new RequestOptions()
                    .placeholder(R.drawable.default_pic)
                    .error(R.drawable.default_pic)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
            ).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Returning false lets Glide still put the error drawable into the view.
                    loadingImg.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Returning false lets Glide go on to set the loaded drawable on the view.
                    loadingImg.setVisibility(View.GONE);
                    return false;
                }
            }).into(ivView);

        }

    }
}
