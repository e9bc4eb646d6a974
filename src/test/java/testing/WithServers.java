package testing;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StandIns;

/**
 * A test class run against the stand-in servers. They start before the Application is created,
 * which reads the settings they set.
 */
public abstract class WithServers {
    protected static StandIns servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = new StandIns().start();
        // The app's sockets share socket.io's default OkHttp client; one test run opens many of them,
        // more than the 5 calls per host OkHttp lets run at once.
        okhttp3.Dispatcher dispatcher = new okhttp3.Dispatcher();
        dispatcher.setMaxRequestsPerHost(64);
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder().dispatcher(dispatcher).build();
        io.socket.client.IO.setDefaultOkHttpCallFactory(client);
        io.socket.client.IO.setDefaultOkHttpWebSocketFactory(client);
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    /** A text of the app as its resources give it. */
    protected static String string(int id, Object... args) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id, args);
    }
}
