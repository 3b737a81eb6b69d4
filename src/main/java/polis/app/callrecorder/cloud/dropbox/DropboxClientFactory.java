package polis.app.callrecorder.cloud.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the one Dropbox client, built from the stored access token.
 */
public class DropboxClientFactory {

    // The HTTP layer the client talks through. The app keeps the SDK's standard one; a test may
    // put a local stand-in here before the client is built.
    static HttpRequestor httpRequestor = StandardHttpRequestor.INSTANCE;

    private static DbxClientV2 client;
    private static String clientToken;
    private static HttpRequestor clientRequestor;

    /**
     * Builds the client, or rebuilds it when the token (or the HTTP layer) changed.
     */
    public static synchronized void init(String accessToken) {
        if (client == null || !accessToken.equals(clientToken) || clientRequestor != httpRequestor) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("polis.app.callrecorder")
                    .withHttpRequestor(httpRequestor)
                    .build();
            client = new DbxClientV2(config, accessToken);
            clientToken = accessToken;
            clientRequestor = httpRequestor;
        }
    }

    /**
     * Null until init has run.
     */
    public static synchronized DbxClientV2 getClient() {
        return client;
    }
}
