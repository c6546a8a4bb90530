/*
 * Sets the JVM default locale from a language tag and reports the default back as one of the two
 * tags. Any tag other than "zh_CN" means US English, and so does any other default.
 */
package obrolio.common.utils;

import java.util.Locale;

public class LocaleUtil {
    public static final String LANG_ENG = "en_US";
    public static final String LANG_CHINESE = "zh_CN";

    public static void configLocale(String localeStr) {
        // A null tag throws NullPointerException here, because switch on a String dereferences it.
        switch (localeStr) {
            case LANG_CHINESE:
                Locale.setDefault(new Locale("zh", "CN"));
                break;
            case LANG_ENG:
            default:
                Locale.setDefault(new Locale("en", "US"));
                break;
        }
    }

    public static String getStringValue() {
        if(Locale.getDefault().equals(new Locale("zh", "CN"))) {
            return LANG_CHINESE;
        } else {
            return LANG_ENG;
        }
    }
}
