// Stand-in for the cloud storage SDK's ProgressCallback.
package com.avos.avoscloud;

public abstract class ProgressCallback {
    public abstract void done(Integer percentDone);
}
