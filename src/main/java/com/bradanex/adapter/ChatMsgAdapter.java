/*
 * Shows chat messages in a RecyclerView, one row per VVChatMsg with its user name and text.
 * onCreateViewHolder inflates item_chat_msg into a CloudFileItem, and onBindViewHolder looks up
 * the message by position and hands it to that holder's bindView.
 */
package com.bradanex.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradanex.vvroom.R;
import com.bradanex.vvroom.modles.VVChatMsg;

import java.util.List;

public class ChatMsgAdapter extends RecyclerView.Adapter {
    /**
     * This is the caller's own list, held by reference. Rows reflect changes to it only after the
     * caller notifies the adapter.
     */
    private List<VVChatMsg> goodsDiaList;

    public ChatMsgAdapter(List<VVChatMsg> goodsDiaList) {
        this.goodsDiaList = goodsDiaList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CloudFileItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_msg, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        VVChatMsg chatMsg = goodsDiaList.get(position);
        ((CloudFileItem) holder).bindView(chatMsg, position);
    }

    @Override
    public int getItemCount() {
        return goodsDiaList.size();
    }

    public class CloudFileItem extends RecyclerView.ViewHolder {
        private View view;
        private View vIconMe;
        private TextView tvUserName;
        private TextView tvChatText;


        public CloudFileItem(View view) {
            super(view);
            this.view = view;
            vIconMe = view.findViewById(R.id.icon_me);
            tvUserName = view.findViewById(R.id.chat_user_name);
            tvChatText = view.findViewById(R.id.chat_text);
        }

        public void bindView(VVChatMsg chatMsg, final int position) {
            // The icon is hidden on every bind, so rows never show the icon_me view, whatever the
            // message.
            vIconMe.setVisibility(View.GONE);
            tvUserName.setText(chatMsg.getUserName());
            tvChatText.setText(chatMsg.getText());
        }
    }
}
