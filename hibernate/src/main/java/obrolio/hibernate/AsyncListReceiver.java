/*
 * Declares callbacks for receiving lists of entities, with begin and end loading notifications.
 */
package obrolio.hibernate;

import java.util.List;

import obrolio.model.Entity;

public interface AsyncListReceiver {
    public void beginLoading();
    public void endLoading();
    public void appendList(List<Entity> entities);
}
