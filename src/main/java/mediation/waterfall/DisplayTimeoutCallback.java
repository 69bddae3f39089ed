/*
 * Listens on a display's timed future and, when that future failed with a TimeoutException as its
 * cause, sends TIMEOUT on the display's event stream; success or any other failure is ignored.
 */
package mediation.waterfall;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;

import java.util.concurrent.TimeoutException;

public class DisplayTimeoutCallback implements SettableFuture.Listener {
    /**
     * The display whose event stream receives the timeout result.
     */
    public final AdDisplay display;

    public DisplayTimeoutCallback(WaterfallResultCallback owner, AdDisplay display) {
        this.display = display;
    }

    @Override
    public void onComplete(Object result, Throwable displayThrowable) {
        if (displayThrowable != null && displayThrowable.getCause() instanceof TimeoutException) {
            display.displayEventStream.sendEvent(DisplayResult.TIMEOUT);
        }
    }
}
