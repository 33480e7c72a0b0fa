/*
 * Implements both KTNetRequestListener callbacks with empty bodies, so a subclass overrides only
 * the ones it needs.
 */
package com.lanvotec.net;

/**
 * A KTNetRequestListener whose callbacks do nothing, so a caller overrides only those it needs.
 */
public abstract class KTNetRequestAdapter implements KTNetRequestListener {

    @Override
    public void onNetRequestComplete(KTNetRequest request, boolean success, Object successModel, Object failureModel) {
    }

    @Override
    public void onNetRequestProgress(KTNetRequest request, int totalBytes2Upload, int uploadedBytes,
            int totalBytes2Download, int downloadedBytes) {
    }
}
