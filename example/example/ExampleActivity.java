package example;

import android.app.Activity;
import android.os.Bundle;

import com.fyber.FairBid;

/**
 * The host app's part: an app's activity that starts the SDK when it is created.
 */
public class ExampleActivity extends Activity {

    public static final String APP_ID = "example-app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FairBid.start(APP_ID, this);
    }
}
