/*
 * Callback that receives a DayContentChangedEvent whenever a day's content changes.
 */
package obrolio.logic.mydoc;

import java.util.EventListener;

public interface DayContentChangedListener extends EventListener {
    
    public void changed(DayContentChangedEvent eo);
}
