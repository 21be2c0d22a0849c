/* Stand-in for the Flutter BasicMessageChannel: sends a message on its name through the messenger. */
package T0;

public class i_2 {
    private final W5.f_2 messenger;
    private final String name;

    public i_2(W5.f_2 messenger, String name, W5.l_2 codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    public void l(Object message, W5.b_2 reply) {
        messenger.send(name, message, reply);
    }
}
