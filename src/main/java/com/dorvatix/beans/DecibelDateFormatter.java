package com.dorvatix.beans;

import java.text.SimpleDateFormat;

/**
 * The "yyyy-MM-dd" day format used for date directories (proxy/&lt;date&gt;) and retention dates.
 * Like any SimpleDateFormat it is not thread-safe, so callers create one per use.
 */
public class DecibelDateFormatter extends SimpleDateFormat {

    private static final long serialVersionUID = 1L;

    public DecibelDateFormatter() {
        super("yyyy-MM-dd");
    }
}
