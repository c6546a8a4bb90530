package obrolio.model.common;

import java.util.List;

public class Language extends IntCustomClass {
            
    /**
     * Filled once, when the class loads, from /obrolio/model/common/Language.txt on the
     * classpath. It stays empty if that file is missing.
     */
    public static final List<IntCustomClass> ALL = loadFromFile(Language.class);
    
    private Language() {}
    
    public Language(String name, int v) {
        super(name, v);
    }

    @Override
    public IntCustomClass[] valuesAll() {
        return ALL.toArray(new IntCustomClass[0]);
    }

    @Override
    public IntCustomClass[] valuesActive() {
        return ALL.stream().filter(c -> !c.isDeprecated()).toArray(IntCustomClass[]::new);
    }
}
