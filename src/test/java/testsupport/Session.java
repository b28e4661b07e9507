package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.easemob.chat.EMChatManager;
import com.obmemex.balanceqkcar.R;
import com.obmemex.qkcar.activity.BluetoothLeService;
import com.obmemex.qkcar.activity.LoginActivity;
import com.obmemex.qkcar.activity.QKMainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stub.server.AppServer;
import stub.server.Store;

/** Accounts on the server replacement, and signing in through the app's own login screen. */
public final class Session {

    private Session() {
    }

    /** POSTs name/value pairs to a server path (test-side seeding, as another phone would). */
    public static JSONObject post(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(AppServer.start() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(buf);
        }
        return new JSONObject(buf.toString("UTF-8"));
    }

    /** Posts a text to the community feed as that user (the app sends it Base64-encoded). */
    public static void seedPost(String userId, String msg) throws Exception {
        post("userpostFriendCircle", "friendCircle.user.id", userId, "type", "1", "friendCircle.msg",
                Base64.getEncoder().encodeToString(msg.getBytes(StandardCharsets.UTF_8)));
    }

    /** Registers the account on the server and its chat account, as RegisterActivity does; returns the userId. */
    public static String register(String name, String password) throws Exception {
        post("usersendCode", "user.name", name);
        JSONObject r = post("userregist", "user.name", name, "user.passWord", password, "code", AppServer.smsCode(name));
        assertEquals("0", r.getString("result"));
        String userId = r.getString("userId");
        EMChatManager.getInstance().createAccountOnServer(userId, password);
        return userId;
    }

    /** Fills in the profile fields that make the account "complete" (isprefect) at its next login. */
    public static void completeProfile(String userId, String userName) throws Exception {
        post("userupdateUserInfo", "user.id", userId, "user.userName", userName, "user.myInfo", "Rides daily",
                "user.sex", "男", "user.phone", "13800000000");
        AppServer.store().users.get(userId).url = AppServer.start() + "upload/none.jpg";
    }

    /** What the phone does for bindService: hands over the app's Bluetooth LE service (Robolectric doesn't). */
    public static void hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent(app, BluetoothLeService.class)));
    }

    /** Signs in through LoginActivity and opens the main screen that it starts. */
    public static QKMainActivity signIn(String name, String password) {
        hostServices();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone)).setText(name);
        ((EditText) login.findViewById(R.id.login_mypassword)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Async.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(QKMainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(QKMainActivity.class, next).setup().get();
    }

    public interface Steps {
        void run() throws Exception;
    }

    /** Takes the steps while the server has lost that rider (it refuses or fails them), then gives the rider back. */
    public static void without(String userId, Steps steps) throws Exception {
        Store.User u;
        synchronized (AppServer.store()) {
            u = AppServer.store().users.remove(userId);
        }
        try {
            steps.run();
        } finally {
            synchronized (AppServer.store()) {
                AppServer.store().users.put(userId, u); // new accounts take the next free id
            }
        }
    }
}
