/*
 * Stand-in for the Flutter host activity (not served by any registry): an Activity that owns the
 * in-process BinaryMessenger and calls configure(messenger) from onCreate, where a subclass
 * registers its channel handlers.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterActivity extends Activity {
    public final BinaryMessenger messenger = new BinaryMessenger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configure(messenger);
    }

    /** Channel setup point of the host activity. */
    public void configure(BinaryMessenger messenger) {
    }
}
