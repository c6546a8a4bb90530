package obrolio.common.progress;

/**
 * An event a Logic sends to its listeners, e.g. "StartOneStep", "FinishOneStep",
 * "FinishPreparing", "FinishCleanUp", "Progress" (value: percent) or "Additional".
 */
public class LogicEvent {

    private final String type;
    protected Object value;

    public LogicEvent(String type, Object value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
