/*
 * Standalone check that sends one GET request through an authenticated HTTP proxy with the async
 * client, waits for the answer and prints the response body.
 */
package sms;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.Realm;
import org.asynchttpclient.Response;
import org.asynchttpclient.proxy.ProxyServer;

public class Main {

    public static void main(String[] args) throws IOException, ExecutionException, InterruptedException {
        Realm realm = new Realm.Builder("DOMAIN\\proxy_user", "PROXY_PASSWORD").build();

        BoundRequestBuilder requestBuilder = new DefaultAsyncHttpClient()
                .prepareGet("http://www.yandex.ru")
                .setProxyServer(new ProxyServer("172.30.5.1", 8080, 8080, realm, Collections.emptyList()));
        // get blocks the main thread; a failed request surfaces as an ExecutionException thrown
        // out of main.
        Future<Response> responseFuture = requestBuilder.execute();
        Response response = responseFuture.get();
        System.out.println(response.getResponseBody());
    }
}
