package com.fenlefen.dwe;

import java.io.IOException;

public class TimeoutException extends IOException {
    private static final long serialVersionUID = 1L;
    /**
     * Package-private, so only code in com.fenlefen.dwe can create one.
     */
    TimeoutException(String msg) {
        super(msg);
    }
}
