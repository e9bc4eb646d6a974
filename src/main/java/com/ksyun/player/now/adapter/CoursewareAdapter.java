/*
 * Lists room files, each row showing a type icon, the title and the getMine text. Rows remember
 * their adapter position as a view tag set in bindView. The click handler reads that tag into
 * selectedIndex, passes the row's file to the registered listener, and rebinds every row. upData
 * appends to the same list the constructor received.
 */
package com.ksyun.player.now.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ksyun.player.now.R;
import com.ksyun.player.now.model.RoomFile;

import java.util.Collection;
import java.util.List;

public class CoursewareAdapter extends BaseAdapter {
    /**
     * Callback fired when a row is tapped, receiving the RoomFile bound to that row.
     */
    public interface OnItemClickListener {
        public void OnFileItemClicked(RoomFile roomFile);
    }

    private OnItemClickListener onItemClickListener;
    private final Activity activity;
    private List<RoomFile> goodsDiaList;
    /**
     * -1 until a row is tapped, then the adapter position read from that row's tag.
     */
    private int selectedIndex = -1;

    public CoursewareAdapter(Activity activity, List<RoomFile> goodsDiaList) {
        this.activity = activity;
        this.goodsDiaList = goodsDiaList;
    }

    @Override
    public void setOrientation(RecyclerView view) {
        view.setLayoutManager(new LinearLayoutManager(activity));
    }

    @Override
    public void upData(List<?> mData) {
        // The cast is unchecked, so mData must hold only RoomFile objects, or binding throws
        // ClassCastException later. Nothing is notified here, so new rows appear only after the
        // adapter is notified.
        goodsDiaList.addAll((Collection<? extends RoomFile>) mData);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_item_room_file, parent, false);
        return new CloudFileItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RoomFile file = goodsDiaList.get(position);
        ((CloudFileItem) holder).bindView(file, position);
    }

    @Override
    public int getItemCount() {
        if (goodsDiaList == null) return 0;
        return goodsDiaList.size();
    }


    public class CloudFileItem extends RecyclerView.ViewHolder {
        private View view;
        private ImageView vIconType;
        private TextView tvFileName;
        private TextView fileDetail;
        private RoomFile roomFile;
        private Drawable rowBackground;

        public CloudFileItem(View view) {
            super(view);
            this.view = view;
            // Keeps the layout's own background so bindView can restore it after an unknown-type
            // file recoloured this row.
            rowBackground = view.getBackground();
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag was stored by bindView, so a row must be bound before its click can
                    // be handled; the cast unboxes the stored Integer.
                    selectedIndex = (int) v.getTag(R.id.id_position);
                    if (onItemClickListener != null && roomFile != null) {
                        onItemClickListener.OnFileItemClicked(roomFile);
                    }
                    // Rebinds all rows so every row reflects the new selection.
                    notifyDataSetChanged();
                }
            });
            vIconType = (ImageView) view.findViewById(R.id.icon_file);
            tvFileName = (TextView) view.findViewById(R.id.file_name);
            fileDetail = (TextView) view.findViewById(R.id.file_detail);
        }

        public void bindView(RoomFile data, int position) {
            this.roomFile = data;
            // The position stored is the one at bind time, which the click handler reads back.
            view.setTag(R.id.id_position, position);
            tvFileName.setText(data.getTitle());
            fileDetail.setText(data.getMine());
            // A recycled row drops the icon and highlight of the file it showed before.
            vIconType.setImageDrawable(null);
            view.setBackground(rowBackground);
            // The first matching check decides the icon, in the order PDF, PPT or HTML PPT, image,
            // doc, video, music; a file that is both PDF and image therefore gets the PDF icon.
            if (data.isPDF()) {
                vIconType.setImageResource(R.drawable.live_pad_icons_pdf);
            } else if (data.isPPT() || data.isHtmlPPT()) {
                vIconType.setImageResource(R.drawable.live_pad_icons_ppt);
            } else if (data.isImage()) {
                vIconType.setImageResource(R.drawable.live_pad_icons_image);
            } else if (data.isDoc()) {
                vIconType.setImageResource(R.drawable.live_pad_icons_word);
            } else if (data.isVideo()) {
                vIconType.setImageResource(R.drawable.live_pad_icons_video);
            } else if (data.isMusic()) {
                vIconType.setImageResource(R.drawable.live_pad_icons_music);
            } else {
                // A file of no known type gets no icon, and instead its row is marked with the
                // result_image_border colour.
                view.setBackgroundColor(activity.getResources().getColor(R.color.result_image_border));
            }
        }
    }

    /**
     * With no listener set, taps still update selectedIndex and refresh the list.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
