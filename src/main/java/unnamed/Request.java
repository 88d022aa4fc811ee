package unnamed;

public final class Request
{
    // Assigned internally; DO NOT SET
    public int id = -1;
    public String url = null;
    public JsonObject body = null;

    // User defined variables.
    // 0: no response expected, 1: JSON response, 2: raw bytes
    public int responseType = 0;
    public UploadForm listener = null;

    /**
     * responseType: 0 none, 1 JSON, 2 raw bytes. id stays -1 until HttpWorker.enqueue assigns it.
     */
    public Request(String _url, JsonObject _body, int _responseType, UploadForm _listener) {
        url = _url;
        body = _body;
        responseType = _responseType;
        listener = _listener;
    }
}
