package com.nordaza.ads.commonlib.util;

/**
 * Adds nothing to BaseAsyncTask.
 */
public abstract class SimpleAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {
}
