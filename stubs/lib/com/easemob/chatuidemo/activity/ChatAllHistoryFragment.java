// Stand-in for the chat service's demo UI, kept on the phone (no network). UI built in code.
package com.easemob.chatuidemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

import java.util.ArrayList;
import java.util.List;

/** The logged-in user's conversations, newest first; a tap opens the conversation. */
public class ChatAllHistoryFragment extends Fragment {
    private ListView list;
    private ArrayAdapter<String> adapter;
    private final List<EMConversation> conversations = new ArrayList<EMConversation>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black),
                android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // A tap is the only row action in this stub, while the demo's list also offers a
        // long-press menu to delete a conversation.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EMConversation c = conversations.get(position);
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                if (c.isGroup()) {
                    intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP).putExtra("groupId", c.getUserName());
                } else {
                    intent.putExtra("userId", c.getUserName());
                }
                startActivity(intent);
            }
        });
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** Reloads the list; does nothing before the view exists. */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        conversations.clear();
        conversations.addAll(EMChatManager.getInstance().getAllConversations());
        adapter.clear();
        for (EMConversation c : conversations) {
            String unread = c.getUnreadMsgCount() > 0 ? "  (" + c.getUnreadMsgCount() + ")" : "";
            // Each row is plain text here, without the avatar and time that the demo's list shows.
            adapter.add(c.getUserName() + unread + "\n" + c.getLastMessage().getBody());
        }
    }
}
