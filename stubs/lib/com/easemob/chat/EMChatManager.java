// Stand-in for the chat service's SDK, kept on the phone (no network): accounts and the logged-in
// user live in the SharedPreferences file "chat_standin", text messages in the database "chat_standin.db".
package com.easemob.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;

public class EMChatManager {
    /** Code RegisterActivity reads as "user already exists". */
    public static final int ERROR_USER_EXISTS = -1015;
    /** Code given to login for an unknown user or a wrong password. */
    private static final int ERROR_WRONG_PASSWORD = -1005;

    private static final EMChatManager INSTANCE = new EMChatManager();

    private SharedPreferences prefs;
    private SQLiteOpenHelper db;
    private EMChatOptions chatOptions = new EMChatOptions();

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    /** Called once by the SDK helper's onInit. */
    public synchronized void init(Context context) {
        prefs = context.getSharedPreferences("chat_standin", Context.MODE_PRIVATE);
        db = new SQLiteOpenHelper(context, "chat_standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT, conv TEXT,"
                        + " grp INTEGER, sender TEXT, body TEXT, unread INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized void createAccountOnServer(String username, String password) throws EaseMobException {
        if (prefs.contains("account." + username)) {
            throw new EaseMobException(ERROR_USER_EXISTS, "user already exists");
        }
        prefs.edit().putString("account." + username, password).commit();
    }

    /** Answers on the main thread, after this call returns. */
    public void login(final String username, String password, final EMCallBack callback) {
        final boolean ok = password != null && password.equals(prefs.getString("account." + username, null));
        if (ok) {
            prefs.edit().putString("current", username).commit();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.onSuccess();
                } else {
                    callback.onError(ERROR_WRONG_PASSWORD, "wrong user name or password");
                }
            }
        });
    }

    public void logout() {
        prefs.edit().remove("current").commit();
    }

    /** The logged-in user's id, or null. */
    public String getCurrentUser() {
        return prefs == null ? null : prefs.getString("current", null);
    }

    public void updateCurrentUserNick(String nick) {
        prefs.edit().putString("nick." + getCurrentUser(), nick).commit();
    }

    /** Messages are read from the database when asked for; nothing to load. */
    public void loadAllConversations() {
    }

    public EMChatOptions getChatOptions() {
        return chatOptions;
    }

    public void setChatOptions(EMChatOptions options) {
        chatOptions = options;
    }

    private String owner() {
        String user = getCurrentUser();
        return user == null ? "" : user;
    }

    /** Adds a text from the logged-in user to the conversation with a user or a group; a user also gets it, unread. */
    public void sendTextMessage(String conversationId, boolean group, String text) {
        ContentValues v = new ContentValues();
        v.put("owner", owner());
        v.put("conv", conversationId);
        v.put("grp", group ? 1 : 0);
        v.put("sender", owner());
        v.put("body", text);
        v.put("unread", 0);
        db.getWritableDatabase().insert("msg", null, v);
        if (!group && !conversationId.equals(owner())) {
            v.put("owner", conversationId);
            v.put("conv", owner());
            v.put("unread", 1);
            db.getWritableDatabase().insert("msg", null, v);
        }
    }

    /** The conversation's messages, oldest first. */
    public List<EMMessage> getMessages(String conversationId) {
        List<EMMessage> list = new ArrayList<EMMessage>();
        Cursor c = db.getReadableDatabase().rawQuery("SELECT sender, body FROM msg WHERE owner=? AND conv=?"
                + " ORDER BY _id", new String[] {owner(), conversationId});
        while (c.moveToNext()) {
            list.add(new EMMessage(c.getString(0), c.getString(1)));
        }
        c.close();
        return list;
    }

    public void markAllMessagesAsRead(String conversationId) {
        ContentValues v = new ContentValues();
        v.put("unread", 0);
        db.getWritableDatabase().update("msg", v, "owner=? AND conv=?", new String[] {owner(), conversationId});
    }

    /** The logged-in user's conversations, the one with the newest message first. */
    public List<EMConversation> getAllConversations() {
        List<EMConversation> list = new ArrayList<EMConversation>();
        // SQLite takes the bare columns from the row that gives MAX(_id): the last message.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT conv, grp, sender, body, MAX(_id) AS last,"
                + " SUM(unread) FROM msg WHERE owner=? GROUP BY conv ORDER BY last DESC", new String[] {owner()});
        while (c.moveToNext()) {
            list.add(new EMConversation(c.getString(0), c.getInt(1) == 1,
                    new EMMessage(c.getString(2), c.getString(3)), c.getInt(5)));
        }
        c.close();
        return list;
    }

    /** Unread messages across all of the logged-in user's conversations. */
    public int getUnreadMsgsCount() {
        Cursor c = db.getReadableDatabase().rawQuery("SELECT SUM(unread) FROM msg WHERE owner=?", new String[] {owner()});
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }
}
