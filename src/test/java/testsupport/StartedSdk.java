package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fyber.FairBid;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.config.MediationConfig;

import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import adserver.StandInAdServer;

/**
 * The SDK started by a host activity against the stand-in ad server serving the given config.
 */
public final class StartedSdk {
    public final StandInAdServer server;
    public final Activity activity;
    public final SettableFuture<MediationConfig> configFuture;

    private StartedSdk(String configJson, String exchangeReplies, boolean serverDown) throws Exception {
        server = new StandInAdServer(write(configJson), write(exchangeReplies));
        server.pointSdkAtIt();
        // Stopped after pointSdkAtIt, so the SDK gets the address of a closed local port.
        if (serverDown) {
            server.stop();
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FairBid.start("test-app", activity);
        configFuture = MediationManager.getInstance().getMediateEndpointRequester().getConfigurationFuture();
        // Waits until the fetch has ended, whether it succeeded or failed; tests check which.
        waitFor(configFuture::isDone);
        // What the adapters' start posted to the main thread runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the SDK and waits until its first configuration fetch has ended.
     */
    public static StartedSdk start(String configJson) throws Exception {
        // With "{}" as replies, every exchange request is answered 204.
        return new StartedSdk(configJson, "{}", false);
    }

    /**
     * Starts the SDK with the exchange answering the given replies (see StandInAdServer).
     */
    public static StartedSdk start(String configJson, String exchangeReplies) throws Exception {
        return new StartedSdk(configJson, exchangeReplies, false);
    }

    /**
     * Starts the SDK against the server's address after the server has stopped.
     */
    public static StartedSdk startUnreachable() throws Exception {
        return new StartedSdk("{}", "{}", true);
    }

    private static Path write(String json) throws Exception {
        Path file = Files.createTempFile("stand-in", ".json");
        Files.writeString(file, json);
        return file;
    }

    public MediationConfig config() throws Exception {
        // A failed fetch is thrown here as an ExecutionException.
        return configFuture.get();
    }

    /**
     * Runs the main looper, where the SDK and the stand-ins answer, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // Gives up after 60 s with a TimeoutException.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new TimeoutException();
            }
            // Runs the tasks posted to the main looper; the short sleep gives background threads
            // time to make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
