/*
 * Decides whether a folder has the bookshelf layout, which is exactly ten entries named the digits
 * 1 to 9 plus attachment, and rejects on the first mismatch.
 */
package obrolio.logic.ebook.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class IsEbookDirectory {
    /*
     * Given a folder, determines whether it is an ebook directory. A directory
     * is considered an ebook directory if it looks like
     *  PCAT
     *  ├── 1
     *  ├── 2
     *  ├── 3
     *  ├── 4
     *  ├── 5
     *  ├── 6
     *  ├── 7
     *  ├── 8
     *  ├── 9
     *  └── attachment
     */
    public static boolean validate(File folder) {
        if (!folder.isDirectory()) {
            return false;
        }
        
        File[] subfolders = folder.listFiles();
        
        // Exactly ten entries are required, so any extra entry, even a hidden file, makes the
        // folder fail.
        if (subfolders.length != 10) {
            return false;
        }
        
        Map<String, Boolean> map = new HashMap<>();
        for (File subfolder : subfolders) {
            String name = subfolder.getName();
            // A one-character name must be a digit from 1 to 9, so "0" or a single letter falls
            // through to the rejection branch.
            if (name.length() == 1 && name.charAt(0) >= '1' 
                    && name.charAt(0) <= '9') {
                map.put(name, Boolean.TRUE);
            } else if (name.equals("attachment")) {
                map.put(name, Boolean.TRUE);
            } else {
                return false;
            }
        }
        
        // Each accepted name is a map key, so a size of ten means the nine digit folders and
        // attachment are all present.
        if (map.size() != 10) {
            return false;
        }
        
        return true;
    }
    
    public static void main(String[] args) {
        File f = new File("D:/ME-misc/newshelf");
        System.out.println( validate(f) );
    }
}
