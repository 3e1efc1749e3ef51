/*
 * Gives network helpers a shared HTTP client and request building: key-value pairs go out as a
 * URL-encoded query for GET or as a form body for POST. The reply is read back as one string or
 * parsed into a JSON object. Failures in these helpers become a null result rather than an
 * exception.
 */
package fm.svoeradio.radio.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public abstract class NetAgent {

    public enum Method {
        GET, POST
    }
    static SimpleDateFormat inDTFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static SimpleDateFormat outDTFormat = new SimpleDateFormat("yy-MM-dd HH:mm");
    static SimpleDateFormat outTFormat = new SimpleDateFormat("HH:mm");
    AbstractHttpClient client = new DefaultHttpClient();

    String getRawData(String url, Method method, String... kvpairs){
        String resData;
        try {
            List<NameValuePair> inData = new ArrayList<>();
            // kvpairs alternate key and value, so ("id", "0") becomes one pair id=0; an odd count
            // throws on the last key, and the catch returns null.
            for (int i = 0; i < kvpairs.length; i+=2){
                inData.add(new BasicNameValuePair(kvpairs[i], kvpairs[i+1]));
            }
            HttpUriRequest req = null;
            switch (method){
                case GET:
                    String reqUrl = url;
                    // With that pair the GET target becomes url?id=0, with values encoded as
                    // UTF-8; POST puts the same pairs in a form body instead.
                    if (!inData.isEmpty()) reqUrl += ("?" + URLEncodedUtils.format(inData, "UTF-8"));
                    req = new HttpGet(reqUrl);
                    break;

                case POST:
                    req = new HttpPost(url);
                    if (!inData.isEmpty()) ((HttpPost) req).setEntity(new UrlEncodedFormEntity(inData));
                    break;
            }
            // The client is locked while the request runs and its body is read, so threads sharing
            // one agent send these requests one at a time.
            synchronized (client) {
                HttpResponse res = client.execute(req);
                resData = readResponse(res);
                res.getEntity().consumeContent();
            }
        } catch (Exception e){
            e.printStackTrace();
            resData = null;
        }
        return resData;
    }

    JSONObject getData(String url, Method method, String... kvpairs){
        JSONObject object = null;
        try {
            // A null body from getRawData makes the JSONObject constructor throw, so network and
            // parse failures both return null.
            object = new JSONObject(getRawData(url, method, kvpairs));
        } catch (Exception ignored) {}
        return object;
    }

    String readResponse(HttpResponse res) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(res.getEntity().getContent()), 8192);
        StringBuffer sb = new StringBuffer();
        String line;
        // Line breaks are dropped, so a multi-line body comes back joined into one line.
        while ((line = reader.readLine()) != null)
        {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }
}
