/*
 * Declares a check that turns an item into a list of ValidationError records, each pairing an
 * entity with a component name and a message for display.
 */
package obrolio.common.gui.entity;

import java.util.List;

import obrolio.model.Entity;

public interface EntityValidator<T> {
    List<ValidationError> validate(T item);

    public static class ValidationError {
        protected Entity entity;
        protected String compName;
        protected String message;

        public ValidationError(Entity entity, String compName, String message) {
            this.entity = entity;
            this.compName = compName;
            this.message = message;
        }
        
        public Entity getEntity() {
            return entity;
        }

        public String getCompName() {
            return compName;
        }

        public String getErrorMessage() {
            return message;
        }
        
    }

}
