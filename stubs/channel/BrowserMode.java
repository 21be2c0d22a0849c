/*
 * Stand-in for the Flutter host activity (not served by any registry): an Activity that owns the
 * in-process messenger W5.f_2 and calls configure(messenger) from onCreate, where a subclass
 * registers its channel handlers.
 */
package channel;

import android.app.Activity;
import android.os.Bundle;

public class BrowserMode extends Activity {
    public final W5.f_2 messenger = new W5.f_2();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configure(messenger);
    }

    /** Channel setup point of the host activity. */
    public void configure(W5.f_2 messenger) {
    }
}
