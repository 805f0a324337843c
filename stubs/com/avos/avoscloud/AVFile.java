// Stand-in for the cloud storage SDK's AVFile: its bytes stay with it in this process; uploads
// and downloads run on a background thread; one made without bytes fails to download.
package com.avos.avoscloud;

public class AVFile {
    private final String name;
    private final byte[] data;

    public AVFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void saveInBackground(final SaveCallback saveCallback, final ProgressCallback progressCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                transfer(progressCallback);
                // Always reports success after the progress steps; the SDK's saveInBackground
                // uploads to the cloud and can pass an error.
                saveCallback.done(null);
            }
        }).start();
    }

    public void getDataInBackground(final GetDataCallback dataCallback, final ProgressCallback progressCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = transfer(progressCallback);
                dataCallback.done(bytes, bytes == null ? new AVException(0, "no data") : null);
            }
        }).start();
    }

    // hands over a copy of the bytes, telling the progress in tenths
    private byte[] transfer(ProgressCallback progressCallback) {
        for (int percent = 10; percent <= 100; percent += 10) {
            progressCallback.done(percent);
        }
        return data == null ? null : data.clone();
    }
}
