/*
 * Lists room files in a RecyclerView behind three fixed entries made in the constructor: white
 * board, screen share and upload. onBindViewHolder maps a row position to either a fixed entry or
 * the caller's list. Each CloudFileItem stores its position as a view tag, so a click can record
 * it as selectedIndex, report the file and redraw every row. bindView picks an icon from the
 * file's flags and highlights the row at selectedIndex.
 */
package com.bradanex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ksyun.player.now.model.RoomFile;
import com.bradanex.vvroom.R;

import java.util.List;

public class RoomFileAdapter extends RecyclerView.Adapter {
    /**
     * This is the caller's list, held by reference. Row 3 shows its first element.
     */
    private List<RoomFile> goodsDiaList ;
    private RoomFile hackerWhiteBoardFile;
    private RoomFile hackerScreenShareFile;
    private RoomFile uploadCoursewareFile;
    private OnItemClickListener onItemClickListener;
    /**
     * Row position of the highlighted entry, counting the three fixed rows. The start value -1
     * matches no row, so nothing is highlighted before the first click.
     */
    private int selectedIndex = -1;
    private Context context;

    public RoomFileAdapter(Context context, List<RoomFile> goodsDiaList) {
        this.context = context;
        // The fixed entries are plain RoomFile objects marked only by a flag and a title. They go
        // to the same click listener as real files, and bindView tells them apart by those flags.
        hackerWhiteBoardFile = new RoomFile();
        hackerWhiteBoardFile.setHackerForWhiteBoard(true);
        hackerWhiteBoardFile.setTitle(context.getString(R.string.white_board));
        hackerScreenShareFile = new RoomFile();
        hackerScreenShareFile.setHackerForScreenShare(true);
        hackerScreenShareFile.setTitle(context.getString(R.string.screen_share));
        uploadCoursewareFile = new RoomFile();
        uploadCoursewareFile.setUploadCourseware(true);
        uploadCoursewareFile.setTitle(context.getString(R.string.room_upload));
        this.goodsDiaList = goodsDiaList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CloudFileItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_file, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RoomFile roomFile;
        if (position == 0) {
            roomFile = hackerWhiteBoardFile;
        } else if (position == 1) {
            roomFile = hackerScreenShareFile;
        } else if (position == 2) {
            roomFile = uploadCoursewareFile;
        } else {
            // For example, row 5 shows goodsDiaList.get(2).
            roomFile = goodsDiaList.get(position - 3);
        }
        ((CloudFileItem) holder).bindView(roomFile, position);
    }

    // The first three rows are the white board, screen share and upload entries.
    @Override
    public int getItemCount() {
        return goodsDiaList.size() + 3;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public class CloudFileItem extends RecyclerView.ViewHolder {
        private View view;
        private ImageView vIconType;
        private TextView tvFileName;
        private RoomFile roomFile;

        public CloudFileItem(View view) {
            super(view);
            this.view = view;
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the position set by the most recent bindView, so the selection
                    // follows the row's current content. It is recorded before the listener is
                    // called.
                    selectedIndex = (int)view.getTag(R.id.id_position);
                    if (onItemClickListener != null && roomFile != null) {
                        onItemClickListener.OnFileItemClicked(roomFile);
                    }
                    // Every row is redrawn because nothing tracks which single row held the old
                    // highlight, and that row must be cleared.
                    notifyDataSetChanged();
                }
            });
            vIconType = view.findViewById(R.id.icon_file);
            tvFileName = view.findViewById(R.id.file_name);
        }

        public void bindView(RoomFile roomFile, final int position) {
            this.roomFile = roomFile;
            view.setTag(R.id.id_position, position);
            tvFileName.setText(roomFile.getTitle());
            // Order matters here. The fixed-entry flags are checked before file types, and a file
            // matching several types gets the first matching icon. Anything unmatched gets the
            // generic icon.
            if (roomFile.isHackerForWhiteBoard()) {
                vIconType.setImageResource(R.drawable.ic_source_whte_board);
            } else if (roomFile.isHackerForScreenShare()) {
                vIconType.setImageResource(R.drawable.ic_source_screen_share);
            } else if (roomFile.isUploadCourseware()) {
                vIconType.setImageResource(R.mipmap.ic_upload);
            } else if (roomFile.isPDF()) {
                vIconType.setImageResource(R.drawable.ic_source_icon_pdf);
            } else if (roomFile.isPPT() || roomFile.isHtmlPPT()) {
                vIconType.setImageResource(R.drawable.ic_source_icon_ppt);
            } else if (roomFile.isImage()) {
                vIconType.setImageResource(R.drawable.ic_source_icon_img);
            } else if (roomFile.isVideo()) {
                vIconType.setImageResource(R.drawable.ic_source_icon_video);
            } else if (roomFile.isDoc()) {
                vIconType.setImageResource(R.drawable.ic_source_icon_doc);
            } else {
                vIconType.setImageResource(R.drawable.ic_source_icon_other);
            }

            // The background is set both ways on every bind because holders are recycled and would
            // otherwise keep an earlier row's highlight.
            if (position == selectedIndex) {
                view.setBackgroundColor(context.getResources().getColor(R.color.colorSecondaryDark));
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.colorSecondary));
            }
        }
    }

    public interface OnItemClickListener{
        void OnFileItemClicked(RoomFile roomFile);
    }
}
