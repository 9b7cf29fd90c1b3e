// Stand-in for the host platform (kd.bos): a custom event sent by the client (e.g. a shortcut key).
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {

    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String eventName, String eventArgs) {
        super(source);
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
