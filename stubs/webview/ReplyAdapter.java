/* Stand-in for the webview plugin's reply adapter: hands the channel reply to the callback. */
package webview;

import io.flutter.plugin.common.BasicMessageChannel;
import plugins.ResultCallback;

public class ReplyAdapter implements BasicMessageChannel.Reply {
    private final ResultCallback callback;

    public ReplyAdapter(ResultCallback callback, int kind) {
        this.callback = callback;
    }

    @Override
    public void reply(Object reply) {
        callback.invoke(reply);
    }
}
