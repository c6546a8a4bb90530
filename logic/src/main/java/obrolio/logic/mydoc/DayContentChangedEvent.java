/*
 * Event that carries the date marker of a day whose content changed, together with the kind of
 * change, for DayContentChangedListener.changed.
 */
package obrolio.logic.mydoc;

import java.util.EventObject;

import obrolio.model.common.DateMarker;

public class DayContentChangedEvent extends EventObject {
    private DateMarker dm;
    private Type type;

    /**
     * Keeps the source passed to the constructor, which is the same object given to EventObject,
     * and returns it through the getSource override.
     */
    private Object src;
    
    public enum Type {
        Deleted,
        ContentModified,
        InfoModified,
        Created,
    }
    
    public DayContentChangedEvent(Object src, DateMarker dm, Type type) {
        super(src);
        this.dm = dm;
        this.type = type;
        this.src = src;
    }
    
    public DateMarker getDate() { return dm; }
    
    @Override
    public Object getSource() { return src; }
    
    public Type getType() { return type; }
}
