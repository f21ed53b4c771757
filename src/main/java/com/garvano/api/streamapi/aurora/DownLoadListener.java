/*
 * Callbacks passed into `IDevice.open`, which forwards them to native open.
 */
package com.garvano.api.streamapi.aurora;

public interface DownLoadListener {
    void onDownloadPrepare();
    void onDownloadSuccess();
    void onDownloaProgress(int progress);
}
