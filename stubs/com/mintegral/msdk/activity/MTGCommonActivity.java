// Stand-in for the Mintegral SDK's MTGCommonActivity, for builds and tests without the real SDK:
// present only so the adapter finds the SDK on board by this class name.
package com.mintegral.msdk.activity;

import android.app.Activity;

public class MTGCommonActivity extends Activity {
}
