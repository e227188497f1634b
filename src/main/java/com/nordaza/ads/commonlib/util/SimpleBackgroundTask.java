/*
 * Adds nothing to BackgroundTask; subclasses still implement doInBackground2 themselves.
 */
package com.nordaza.ads.commonlib.util;

public abstract class SimpleBackgroundTask<Params, Progress, Result> extends BackgroundTask<Params, Progress, Result> {
}
