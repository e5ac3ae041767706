package com.lansato.bleadmin;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.lansato.bleadmin.config.CloudConfig;
import com.lansato.bleadmin.ui.fragment.CollFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import server.CloudServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: the cloud-server stand-in, fresh accounts on it, and waiting for answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String PASSWORD = "secret1";
    private static int accounts;

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start("stubs/server/groups.json");
    }

    @Before
    public void freshApp() {
        // the app keeps the chosen tab of 采集信息 in a static field while its process lives
        ReflectionHelpers.setStaticField(CollFragment.class, "currentInfo", 0);
        CollFragment.authSuccess = true;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A new address for this run. */
    protected static String newAddress() {
        return "user" + (++accounts) + "x" + System.nanoTime() % 100000 + "@example.com";
    }

    /** Registers an address at the server as a person would outside the app (code from the mail log). */
    protected static String register(String email) throws Exception {
        post("https://api.example:8443/tnserver/property_manager/verify",
                new JSONObject().put("email", email).put("verifyType", "0"));
        JSONObject answer = post("https://server.example:8443/tnserver/property_manager/register",
                new JSONObject().put("email", email).put("password", PASSWORD).put("name", "管理员")
                        .put("phone", "").put("address", "一号路").put("verfiy", CloudServer.lastCode(email)));
        if (answer.getInt("status") != 1 && answer.getInt("status") != 2) {
            fail("register: " + answer);
        }
        return email;
    }

    /** The state a successful login leaves. */
    protected static void loggedIn(String email) {
        CloudConfig config = CloudConfig.getCloudConfig();
        config.putBoolean(RuntimeEnvironment.getApplication(), "key_logined", true);
        config.putString(RuntimeEnvironment.getApplication(), "key_username", email);
        config.putString(RuntimeEnvironment.getApplication(), "key_password", PASSWORD);
    }

    /** A call to the server from outside the app. */
    protected static JSONObject post(String url, JSONObject body) throws Exception {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Runs the main thread until the condition holds (answers come from the network and from AsyncTasks). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
