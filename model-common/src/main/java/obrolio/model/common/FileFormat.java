/*
 * Fixed set of formats built in code rather than loaded from a resource, so every entry is active.
 * Both value methods return the shared ALL array itself, not a copy.
 */
package obrolio.model.common;

public class FileFormat extends IntCustomClass {
    
    public final static FileFormat PDF = new FileFormat("pdf",1);
    public final static FileFormat CHM = new FileFormat("chm",2);
    
    public static final FileFormat[] ALL = {PDF, CHM};
    
    private FileFormat(){}
    
    public FileFormat(String name, int v) {
        super(name, v);
    }

    @Override
    public IntCustomClass[] valuesAll() {
        return ALL;
    }

    @Override
    public IntCustomClass[] valuesActive() {
        return ALL;
    }
}
