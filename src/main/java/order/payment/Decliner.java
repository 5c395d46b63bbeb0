/*
 * Runs in the background to ask the Yandex inflect service for the declined forms of a name and
 * puts the genitive form into a text field. doInBackground runs the HTTP GET and the XML scan off
 * the event thread and returns an empty string on I/O failure. done runs on the event thread,
 * restores the parent's default cursor and sets the field only when a non-empty result came back.
 */
package order.payment;

import beans.field.TextField;

import common.db.schema.util.XML;
import common.swing.util.Swing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jdom2.Element;

import util.Log;
import common.base.util.StringUtils;

public class Decliner extends SwingWorker<String, String> {

    private static String SITE_URL = "http://export.yandex.ru/inflect.xml";
    // 2) родительный падеж
    private static int GENITIVE_NUMBER = 2;
    private final String name;
    private final TextField label;
    private final JComponent parent;

    public Decliner(String name, JComponent parent, TextField label) {
        this.name = name;
        this.parent = parent;
        this.label = label;
    }

    @Override
    protected String doInBackground() throws Exception {
        // Only IOException is caught here; other failures propagate and reach done as an
        // ExecutionException, which is printed.
        String res = "";
        try {
            res = decline(name);
        } catch (IOException e) {
            Log.write(e);
        }
        return res;
    }

    private String decline(String name) throws IOException {
        String result = "";
        // The name is URL-encoded as UTF-8 into the single query parameter.
        List<NameValuePair> params = Arrays.asList(new BasicNameValuePair("name", name));
        String paramString = URLEncodedUtils.format(params, "UTF-8");
        HttpGet httpget = new HttpGet(SITE_URL + "?" + paramString);
        // A new client is created for every call, and its connection manager is shut down once the
        // response has been handled.
        HttpClient httpclient = new DefaultHttpClient();

        HttpResponse response = httpclient.execute(httpget);
        // A status other than 200, or a missing body, leaves the result as an empty string.
        if (response.getStatusLine().getStatusCode() == 200) {
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
                InputStream inputStream = resEntity.getContent();
                Element root = XML.parse(inputStream).getRootElement();
                for (Element element : root.getChildren()) {
                    // Children with no case attribute are skipped, and the first child whose case
                    // equals 2 supplies the trimmed text. A non-numeric case value throws
                    // NumberFormatException out of this method.
                    String cAttr = element.getAttributeValue("case");
                    if (StringUtils.notEmpty(cAttr)) {
                        int c = Integer.valueOf(cAttr);
                        if (c == GENITIVE_NUMBER) {
                            result = element.getTextTrim();
                            break;
                        }
                    }
                }
            }
        }
        httpclient.getConnectionManager().shutdown();
        return result;
    }

    @Override
    protected void done() {
        Swing.showDefaultCursor(parent);
        // A cancelled worker still restores the cursor but leaves the field untouched.
        if (isCancelled()) {
            return;
        }
        try {
            String result = get();
            // An empty result keeps whatever the field already shows.
            if (StringUtils.notEmpty(result)) {
                label.setText(result);
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }
}
