package obrolio.model.common;

import java.util.List;

public class Currency extends IntCustomClass {

    /**
     * Filled once, when the class loads, from /obrolio/model/common/Currency.txt on the
     * classpath. It stays empty if that file is absent or unreadable.
     */
    public static final List<IntCustomClass> ALL = loadFromFile(Currency.class);
    
    /**
     * Required by loadFromFile, which creates entries through this no-argument constructor by
     * reflection.
     */
    private Currency() {}
    
    public Currency(String name, int v) {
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
