// Stand-in for the chat service's demo UI, kept on the phone (no network). UI built in code.
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

/** One conversation: extra "userId" (+ "userName") for a 1-to-1 chat, or int "chatType" 2 + "groupId". */
public class ChatActivity extends Activity {
    public static final int CHATTYPE_GROUP = 2;

    private String toChatId;
    private boolean group;
    private ListView list;
    private EditText input;
    private Button send;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group = getIntent().getIntExtra("chatType", 1) == CHATTYPE_GROUP;
        toChatId = getIntent().getStringExtra(group ? "groupId" : "userId");
        if (TextUtils.isEmpty(toChatId)) {
            finish();
            return;
        }
        String name = getIntent().getStringExtra("userName");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(TextUtils.isEmpty(name) ? toChatId : name);
        title.setTextSize(18);
        title.setPadding(24, 24, 24, 24);
        root.addView(title);
        list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        input = new EditText(this);
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only plain text can be sent in this stub, while the demo's chat screen also
                // sends voice, pictures and files.
                String text = input.getText().toString().trim();
                if (text.length() > 0) {
                    EMChatManager.getInstance().sendTextMessage(toChatId, group, text);
                    input.setText("");
                    showMessages();
                }
            }
        });
        bar.addView(send);
        root.addView(bar);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter == null) {
            return;
        }
        EMChatManager.getInstance().markAllMessagesAsRead(toChatId);
        showMessages();
    }

    private void showMessages() {
        adapter.clear();
        for (EMMessage m : EMChatManager.getInstance().getMessages(toChatId)) {
            adapter.add(m.getFrom() + ": " + m.getBody());
        }
        list.setSelection(adapter.getCount() - 1);
    }
}
