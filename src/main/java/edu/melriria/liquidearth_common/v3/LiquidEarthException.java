/*
 * Unchecked exception for this library; its four constructors pass the message and cause straight
 * to RuntimeException.
 */
package edu.melriria.liquidearth_common.v3;

public class LiquidEarthException extends RuntimeException {
    public LiquidEarthException() {
        super();
    }

    public LiquidEarthException(String detailMessage) {
        super(detailMessage);
    }

    public LiquidEarthException(Throwable throwable) {
        super(throwable);
    }

    public LiquidEarthException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
