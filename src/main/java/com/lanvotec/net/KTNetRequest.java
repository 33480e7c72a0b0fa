/*
 * Holds everything KTNetDefaultDispatcher reads to send one request, set by the caller through
 * setters before dispatch. Its fields are package-private so that the dispatcher reads them
 * directly. The request then carries a cancel flag that a worker thread reads, and the listener
 * list that the dispatcher copies under this object's lock.
 */
package com.lanvotec.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;

/**
 * One HTTP request as its caller sets it up: URL, method (0 GET, 1 POST), parameters, files,
 * headers, how the answer is parsed (MIME parser, model parser, success class or object) and the
 * listeners that get the outcome. KTNetDefaultDispatcher sends it.
 */
public class KTNetRequest {
    public static final int GET = 0;
    public static final int POST = 1;

    String url;
    /**
     * Any value other than POST is sent as GET.
     */
    int httpMethod = GET;
    /**
     * Insertion order sets the order of the query string or body. Adding the same name again
     * replaces the value and keeps its first position.
     */
    final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
    final LinkedHashMap<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    final LinkedHashMap<String, String> httpHeaders = new LinkedHashMap<String, String>();
    String contentType;
    /**
     * The dispatcher does not read successClass or successObject itself. A model parser can get
     * them from the request it is handed.
     */
    Class<?> successClass;
    Object successObject;
    KTNetModelParser modelParser;
    KTNetJSONParser mimeDataParser;
    /**
     * Guarded by this object's lock, which both addListener and the dispatcher's copy use.
     */
    final ArrayList<KTNetRequestListener> listeners = new ArrayList<KTNetRequestListener>();
    ExecutorService executeService;
    /**
     * When false, listeners are called on the thread that runs the request.
     */
    boolean dispatchResponseInMainThread = true;
    /**
     * Retry is on by default; it sends the request at most one more time and only after an
     * IOException.
     */
    boolean retryEnabled = true;
    /**
     * Connect and read timeout in milliseconds; 0 keeps the dispatcher's default.
     */
    int timeout;
    /**
     * Volatile, because it is set on the caller's thread and read on the worker and main threads.
     */
    volatile boolean cancelled;

    public void setURL(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setHttpMethod(int httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * The value is sent as its text; a null value is sent empty.
     */
    public void addParameter(String name, Object value) {
        // Example: the value 5 is sent as "5", and a null value as "name=" with nothing after it.
        parameters.put(name, value == null ? "" : String.valueOf(value));
    }

    /**
     * A POST with files is sent multipart; the file goes as a part named name (a null file as an
     * empty part).
     */
    public void addFile(String name, byte[] data) {
        // An empty array is stored instead of null, so the multipart writer never meets a null
        // file.
        files.put(name, data == null ? new byte[0] : data);
    }

    public void addHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }

    /**
     * "multipart/form-data" sends the parameters as a multipart body even without files.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setSuccessClass(Class<?> successClass) {
        this.successClass = successClass;
    }

    public Class<?> getSuccessClass() {
        return successClass;
    }

    public void setSuccessObject(Object successObject) {
        this.successObject = successObject;
    }

    public Object getSuccessObject() {
        return successObject;
    }

    public void setModelParser(KTNetModelParser modelParser) {
        this.modelParser = modelParser;
    }

    public void setMIMEDataParser(KTNetJSONParser mimeDataParser) {
        this.mimeDataParser = mimeDataParser;
    }

    /**
     * Listeners added after delivery has started miss callbacks already under way.
     */
    public synchronized void addListener(KTNetRequestListener listener) {
        listeners.add(listener);
    }

    public void setExecuteService(ExecutorService executeService) {
        this.executeService = executeService;
    }

    public void setDispatchResponseInMainThread(boolean dispatchResponseInMainThread) {
        this.dispatchResponseInMainThread = dispatchResponseInMainThread;
    }

    /**
     * When on (the default), a request that got no answer at all is sent once more.
     */
    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Its listeners hear nothing more of it.
     */
    public void cancel() {
        // This only sets the flag. Work already on the network finishes, and delivery checks the
        // flag before each callback.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
