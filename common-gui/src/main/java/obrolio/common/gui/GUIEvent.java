package obrolio.common.gui;

/**
 * An event a GUI component hands to its GUIListener: the component that fired it, a name telling
 * what happened, and the object it concerns (may be null).
 */
public class GUIEvent {
    private final Object source;
    private final String eventName;
    private final Object value;

    public GUIEvent(Object source, String eventName, Object value) {
        this.source = source;
        this.eventName = eventName;
        this.value = value;
    }

    public Object getSource() {
        return source;
    }

    public String getEventName() {
        return eventName;
    }

    public Object getValue() {
        return value;
    }
}
