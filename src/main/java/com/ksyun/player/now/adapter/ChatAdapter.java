/*
 * Shows live chat messages in a vertical list, one row per LiveChatMsg, read on each bind straight
 * from the list given to the constructor; upData leaves that list unchanged. setOrientation
 * creates the LinearLayoutManager that scrollTo later uses, so setOrientation must run before any
 * scrollTo. Each row shows either a member-join notice or a user name, colon and message text.
 */
package com.ksyun.player.now.adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ksyun.player.now.R;
import com.ksyun.player.now.model.LiveChatMsg;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

    private final Activity activity;
    private List<LiveChatMsg> goodsDiaList;
    private LinearLayoutManager mLinearLayoutManager;

    public ChatAdapter(Activity activity, List<LiveChatMsg> goodsDiaList) {
        this.activity = activity;
        this.goodsDiaList = goodsDiaList;
    }

    @Override
    public void setOrientation(RecyclerView view) {
        mLinearLayoutManager = new LinearLayoutManager(activity);
        view.setLayoutManager(mLinearLayoutManager);
    }

    /**
     * Throws NullPointerException if setOrientation has not yet been called, because the layout
     * manager is only created there.
     */
    public void scrollTo(int index) {
        mLinearLayoutManager.scrollToPosition(index);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_item_chat_msg, parent, false);
        return new CloudFileItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position indexes the list directly, so the list must still hold getItemCount entries
        // when rows are bound.
        LiveChatMsg file = goodsDiaList.get(position);
        ((CloudFileItem) holder).bindView(file, position);
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty view rather than an exception.
        if (goodsDiaList == null) return 0;
        return goodsDiaList.size();
    }

    @Override
    public void upData(List<?> mData) {

    }

    public class CloudFileItem extends RecyclerView.ViewHolder {
        private View colon;
        private TextView memberjoin;
        private TextView tvUserName;
        private TextView tvChatText;
        private View view;

        public CloudFileItem(View view) {
            super(view);
            this.view = view;
            colon = view.findViewById(R.id.colon);
            memberjoin = (TextView) view.findViewById(R.id.memberjoin);
            tvUserName = (TextView) view.findViewById(R.id.chat_user_name);
            tvChatText = (TextView) view.findViewById(R.id.chat_text);
        }

        public void bindView(LiveChatMsg data, int position) {
            // A non-null member text marks a join notice: the colon is hidden and the name and
            // text are blanked, because a recycled row may still hold an earlier chat message.
            if (data.getMumberText() != null) {
                colon.setVisibility(View.GONE);
                memberjoin.setText(data.getMumberText());
                tvUserName.setText("");
                tvChatText.setText("");
            } else {
                // The colon is shown again and the join text blanked, since this row may
                // previously have been a join notice that hid the colon.
                colon.setVisibility(View.VISIBLE);
                tvUserName.setText(data.getUserName());
                tvChatText.setText(data.getText());
                memberjoin.setText("");
            }
        }
    }

}
