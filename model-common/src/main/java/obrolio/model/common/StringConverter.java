/*
 * Contract for two-way conversion between a value and its text form, where bad input is reported
 * as the checked ConversionException, which may wrap a cause.
 */
package obrolio.model.common;

/**
 * Converts values to and from their string form.
 */
public interface StringConverter<T> {
    public String toString(T value);
    public T fromString(String str) throws ConversionException;
    
    public static class ConversionException extends Exception {
        public ConversionException(String msg) {
            super(msg);
        }
        
        public ConversionException(Throwable ex) {
            super(ex);
        }
    }
}
