package obrolio.model.common;

import java.util.List;

public class Encoding extends IntCustomClass {

    /**
     * Filled once, when the class loads, from /obrolio/model/common/Encoding.txt. It stays
     * empty if that file is missing.
     */
    public static final List<IntCustomClass> ALL = loadFromFile(Encoding.class);
    
    private Encoding() {}
    
    public Encoding(String name, int v) {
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
