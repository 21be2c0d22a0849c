/* Stand-in for the webview plugin's proxy-API registrar: messenger, instance manager and codec. */
package webview;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

/**
 * Holds the messenger and instance manager; getCodec returns one member-less codec.
 */
public class ProxyApiRegistrar {
    public final BinaryMessenger binaryMessenger;
    public final InstanceManager instanceManager;
    private final MessageCodec codec = new MessageCodec();

    public ProxyApiRegistrar(BinaryMessenger binaryMessenger, InstanceManager instanceManager) {
        this.binaryMessenger = binaryMessenger;
        this.instanceManager = instanceManager;
    }

    public MessageCodec getCodec() {
        return codec;
    }
}
