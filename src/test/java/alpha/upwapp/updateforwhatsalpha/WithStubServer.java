/*
 * The server thread appends to requests while the test thread reads it, hence the copy-on-write
 * list. The fixed port must match the URLs the tests set, and one class can bind it only after the
 * previous class has stopped its server.
 */
package alpha.upwapp.updateforwhatsalpha;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * For tests against the app's server: serves the plain files under stubs/server on 127.0.0.1:8765, as
 * the server would, for the whole test class, and logs the paths asked for in each test.
 */
public abstract class WithStubServer {

    public static final Path FILES = Paths.get("stubs/server");
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    @BeforeClass
    public static void start() throws IOException {
        // Backlog 0 takes the system default; if the port is in use, create throws and the whole
        // class fails.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            Path file = FILES.resolve(path.substring(1));
            // A missing file or a folder gives no body, answered below as 404.
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "application/octet-stream");
            // Length -1 tells HttpServer no body follows; with 200 the exact length is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void clearRequests() {
        // The list is static and shared across tests, so counts start over with each test.
        requests.clear();
    }

    public static long requestsFor(String pathEnd) {
        // Matches by path end, so version.html also counts NoVersion/version.html, counted since
        // the last clear.
        return requests.stream().filter(p -> p.endsWith(pathEnd)).count();
    }

    public static void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Installing a name again replaces its entry, which is how tests change the installed
        // version midway.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Runs the main looper, where AsyncTask and Picasso post their results, until the condition holds.
     * The clock moves on too, as Picasso's dispatcher hands its results on after a delay.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Advances the paused looper's clock 20 ms, running the tasks due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("condition not met in 10 s");
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for half a second, for what is due to arrive but shows nothing when it does. */
    public static void idleBriefly() throws InterruptedException {
        // 25 rounds of 20 ms sleep give about half a second of real time; idle() runs only tasks
        // already due, without moving the clock.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
