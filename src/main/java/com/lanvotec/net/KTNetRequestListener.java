/*
 * Gets the outcome and progress of a KTNetRequest from KTNetDefaultDispatcher, on the main thread
 * unless the request asks for the worker thread.
 */
package com.lanvotec.net;

/**
 * Receives the end of a request (success with the parsed model, or failure with the error) and
 * its upload and download progress.
 */
public interface KTNetRequestListener {

    /**
     * Called once at most, and never for a request cancelled before delivery. The model that does
     * not apply is null.
     */
    void onNetRequestComplete(KTNetRequest request, boolean success, Object successModel, Object failureModel);

    /**
     * A total is -1 when the server gives no Content-Length, and the upload figures are 0 for a
     * GET.
     */
    void onNetRequestProgress(KTNetRequest request, int totalBytes2Upload, int uploadedBytes,
            int totalBytes2Download, int downloadedBytes);
}
