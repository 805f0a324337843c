// Stand-in for the cloud storage SDK's GetDataCallback.
package com.avos.avoscloud;

public abstract class GetDataCallback {
    public abstract void done(byte[] data, AVException e);
}
