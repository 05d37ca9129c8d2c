package com.example.coastredwoodtech;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.example.coastredwoodtech.util.DialogUtil;
import com.example.coastredwoodtech.util.EmptyClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/** Base of the tests that run the app against the stand-in cloud (stubs/cloud). */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTest {
    protected CloudServer cloud;
    protected Context context;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void closeApp() throws Exception {
        DialogUtil.dismiss();
        EmptyClient.closeWebSocket();
        setStatic(EmptyClient.class, "webSocketClient", null);
        // the app's network threads end here, not in the next test's database
        waitFor(CloudTest::appThreadsEnded);
    }

    protected static boolean appThreadsEnded() {
        return Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.example.coastredwoodtech")));
    }

    /** Saves a logged-in user as LoginActivity does. */
    protected void saveUser(String user, String password, boolean root) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_name", user)
                .putString("password", password).putBoolean("root_user", root).commit();
    }

    /** Connects EmptyClient as StartActivity does, logged in as this user. */
    protected void connect(String user, boolean root) throws Exception {
        saveUser(user, user + "123", root);
        EmptyClient.setContext(context);
        EmptyClient.BuildWebSocketConnect();
        waitFor(() -> user.equals(cloud.loggedInUser()));
    }

    /** Runs the main looper until the condition holds (network threads post their results to it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
