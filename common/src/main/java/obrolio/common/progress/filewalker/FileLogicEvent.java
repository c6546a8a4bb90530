package obrolio.common.progress.filewalker;

import obrolio.common.progress.LogicEvent;

/**
 * A LogicEvent whose value, the path being walked, is set again for each step.
 */
public class FileLogicEvent extends LogicEvent {

    public FileLogicEvent(String type) {
        super(type, null);
    }

    public void setValue(String value) {
        this.value = value;
    }
}
