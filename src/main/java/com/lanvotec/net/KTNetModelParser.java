/*
 * Lets the caller decide what success means and which objects listeners receive.
 * KTNetDefaultDispatcher calls checkSuccess first and then exactly one of the two parse methods.
 * After a transport exception it skips checkSuccess and calls parseFailureModel.
 */
package com.lanvotec.net;

/**
 * Turns a response into the outcome its listeners get: whether it succeeded, and the success or
 * failure model. mimeObj is the body as the request's MIME parser gave it (null when no answer
 * came).
 */
public interface KTNetModelParser {

    /**
     * Called only when an HTTP answer arrived. Returning true selects parseSuccessModel, and false
     * selects parseFailureModel.
     */
    boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeObj);

    Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObj);

    Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObj);
}
