package common.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.Either;
import common.base.json.JsonBuilder;
import common.base.json.JsonObj;
import common.swing.util.MySwingWorker;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client for one address at a time over Apache httpclient. It takes the JVM proxy settings
 * (see {@link ProxyManager}). The connection is kept for further requests until disconnect or
 * close.
 */
public class WebClient implements Closeable {

	private static final String REAL_USER_AGENT =
			"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

	private String url;
	/** Used for request bodies and for responses that name no charset. */
	private final Charset charset;
	private final Map<String, String> headers = Maps.newLinkedHashMap();
	private int timeout = -1;
	private CloseableHttpClient client;

	public WebClient(String url) {
		this(url, "UTF-8");
	}

	public WebClient(String url, String charset) {
		this.url = url;
		this.charset = Charset.forName(charset);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/** Presents the client as a desktop browser, for servers that refuse unknown agents. */
	public WebClient setRealUserAgent() {
		headers.put(HttpHeaders.USER_AGENT, REAL_USER_AGENT);
		return this;
	}

	/** Connect and read timeout in milliseconds. */
	public WebClient setTimeout(int millis) {
		this.timeout = millis;
		return this;
	}

	public Response get() throws IOException {
		return execute(new HttpGet(url));
	}

	/** The body of a GET; a status other than 2xx throws, 404 as FileNotFoundException. */
	public String getString() throws IOException {
		Response response = get();
		if (!response.isOk()) {
			throw response.status == 404
					? new FileNotFoundException(url)
					: new IOException("HTTP " + response.status + " " + response.reason + ": " + url);
		}
		return response.body;
	}

	public String getAndDisconnect() throws IOException {
		try {
			return getString();
		} finally {
			disconnect();
		}
	}

	public Response post(JsonBuilder json) throws IOException {
		return executeJson(new HttpPost(url), json.compact());
	}

	/** Right holds the body of a 2xx response, left the body (or status) of any other. */
	public Either<String, String> postJson(String json) throws IOException {
		Response response = executeJson(new HttpPost(url), json);
		if (response.isOk()) {
			return Either.right(response.body);
		}
		return Either.left(response.body.isEmpty() ? "HTTP " + response.status + " " + response.reason : response.body);
	}

	public Response postUrlEncoded(Map<String, String> fields) throws IOException {
		List<NameValuePair> pairs = Lists.newArrayList();
		fields.forEach((name, value) -> pairs.add(new BasicNameValuePair(name, value)));
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(pairs, charset));
		return execute(post);
	}

	/**
	 * PUT of form fields. List values go as repeated "name[]" fields. Without files the body is
	 * URL-encoded, with files it is multipart. Null values are sent as empty text.
	 */
	public Response put(Map<String, Object> fields, Map<String, List<?>> lists, Map<String, File> files) throws IOException {
		List<NameValuePair> pairs = Lists.newArrayList();
		fields.forEach((name, value) -> pairs.add(new BasicNameValuePair(name, Objects.toString(value, ""))));
		lists.forEach((name, values) -> values.forEach(
				value -> pairs.add(new BasicNameValuePair(name + "[]", Objects.toString(value, "")))));
		HttpPut put = new HttpPut(url);
		if (files.isEmpty()) {
			put.setEntity(new UrlEncodedFormEntity(pairs, charset));
		} else {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(charset);
			ContentType text = ContentType.TEXT_PLAIN.withCharset(charset);
			pairs.forEach(pair -> builder.addTextBody(pair.getName(), pair.getValue(), text));
			files.forEach(builder::addBinaryBody);
			put.setEntity(builder.build());
		}
		return execute(put);
	}

	/**
	 * Saves the resource into dir under the last segment of the URL path. A missing resource gives
	 * a left FileNotFoundException, another error status a left IOException; network errors throw.
	 */
	public Either<Exception, File> downloadTo(File dir) throws IOException {
		return download(dir, percent -> {});
	}

	/** As downloadTo(dir), reporting 0..100 percent to the worker when the size is known. */
	public Either<Exception, File> downloadTo(File dir, MySwingWorker<?> worker) throws IOException {
		return download(dir, worker::updateProgress);
	}

	private Either<Exception, File> download(File dir, IntConsumer progress) throws IOException {
		HttpGet get = prepare(new HttpGet(url));
		try (CloseableHttpResponse response = client().execute(get)) {
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (status < 200 || status >= 300 || entity == null) {
				EntityUtils.consume(entity);
				return Either.left(status == 404
						? new FileNotFoundException(url)
						: new IOException("HTTP " + response.getStatusLine() + ": " + url));
			}
			String path = get.getURI().getPath();
			Files.createDirectories(dir.toPath());
			File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
			long length = entity.getContentLength();
			try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[64 * 1024];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if (length > 0) {
						progress.accept((int) (done * 100 / length));
					}
				}
			} catch (IOException e) {
				// no partial file is left behind
				file.delete();
				throw e;
			}
			return Either.right(file);
		}
	}

	public void disconnect() {
		if (client != null) {
			try {
				client.close();
			} catch (IOException ignored) {
				// the connection is dropped either way
			}
			client = null;
		}
	}

	@Override
	public void close() {
		disconnect();
	}

	private Response executeJson(HttpEntityEnclosingRequestBase request, String json) throws IOException {
		request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON.withCharset(charset)));
		return execute(request);
	}

	private Response execute(HttpRequestBase request) throws IOException {
		try (CloseableHttpResponse response = client().execute(prepare(request))) {
			HttpEntity entity = response.getEntity();
			String body = entity == null ? "" : EntityUtils.toString(entity, charset);
			return new Response(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(), body);
		}
	}

	private <R extends HttpRequestBase> R prepare(R request) {
		headers.forEach(request::setHeader);
		if (timeout > 0) {
			request.setConfig(RequestConfig.custom()
					.setConnectTimeout(timeout)
					.setConnectionRequestTimeout(timeout)
					.setSocketTimeout(timeout)
					.build());
		}
		return request;
	}

	private CloseableHttpClient client() {
		if (client == null) {
			// system properties bring in the proxy host, port and credentials set by ProxyManager
			client = HttpClientBuilder.create().useSystemProperties().build();
		}
		return client;
	}

	/**
	 * Status and body of a completed request.
	 */
	public static class Response {
		public final int status;
		public final String reason;
		public final String body;

		Response(int status, String reason, String body) {
			this.status = status;
			this.reason = reason;
			this.body = body;
		}

		public boolean isOk() {
			return status >= 200 && status < 300;
		}

		public boolean isUnauthorized() {
			return status == 401;
		}

		public boolean isTooManyRequests() {
			return status == 429;
		}

		public boolean isServerError() {
			return status >= 500;
		}

		public JsonObj getJson() {
			return JsonObj.parseJson(body);
		}

		public List<JsonObj> getJsonArr() {
			return JsonObj.parseJsonArr(body);
		}
	}
}
