package com.valdanix.sds.job.correct.handler;

/**
 * Holds the link to the next handler of the correction chain; null ends the chain.
 */
public abstract class AbstractHandler {

    private Handler nextHandler;

    public Handler getNextHandler() {
        return nextHandler;
    }

    public void setNextHandler(Handler nextHandler) {
        this.nextHandler = nextHandler;
    }
}
