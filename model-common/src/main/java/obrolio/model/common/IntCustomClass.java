/*
 * Base for named int codes. Each subclass keeps a static list of its known values, either built in
 * code or read by loadFromFile from a text resource named after the subclass. loadFromFile and
 * fromIntValue both need the subclass to declare a no-arg constructor, which they make accessible
 * and call by reflection. fromIntValue uses that throwaway instance only to reach valuesAll
 * through validate, which returns the listed entry with a matching int, or null.
 */
package obrolio.model.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IntCustomClass {

    protected String name;
    protected int value;
    protected boolean isDeprecated = false;
    
    private static final Logger logger = LoggerFactory.getLogger(IntCustomClass.class);
    
    /**
     * The resource path comes from the class name, e.g. obrolio.model.common.Language
     * becomes /obrolio/model/common/Language.txt. A read failure returns an empty list.
     */
    public static List<IntCustomClass> loadFromFile(Class<? extends IntCustomClass> cls) {
        List<IntCustomClass> ret = new ArrayList<>();
        
        String res = "/"+cls.getName().replaceAll("\\.", "/")+".txt";
        URL url = IntCustomClass.class.getResource(res);
        if( url == null ) return ret;
        
        List<String> lines = new LinkedList<>();
        
        BufferedReader reader = null;
        
        try {
            // Reads with the platform default charset and keeps every line, blanks included,
            // because blank lines separate the entries.
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            
            String line = null;
            while( (line=reader.readLine()) != null ) {
                lines.add(line);
            }
            
        } catch(IOException ex) {
            logger.error("",ex);
            return ret;
        } finally {
            try {
                if( reader != null ) reader.close();
            } catch(IOException ex) {
                logger.error("",ex);
            }
        }
        
        Constructor c = null;
        try {
            c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            
            if( lines.isEmpty() ) return ret;
        } catch(Exception ex) {
            logger.error("",ex);
            return ret;
        }
            
        // Each entry: name line, value line, optional deprecated flag line, then blank separator lines
        int idx = 0;
        try {
            // Loops while both a name line and a value line remain, so a trailing lone name is
            // ignored. Example: the lines English, 1, blank, French, 2, true give English 1 as
            // active and French 2 as deprecated.
            while( idx+1 <= lines.size()-1 ) {
                IntCustomClass instance = (IntCustomClass)c.newInstance();
                instance.name = lines.get(idx);
                // A value line that is not an integer throws into the outer catch, which logs it
                // and returns the entries read before it.
                instance.value = Integer.parseInt(lines.get(idx+1));
                ret.add(instance);
                
                idx += 2;
                if( idx > lines.size()-1 ) break;
                
                String bool = lines.get(idx);
                // A nonblank third line is read as the flag, untrimmed: parseBoolean gives true
                // only for "true" in any letter case. If the next entry's name follows with no
                // blank line between, it is consumed here as the flag.
                if( !bool.trim().isEmpty() ) {
                    instance.isDeprecated = Boolean.parseBoolean(bool);
                }
                
                // Always advances at least once, past the flag or blank line, then skips further
                // blank lines until it reaches the next name or the end.
                do {
                    idx++;
                    if( idx > lines.size()-1 ) break;
                } while( lines.get(idx).trim().isEmpty() );
            }
        } catch(Exception ex) {
            logger.error("",ex);
        }
        
        return ret;
    }
    
    protected IntCustomClass() {}
    
    public IntCustomClass(String name, int v) {
        this.name = name;
        this.value = v;
    }
    
    public IntCustomClass(String name, int v, boolean deprecated) {
        this.name = name;
        this.value = v;
        this.isDeprecated = deprecated;
    }
    
    @SuppressWarnings("unchecked")
    public static IntCustomClass fromIntValue(Integer intValue, Class<? extends IntCustomClass> klass) {
        
        IntCustomClass intStaticType = null;
        try {
            Constructor c = klass.getDeclaredConstructor();
            c.setAccessible(true);
            intStaticType = (IntCustomClass)c.newInstance();
        } catch(Exception ex) {
            logger.error("",ex);
            return null;
        }
        
        // A null intValue throws NullPointerException here, outside the try, when it is unboxed
        // for validate.
        return intStaticType.validate(intValue);
    }
    
    public abstract IntCustomClass[] valuesAll();
    public abstract IntCustomClass[] valuesActive();
    
    public boolean isDeprecated() { return this.isDeprecated; }
    public Integer getIntValue() { return value; }
    public String getName() { return name; }
    
    public final IntCustomClass validate(int intValue) {
        // Scans valuesAll in order, so if two entries share an int the first one wins; an empty
        // list always gives null.
        for(IntCustomClass type : valuesAll()) {
            if( type.getIntValue() != intValue ) continue;
            else return type;
        }
        
        return null;
    }
    
    @Override
    public String toString() {
        return name;
    }
}
