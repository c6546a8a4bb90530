package obrolio.common.utils;

import org.apache.commons.io.FileUtils;

public class DataSizeConverter {

    /**
     * A byte count in readable form, e.g. "15 KB" or "3 MB" (rounded down to whole units).
     */
    public static String getSize(Long size) {
        return FileUtils.byteCountToDisplaySize(size);
    }
}
