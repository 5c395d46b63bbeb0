package order.output;

import com.google.common.io.CharStreams;

import common.swing.util.MySwingWorker;

import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import common.base.util.StringUtils;

public class Transliterator extends MySwingWorker<String> {

    private static String SITE_URL = "http://www.google.com/transliterate/indic";

    private final String toTransliteration;

    public Transliterator(String toTransliteration) {
        this.toTransliteration = toTransliteration;
    }

    @Override
    protected String doInBackground() throws Exception {
        String result = "";
        if (StringUtils.notEmpty(toTransliteration)) {
            // The query string is URL-encoded using the Cp1251 charset.
            String paramsString = URLEncodedUtils.format(
                    Arrays.asList(
                            new BasicNameValuePair[] { new BasicNameValuePair("tlqt", "1"),
                                    new BasicNameValuePair("langpair", "en|ru"),
                                    new BasicNameValuePair("text", toTransliteration),
                                    new BasicNameValuePair("tl_app", "1") }),
                    "Cp1251");
            HttpGet httpGet = new HttpGet(SITE_URL + "?" + paramsString);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200 && entity != null) {
                boolean nextValueHasTransliteration = false;
                for (String line : CharStreams.readLines(new InputStreamReader(entity.getContent()))) {
                    if (nextValueHasTransliteration) {
                        // the value is a quoted sequence of \\uXXXX escapes
                        int beginIndex = line.indexOf("\"");
                        // Takes the text between the first two double quotes on the line.
                        String s = line.substring(beginIndex + 1, line.indexOf("\"", beginIndex + 1));
                        char[] chars = new char[s.length() / 6];
                        int index = 0;
                        for (String uSeq : s.split("\\\\u")) {
                            if (!"".equals(uSeq)) {
                                // Combines four hex digits by place value, so 0410 gives 0*4096 +
                                // 4*256 + 1*16 + 0 = 1040.
                                chars[index++] = (char) (Integer.valueOf(uSeq.substring(0, 1), 16) * 16 * 16 * 16
                                        + Integer.valueOf(uSeq.substring(1, 2), 16) * 16 * 16
                                        + Integer.valueOf(uSeq.substring(2, 3), 16) * 16
                                        + Integer.valueOf(uSeq.substring(3, 4), 16));
                            }
                        }
                        result = new String(chars);
                        break;
                    }
                    // The flag is set from the current line, so only the line right after the
                    // marker is decoded, and the loop stops after the first such line.
                    nextValueHasTransliteration = line.contains("\"hws\"");
                }
            }
            // Shuts down the client's connections after the response has been read.
            client.getConnectionManager().shutdown();
        }
        return result;
    }

}
