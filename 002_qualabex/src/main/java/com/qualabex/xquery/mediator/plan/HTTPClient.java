package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.axis2.commons.httpclient.Credentials;
import com.qualabex.xquery.axis2.commons.httpclient.DefaultHttpMethodRetryHandler;
import com.qualabex.xquery.axis2.commons.httpclient.Header;
import com.qualabex.xquery.axis2.commons.httpclient.HttpClient;
import com.qualabex.xquery.axis2.commons.httpclient.HttpConnectionManager;
import com.qualabex.xquery.axis2.commons.httpclient.HttpException;
import com.qualabex.xquery.axis2.commons.httpclient.HttpMethod;
import com.qualabex.xquery.axis2.commons.httpclient.HttpURL;
import com.qualabex.xquery.axis2.commons.httpclient.HttpVersion;
import com.qualabex.xquery.axis2.commons.httpclient.HttpsURL;
import com.qualabex.xquery.axis2.commons.httpclient.NTCredentials;
import com.qualabex.xquery.axis2.commons.httpclient.SimpleHttpConnectionManager;
import com.qualabex.xquery.axis2.commons.httpclient.StatusLine;
import com.qualabex.xquery.axis2.commons.httpclient.URI;
import com.qualabex.xquery.axis2.commons.httpclient.URIException;
import com.qualabex.xquery.axis2.commons.httpclient.UsernamePasswordCredentials;
import com.qualabex.xquery.axis2.commons.httpclient.auth.AuthScheme;
import com.qualabex.xquery.axis2.commons.httpclient.auth.CredentialsNotAvailableException;
import com.qualabex.xquery.axis2.commons.httpclient.auth.CredentialsProvider;
import com.qualabex.xquery.axis2.commons.httpclient.methods.ByteArrayRequestEntity;
import com.qualabex.xquery.axis2.commons.httpclient.methods.DeleteMethod;
import com.qualabex.xquery.axis2.commons.httpclient.methods.GetMethod;
import com.qualabex.xquery.axis2.commons.httpclient.methods.HeadMethod;
import com.qualabex.xquery.axis2.commons.httpclient.methods.OptionsMethod;
import com.qualabex.xquery.axis2.commons.httpclient.methods.PostMethod;
import com.qualabex.xquery.axis2.commons.httpclient.methods.PutMethod;
import com.qualabex.xquery.axis2.commons.httpclient.methods.TraceMethod;
import com.qualabex.xquery.mediator.MediatorUtil;
import com.qualabex.xquery.mediator.xtuple.SaxonToXQueryStreamReader;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.serialize.Serializer;
import com.qualabex.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class HTTPClient {

	private static final int UNKNOWN= 0;
	private static final int XML= 1;
	private static final int PLAINTEXT= 2;
	private static final int BASE64= 3;

	private HttpConnectionManager	httpConnectionManager; // Possible ref to fixed HttpConnectionMananger
	private boolean					isStreaming;	// Is it streaming mode?
	public boolean					isUrlUpdated;

	/**
	 * Class which wraps the default Apache commons HTTPClient.
	 * <p>
	 * If requested, a dedicated HttpConnectionManager is created here and always used.
	 * Otherwise, the one provided by the http context is used.
	 *
	 * @param isHttpConnectionManager (true) if a dedicated HttpConnectionManager must be used
	 */
	public HTTPClient(boolean isHttpConnectionManager) {

		// The dedicated manager is created with alwaysClose set to false so connections can be
		// reused across calls. Stale checking is disabled, so a connection the server has dropped
		// shows up as an I/O error on use rather than being probed before each request.
		if (isHttpConnectionManager) {
			httpConnectionManager= new SimpleHttpConnectionManager(false);
			httpConnectionManager.getParams().setStaleCheckingEnabled(false);
		} else {
			httpConnectionManager= null;
		}

		// By default no streaming.
		isStreaming= false;
	}

	/**
	 * Calls "DELETE".
	 */
	public XMLStreamReaderToXQueryStreamReader delete(String url, NodeInfo request, ExecutionContext executionContext) throws XQueryException {

		assert (url != null);
		assert (executionContext != null);

		// Recorded on every call, so the field reflects only the most recent request. The
		// "ellefen-update:" prefix (13 characters) is stripped before the URL is parsed.
		isUrlUpdated= MediatorUtil.isUriUpdated(url);
		if (isUrlUpdated) {
			url= url.substring("ellefen-update:".length(), url.length());
		}

		DeleteMethod deleteMethod= new DeleteMethod();
		setUri(deleteMethod, url);

		HTTPRequest httpRequest= getHTTPRequest(request);
		return (execute(deleteMethod, httpRequest, executionContext));
	}

	/**
	 * Calls "GET".
	 */
	public XMLStreamReaderToXQueryStreamReader get(String url, NodeInfo request, ExecutionContext executionContext) throws XQueryException {

		assert (url != null);
		assert (executionContext != null);

		isUrlUpdated= MediatorUtil.isUriUpdated(url);
		if (isUrlUpdated) {
			url= url.substring("ellefen-update:".length(), url.length());
		}

		GetMethod getMethod= new GetMethod();
		setUri(getMethod, url);
		// Redirects are followed automatically only for GET, HEAD, OPTIONS and TRACE in this
		// class; DELETE, POST and PUT return the redirect response as is.
		getMethod.setFollowRedirects(true);

		HTTPRequest httpRequest= getHTTPRequest(request);
		return (execute(getMethod, httpRequest, executionContext));
	}

	/**
	 * Calls "HEAD".
	 */
	public XMLStreamReaderToXQueryStreamReader head(String url, NodeInfo request, ExecutionContext executionContext) throws XQueryException {

		assert (url != null);
		assert (executionContext != null);

		isUrlUpdated= MediatorUtil.isUriUpdated(url);
		if (isUrlUpdated) {
			url= url.substring("ellefen-update:".length(), url.length());
		}

		HeadMethod headMethod= new HeadMethod();
		setUri(headMethod, url);
		headMethod.setFollowRedirects(true);

		HTTPRequest httpRequest= getHTTPRequest(request);
		return (execute(headMethod, httpRequest, executionContext));
	}

	/**
	 * Call "OPTIONS".
	 */
	public XMLStreamReaderToXQueryStreamReader options(String url, NodeInfo request, ExecutionContext executionContext) throws XQueryException {

		assert (url != null);
		assert (executionContext != null);

		isUrlUpdated= MediatorUtil.isUriUpdated(url);
		if (isUrlUpdated) {
			url= url.substring("ellefen-update:".length(), url.length());
		}

		OptionsMethod optionsMethod= new OptionsMethod();
		setUri(optionsMethod, url);
		optionsMethod.setFollowRedirects(true);

		HTTPRequest httpRequest= getHTTPRequest(request);
		return (execute(optionsMethod, httpRequest, executionContext));
	}

	/**
	 * Call "POST".
	 */
	public XMLStreamReaderToXQueryStreamReader post(String url, Item payload, NodeInfo request, ExecutionContext executionContext) throws XQueryException {

		assert (url != null);
		assert (executionContext != null);

		isUrlUpdated= MediatorUtil.isUriUpdated(url);
		if (isUrlUpdated) {
			url= url.substring("ellefen-update:".length(), url.length());
		}

		PostMethod postMethod= new PostMethod();
		setUri(postMethod, url);

		HTTPRequest httpRequest= getHTTPRequest(request);

		if (payload != null) {
			// The payload is fully serialized into memory before sending; a null payload sends the
			// request with no entity.
			byte bPayLoad[]= getPayload(payload, httpRequest, executionContext);
			try {
				ByteArrayRequestEntity byteArrayRequestEntity= new ByteArrayRequestEntity(bPayLoad);
				postMethod.setRequestEntity(byteArrayRequestEntity);
			} catch (Exception e) {
				throw new XQueryException(e);
			}
		}

		return (execute(postMethod, httpRequest, executionContext));
	}

	/**
	 * Call "PUT".
	 */
	public XMLStreamReaderToXQueryStreamReader put(String url, Item payload, NodeInfo request, ExecutionContext executionContext) throws XQueryException {

		assert (url != null);
		assert (executionContext != null);

		isUrlUpdated= MediatorUtil.isUriUpdated(url);
		if (isUrlUpdated) {
			url= url.substring("ellefen-update:".length(), url.length());
		}

		PutMethod putMethod= new PutMethod();
		setUri(putMethod, url);

		HTTPRequest httpRequest= getHTTPRequest(request);

		if (payload != null) {
			byte bPayLoad[]= getPayload(payload, httpRequest, executionContext);
			try {
				ByteArrayRequestEntity byteArrayRequestEntity= new ByteArrayRequestEntity(bPayLoad);
				putMethod.setRequestEntity(byteArrayRequestEntity);
			} catch (Exception e) {
				throw new XQueryException(e);
			}
		}

		return (execute(putMethod, httpRequest, executionContext));
	}

	/**
	 * Call "TRACE".
	 */
	public XMLStreamReaderToXQueryStreamReader trace(String url, NodeInfo request, ExecutionContext executionContext) throws XQueryException {

		assert (url != null);
		assert (executionContext != null);

		isUrlUpdated= MediatorUtil.isUriUpdated(url);
		if (isUrlUpdated) {
			url= url.substring("ellefen-update:".length(), url.length());
		}

		// Unlike the other verbs, the URL goes straight to the TraceMethod constructor instead of
		// through setUri.
		TraceMethod traceMethod= new TraceMethod(url);
		traceMethod.setFollowRedirects(true);

		HTTPRequest httpRequest= getHTTPRequest(request);
		return (execute(traceMethod, httpRequest, executionContext));
	}

	/**
	 * Is the latest executed method in streaming mode?
	 * @return true is latest excuted method is in streaming mode, false otherwise.
	 */
	public boolean isStreaming() {
		return (isStreaming);
	}

	/**
	 * Method which prepares the URI of the calle.
	 *
	 * @param httpMethod https method
	 * @param url uri of http target
	 * @throws XQueryException
	 *             if error occurs
	 */
	private static void setUri(HttpMethod httpMethod, String url) throws XQueryException {

		assert (httpMethod != null);
		assert (url != null);

		// The check is case-sensitive: only URLs starting with lowercase "https" get an HttpsURL;
		// everything else is parsed as HttpURL. The URL is taken as already escaped, as TRACE takes it.
		boolean isHttps= url.startsWith("https");

		try {
			httpMethod.setURI(isHttps ? (URI) new HttpsURL(url.toCharArray()) : new HttpURL(url.toCharArray()));
		} catch (Exception e) {
			throw new XQueryException(e);
		}
	}

	/**
	 * Helper method which converts serialized XML into an HTTPRequest class
	 * which is exploitable for the rest of the code.
	 *
	 * @param request in serialised form
	 * @return item of request or default request
	 */
	private static HTTPRequest getHTTPRequest(NodeInfo request) {

		// If no request, then an empty
		HTTPRequest httpRequest= (request != null) ? new HTTPRequest(request) : new HTTPRequest();
		return (httpRequest);
	}

	/**
	 * Helper method which returns the appropriate connection manager. If
	 * an HttpConnectionManager is already assigned into this instance, then this
	 * object is registered into the http context and returned. Else, the
	 * HttpConnectionManager of the http context is used.
	 *
	 * @param httpContext where to cache HttpConnectionManagers
	 * @return HttpConnectionManager
	 */
	private HttpConnectionManager getHttpConnectionManager(HTTPContext httpContext) {

		assert (httpContext != null);

		// The dedicated manager is registered in the context on every call, not only the first
		// one.
		if (httpConnectionManager != null) {
			HttpConnectionManager result= httpConnectionManager;
			httpContext.add(httpConnectionManager);
			return (result);
		} else {
			HttpConnectionManager result= httpContext.getHttpConnectionManager();
			return (result);
		}
	}

	/**
	 * Helper method which executes the call.
	 *
	 * @param httpMethod actual method
	 * @param httpRequest request
	 * @return response
	 * @throws XQueryException error
	 */
	private XMLStreamReaderToXQueryStreamReader execute(HttpMethod httpMethod, HTTPRequest httpRequest, ExecutionContext executionContext) throws XQueryException {

		assert (httpMethod != null);
		assert (httpRequest != null);
		assert (httpRequest.getAllKeyValueParamHeader() != null);
		assert (httpRequest.getAllKeyValueRequestHeader() != null);

		assert (executionContext != null);
		assert (((ExecutionContextImpl) executionContext).getHTTPContext() != null);
		HTTPContext httpContext= ((ExecutionContextImpl) executionContext).getHTTPContext();

		HttpConnectionManager httpConnectionManager= getHttpConnectionManager(httpContext);

		HttpClient httpClient= new HttpClient(httpConnectionManager);

		// Request headers are applied before the parameter headers. Both must be in place before
		// executeMethod, since nothing is changed on the method afterwards.
		setRequestHeader(httpRequest.getAllKeyValueRequestHeader(), httpMethod);

		setParamHeader(httpRequest.getAllKeyValueParamHeader(), httpClient, httpMethod);

		// Lets the client answer authentication challenges using the provider that setParamHeader
		// may have stored.
		httpMethod.setDoAuthentication(true);

		// Execute the method
		try {
			httpClient.executeMethod(httpMethod);
		} catch (IOException ioe) {
			// On an I/O failure with "wrap-exception" set to "yes", a synthetic response is
			// returned instead of throwing. That path returns before isStreaming is updated, so it
			// keeps the value from the previous call.
			boolean isWrapException= isWrapException(httpRequest.getAllKeyValueParamHeader());
			if (isWrapException) {
				XMLStreamReaderToXQueryStreamReader response= getResponse(httpMethod, ioe, executionContext);
				return (response);
			}
			throw new XQueryException(ioe);
		}

		XMLStreamReaderToXQueryStreamReader response= getResponse(httpMethod, httpRequest, executionContext);

		// Updated only after a response has been built, so isStreaming() reports on the last call
		// that reached this point. It defaults to true unless "streaming" is "no".
		isStreaming= isStreaming(httpRequest.getAllKeyValueParamHeader());

		return (response);
	}

	/**
	 * Helper method which transforms the response in a way consumable by the
	 * rest of the code. In this mode, we expect no exceptions.
	 *
	 * @param httpRequest request
	 * @param  httpMethod actual http call
	 * @return result
	 * @throws XQueryException if an error occurs
	 */
	private static XMLStreamReaderToXQueryStreamReader getResponse(HttpMethod httpMethod, HTTPRequest httpRequest, ExecutionContext executionContext) throws XQueryException {

		assert (httpMethod != null);
		assert (httpRequest != null);
		assert (executionContext != null);
		assert (((ExecutionContextImpl) executionContext).getHTTPContext() != null);
		HTTPContext httpContext= ((ExecutionContextImpl) executionContext).getHTTPContext();

		StatusLine statusLine= httpMethod.getStatusLine();

		Map allKeyValueResponseHeader= getAllKeyValueResponseHeader(httpMethod);

		String url;
		try {
			url= httpMethod.getURI().toString();
		} catch (URIException exception) {
			throw new XQueryException(exception);
		}

		final HTTPResponse httpResponse= new HTTPResponse(httpMethod.getName(), url, statusLine, allKeyValueResponseHeader, executionContext);

		// A Content-Length of 0 leaves the body unset. A missing header yields -1 and the body is
		// still read. A non-numeric value raises an XQueryException.
		int contentLength= getContentLength(allKeyValueResponseHeader);
		if (contentLength != 0) {

			Properties allMimeType= httpContext.getAllMimeType();
			// The "response-data-type" parameter wins over the Content-Type mapping; anything
			// unrecognised falls back to plain text.
			int mimeType= getMimeType(allKeyValueResponseHeader, httpRequest.getAllKeyValueParamHeader(), allMimeType);

			try {
				switch (mimeType) {
				case XML: {
					InputStream responseBodyAsStream= httpMethod.getResponseBodyAsStream();
					if (responseBodyAsStream != null) {
						String charset= getCharset(allKeyValueResponseHeader);
						// Without a declared charset the raw byte stream is passed on, so the XML
						// reader decides the encoding. With one, the bytes are decoded here with
						// that charset, and an unsupported name ends in an XQueryException.
						if (charset == null) httpResponse.setResponseBodyAsStream(responseBodyAsStream);
						else {
							Reader reader= new InputStreamReader(responseBodyAsStream, charset);
							httpResponse.setResponseBodyAsReader(reader);
						}
					}
				}
				break;
				case PLAINTEXT: {
					String responseBodyAsString= httpMethod.getResponseBodyAsString();
					if (responseBodyAsString != null) httpResponse.setResponseBodyAsString(responseBodyAsString);
				}
				break;
				case BASE64: {
					byte[] responseBodyAsByteArray= httpMethod.getResponseBody();
					if (responseBodyAsByteArray != null) httpResponse.setResponseBodyAsByteArray(responseBodyAsByteArray);
				}
				break;
				default: assert (false);
				break;
				}
			} catch (Exception e) {
				throw new XQueryException(e);
			}
		}

		return (httpResponse.getReader());
	}

	/**
	 * Helper method which transforms the response in error in an error response.
	 *
	 * @param  httpMethod actual http call
	 * @param  ioException IOException
	 * @return result
	 * @throws XQueryException if an error occurs
	 */
	private static XMLStreamReaderToXQueryStreamReader getResponse(HttpMethod httpMethod, IOException ioException, ExecutionContext executionContext) throws XQueryException {

		assert (httpMethod != null);
		assert (ioException != null);
		assert (executionContext != null);

		// Builds a status line from the method's configured HTTP version, e.g. "HTTP/1.1 416
		// IOException", and puts the exception text in the body. The response carries no headers.
		HttpVersion httpVersion= httpMethod.getParams().getVersion();

		// Synthetic status line which reports the IOException
		String statusCode= "416";
		String reasonPhrase= "IOException";

		StatusLine statusLine;
		try {
			statusLine= new StatusLine(httpVersion.toString() + " " + statusCode + " " + reasonPhrase);
		} catch (HttpException httpException) {
			throw new XQueryException(httpException);
		}

		Map allKeyValueResponseHeader= new HashMap();
		String url;
		try {
			url= httpMethod.getURI().toString();
		} catch (URIException exception) {
			throw new XQueryException(exception);
		}

		HTTPResponse httpResponse= new HTTPResponse(httpMethod.getName(), url, statusLine, allKeyValueResponseHeader, executionContext);
		httpResponse.setResponseBodyAsString(ioException.toString());

		return (httpResponse.getReader());
	}

	/**
	 * Helper method which sets all request headers in the method.
	 *
	 * @param  allKeyValueRequestHeader all mapping key value in form of a hashtable
	 * @param  httpMethod set all headers
	 */
	private static void setRequestHeader(Map allKeyValueRequestHeader, HttpMethod httpMethod) {

		assert (allKeyValueRequestHeader != null);
		assert (httpMethod != null);

		for (Iterator it= allKeyValueRequestHeader.entrySet().iterator(); it.hasNext(); ) {

			Map.Entry entry= (Map.Entry) it.next();
			String key= (String) entry.getKey();
			String value= (String) entry.getValue();

			httpMethod.setRequestHeader(key, value);
		}
	}

	/**
	 * Convenience method which sets the parameter headers in the HTTP call.
	 *
	 * @param allKeyValueParamHeader param headers
	 * @param httpClient high level interface
	 * @param  httpMethod httpMethod
	 * @throws XQueryException if an error occurs
	 */
	private static void setParamHeader(Map allKeyValueParamHeader, HttpClient httpClient, HttpMethod httpMethod) throws XQueryException {

		assert (allKeyValueParamHeader != null);
		assert (httpClient != null);
		assert (httpMethod != null);

		// Clear all client parameters
		httpClient.getParams().clear();

		// Authentication is configured only when both the name and the password are present; a
		// lone "username" or "password" is ignored. Origin credentials are set before proxy ones.
		if (allKeyValueParamHeader.containsKey("username") && allKeyValueParamHeader.containsKey("password")) {
			setAuthentication(allKeyValueParamHeader, httpClient, httpMethod);
		}

		if (allKeyValueParamHeader.containsKey("proxy-username") && allKeyValueParamHeader.containsKey("proxy-password")) {
			setAuthenticationProxy(allKeyValueParamHeader, httpClient, httpMethod);
		}

		if (allKeyValueParamHeader.containsKey("proxy-host")) {
			setProxyHostConfiguration(allKeyValueParamHeader, httpClient);
		}

		if (allKeyValueParamHeader.containsKey("cookie-policy")) {
			setCookiePolicy(allKeyValueParamHeader, httpMethod);
		}

		if (allKeyValueParamHeader.containsKey("http-version")) {
			setHttpVersion(allKeyValueParamHeader, httpMethod);
		}

		if (allKeyValueParamHeader.containsKey("connection-timeout")) {
			String value= (String) allKeyValueParamHeader.get("connection-timeout");
			httpMethod.getParams().setIntParameter("http.connection.timeout", parseInt(value));
		}

		if (allKeyValueParamHeader.containsKey("socket-timeout")) {
			String value= (String) allKeyValueParamHeader.get("socket-timeout");
			httpMethod.getParams().setIntParameter("http.socket.timeout", parseInt(value));
		}

		if (allKeyValueParamHeader.containsKey("socket-linger")) {
			String value= (String) allKeyValueParamHeader.get("socket-linger");
			httpMethod.getParams().setIntParameter("http.socket.linger", parseInt(value));
		}

		if (allKeyValueParamHeader.containsKey("socket-sendbuffer")) {
			String value= (String) allKeyValueParamHeader.get("socket-sendbuffer");
			httpMethod.getParams().setIntParameter("http.socket.sendbuffer", parseInt(value));
		}

		if (allKeyValueParamHeader.containsKey("socket-receivebuffer")) {
			String value= (String) allKeyValueParamHeader.get("socket-receivebuffer");
			httpMethod.getParams().setIntParameter("http.socket.receivebuffer", parseInt(value));
		}

		if (allKeyValueParamHeader.containsKey("tcp-nodelay")) {
			String value= (String) allKeyValueParamHeader.get("tcp-nodelay");
			// Any value other than exactly "no" enables TCP no-delay, because parseBoolean falls
			// back to the default true.
			httpMethod.getParams().setParameter("http.tcp.nodelay", parseBoolean(value, true));
		}

		if (allKeyValueParamHeader.containsKey("retries")) {
			String value= (String) allKeyValueParamHeader.get("retries");
			// The false argument disables retrying a request that has already been sent, so only
			// failures before sending are retried up to the given count.
			httpMethod.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(parseInt(value), false));
		}

		if (allKeyValueParamHeader.containsKey("protocol-reject-head-body")) {
			String value= (String) allKeyValueParamHeader.get("protocol-reject-head-body");
			httpMethod.getParams().setParameter("http.protocol.reject-head-body", parseBoolean(value, true));
		}

		if (allKeyValueParamHeader.containsKey("protocol-head-body-timeout")) {
			String value= (String) allKeyValueParamHeader.get("protocol-head-body-timeout");
			httpMethod.getParams().setIntParameter("http.protocol.head-body-timeout", parseInt(value));
		}
	}

	/**
	 * Method which returns all headers of the response.
	 *
	 * @param httpMethod http method
	 * @return get all headers of the response
	 */
	private static Map getAllKeyValueResponseHeader(HttpMethod httpMethod) {

		assert (httpMethod != null);

		// Header names are stored as the server sent them and looked up regardless of case
		// ("Content-Type", "Content-Length"). With repeated headers the last value wins.
		Map keyValueMapping= new TreeMap(String.CASE_INSENSITIVE_ORDER);
		Header header[]= httpMethod.getResponseHeaders();
		for (int i= 0, length= header.length; i < length; i++) {
			Header h= header[i];
			String name= h.getName();
			String value= h.getValue();
			keyValueMapping.put(name, value);
		}

		return (keyValueMapping);
	}

	/**
	 * Configuration of the server authentication.
	 *
	 * @param  allKeyValueParamHeader the http parameters which takes as entry a map from the parameter names to their values.
	 * @param httpClient which can access to the endpoint
	 * @param  httpMethod method of http method
	 * @throws XQueryException if an error occurs
	 */
	private static void setAuthentication(Map allKeyValueParamHeader, HttpClient httpClient, HttpMethod httpMethod) throws XQueryException {

		assert (allKeyValueParamHeader != null);
		assert (allKeyValueParamHeader.containsKey("username"));
		assert (allKeyValueParamHeader.containsKey("password"));
		assert (httpClient != null);
		assert (httpMethod != null);

		setAuthentication(allKeyValueParamHeader, httpMethod);
	}

	/**
	 * Configuration of the proxy authentication.
	 *
	 * @param  allKeyValueParamHeader the http parameters which takes as entry a map from the parameter names to their values.
	 * @param httpClient which can access to the proxy
	 * @param  httpMethod method of http method
	 * @throws XQueryException if an error occurs
	 */
	private static void setAuthenticationProxy(Map allKeyValueParamHeader, HttpClient httpClient, HttpMethod httpMethod) throws XQueryException {

		assert (allKeyValueParamHeader != null);
		assert (allKeyValueParamHeader.containsKey("proxy-username"));
		assert (allKeyValueParamHeader.containsKey("proxy-password"));

		assert (httpClient != null);
		assert (httpMethod != null);

		setAuthenticationProxy(allKeyValueParamHeader, httpMethod);
	}

	private static void setAuthentication(Map allKeyValueParamHeader, HttpMethod httpMethod) throws XQueryException {

		assert (allKeyValueParamHeader != null);
		assert (allKeyValueParamHeader.containsKey("username"));
		assert (allKeyValueParamHeader.containsKey("password"));
		assert (httpMethod != null);

		String username= (String) allKeyValueParamHeader.get("username");
		String password= (String) allKeyValueParamHeader.get("password");
		setAuthentication(username, password, httpMethod);
	}

	private static void setAuthentication(String username, String password, HttpMethod httpMethod) throws XQueryException {

		assert (username != null);
		assert (password != null);
		assert (httpMethod != null);

		// Origin and proxy credentials share one provider stored under the same parameter key, so
		// whichever of the two setters runs second must reuse the provider the first one stored
		// rather than replace it.
		AuthCredentialsProvider credentialsProvider= (AuthCredentialsProvider) httpMethod.getParams().getParameter("http.authentication.credential-provider");
		if (credentialsProvider == null) {
			credentialsProvider= new AuthCredentialsProvider();
		}
		credentialsProvider.set(username, password, false);
		httpMethod.getParams().setParameter("http.authentication.credential-provider", credentialsProvider);
	}

	private static void setAuthenticationProxy(Map allKeyValueParamHeader, HttpMethod httpMethod) throws XQueryException {

		assert (allKeyValueParamHeader != null);
		assert (allKeyValueParamHeader.containsKey("proxy-username"));
		assert (allKeyValueParamHeader.containsKey("proxy-password"));

		assert (httpMethod != null);

		String username= (String) allKeyValueParamHeader.get("proxy-username");
		String password= (String) allKeyValueParamHeader.get("proxy-password");
		setAuthenticationProxy(username, password, httpMethod);
	}

	private static void setAuthenticationProxy(String username, String password, HttpMethod httpMethod) throws XQueryException {

		assert (username != null);
		assert (password != null);
		assert (httpMethod != null);

		// Reuses the provider left by setAuthentication so the origin credentials already set on
		// it are kept alongside the proxy ones.
		AuthCredentialsProvider credentialsProvider= (AuthCredentialsProvider) httpMethod.getParams().getParameter("http.authentication.credential-provider");
		if (credentialsProvider == null) {
			credentialsProvider= new AuthCredentialsProvider();
		}
		credentialsProvider.set(username, password, true);

		httpMethod.getParams().setParameter("http.authentication.credential-provider", credentialsProvider);
	}

	/**
	 * Method which associates the proxy host.
	 *
	 * @param allKeyValueParamHeader params for the headers
	 * @param httpClient client
	 * @throws XQueryException if an error occurs
	 */
	private static void setProxyHostConfiguration(Map allKeyValueParamHeader, HttpClient httpClient) throws XQueryException {

		assert (allKeyValueParamHeader != null);
		assert (allKeyValueParamHeader.containsKey("proxy-host"));
		assert (httpClient != null);

		String host= (String) allKeyValueParamHeader.get("proxy-host");

		String sport= (String) allKeyValueParamHeader.get("proxy-port");
		// Without "proxy-port" the proxy port defaults to 80; a non-numeric port raises an
		// XQueryException.
		int iport= (sport != null) ? parseInt(sport) : 80;

		httpClient.getHostConfiguration().setProxy(host, iport);
	}

	/**
	 * Sets the cookie policy.
	 *
	 * @param  allKeyValueParamHeader list of cookie hearders
	 * @param  httpMethod http method to apply on it the cookie policy
	 */
	private static void setCookiePolicy(Map allKeyValueParamHeader, HttpMethod httpMethod) {

		assert (allKeyValueParamHeader != null);
		assert (allKeyValueParamHeader.containsKey("cookie-policy"));
		assert (httpMethod != null);

		String value= (String) allKeyValueParamHeader.get("cookie-policy");

		// The policy name is matched case-insensitively; an unrecognised value leaves the cookie
		// policy unchanged.
		if (value.compareToIgnoreCase("ignore_cookies") == 0) httpMethod.getParams().setParameter("http.protocol.cookie-policy", "ignoreCookies");
		else if (value.compareToIgnoreCase("netscape") == 0) httpMethod.getParams().setParameter("http.protocol.cookie-policy", "netscape");
		else if (value.compareToIgnoreCase("RFC_2109") == 0) httpMethod.getParams().setParameter("http.protocol.cookie-policy", "rfc2109");
		else if (value.compareToIgnoreCase("RFC_2965") == 0) httpMethod.getParams().setParameter("http.protocol.cookie-policy", "rfc2965");
	}

	/**
	 * Helper methods which sets the http version.
	 *
	 * @param  allKeyValueParamHeader http headers
	 * @param  httpMethod method call on which the method version must be applied
	 */
	private static void setHttpVersion(Map allKeyValueParamHeader, HttpMethod httpMethod) {

		assert (allKeyValueParamHeader != null);
		assert (allKeyValueParamHeader.containsKey("http-version"));
		assert (httpMethod != null);

		String value= (String) allKeyValueParamHeader.get("http-version");

		// Unlike the cookie policy, the version names are matched case-sensitively; any other
		// value leaves the method's version unchanged.
		if (value.compareTo("http_0_9") == 0) httpMethod.getParams().setVersion(HttpVersion.HTTP_0_9);
		else if (value.compareTo("http_1_0") == 0) httpMethod.getParams().setVersion(HttpVersion.HTTP_1_0);
		else if (value.compareTo("http_1_1") == 0) httpMethod.getParams().setVersion(HttpVersion.HTTP_1_1);
	}

	/**
	 * Get the expected response type of the result.
	 * Three types are currently recognized: XML, BINARY (base64), and PLAINTEXT.
	 *
	 * @param  allKeyValueResponseHeader all key-value headers
	 * @param  allKeyValueParamHeader param headers
	 * @param  allMimeType all mime types
	 * @return the mime type of the response given all its headers and the properties file
	 *
	 * In case of ambiguity, the response-data-type takes precedence over the other kind of header
	 */
	private static int getMimeType(Map allKeyValueResponseHeader, Map allKeyValueParamHeader, Properties allMimeType) {

		assert (allMimeType != null);
		assert (allKeyValueResponseHeader != null);
		assert (allKeyValueParamHeader != null);

		// Check if there is an explicit response data type
		String dataType= (String) allKeyValueParamHeader.get("response-data-type");
		if (dataType != null) {
			int iMimeType= getMimeType(dataType);
			if (iMimeType != UNKNOWN) return (iMimeType);
		}

		// Otherwise, use standard mapping from Content-Type in properties file
		String contentType= (String) allKeyValueResponseHeader.get("Content-Type");
		if (contentType != null) {
			String mimeTypeFromContentType= getMimeTypeFromContentType(contentType);
			String mimeType= allMimeType.getProperty(mimeTypeFromContentType);
			if (mimeType != null) {
				int iMimeType= getMimeType(mimeType);
				if (iMimeType != UNKNOWN) return (iMimeType);
			}
		}

		// Default type if unknown is text
		return (PLAINTEXT);
	}

	/**
	 * Get the MIME type from the Content-Type. Example: if Content-Type= "text/xml; charset=UTF-8"
	 * then return "text/xml".
	 *
	 * @param  value string of content type
	 * @return mime type
	 */
	private static String getMimeTypeFromContentType(String value) {

		assert (value != null);

		// The result is not trimmed, so "text/xml ;charset=UTF-8" gives "text/xml " and must match
		// the properties key exactly.
		int index= value.indexOf(";");
		if (index == -1) return (value);
		else return (value.substring(0, index));
	}

	/**
	 * Get the MIME type from the string value
	 *
	 * @param  value string which contains mime type
	 * @return mime type
	 */
	private static int getMimeType(String value) {

		assert (value != null);

		if (value.compareTo("xml") == 0) return (XML);
		else if (value.compareTo("base64") == 0) return (BASE64);
		else if (value.compareTo("text") == 0) return (PLAINTEXT);
		else return (UNKNOWN);
	}

	/**
	 * Get the expected charset of the result. If no charset is available then 'null' is returned
	 *
	 * @param  allKeyValueResponseHeader all response headers
	 * @return charset
	 */
	private static String getCharset(Map allKeyValueResponseHeader) {

		assert (allKeyValueResponseHeader != null);

		String contentType= (String) allKeyValueResponseHeader.get("Content-Type");
		if (contentType != null) {
			String charset= getCharsetFromContentType(contentType);
			return (charset);
		}

		return (null);
	}

	/**
	 * Get the actual charset name from the whole content type string.
	 *
	 * @param  value string which contains charset definition
	 * @return charset
	 */
	private static String getCharsetFromContentType(String value) {

		assert (value != null);

		// For "text/xml; charset=UTF-8" and "text/xml; charset=\"UTF-8\" ; x=1" this yields "UTF-8":
		// the value ends at the next space or ';', or at the end of the string.
		final String CHARSET= "charset=";
		int index= value.indexOf(CHARSET);
		if (index == -1) return (null);

		int beginIndex= index + CHARSET.length();
		String charset= value.substring(beginIndex).split("[ ;]", 2)[0].replace("\"", "");

		return (charset);
	}

	/**
	 * Returns the content length.
	 *
	 * @param allKeyValueResponseHeader headers of the response
	 * @return content length
	 * @throws XQueryException if an error occurs
	 */
	private static int getContentLength(Map allKeyValueResponseHeader) throws XQueryException {

		assert (allKeyValueResponseHeader != null);

		// Returns -1 when the header is absent, so callers must tell "unknown" apart from an
		// explicit 0.
		String contentLength= (String) allKeyValueResponseHeader.get("Content-Length");
		if (contentLength != null) return (parseInt(contentLength));
		else return (-1); // means unknown
	}

	/**
	 * Should we return a response in case of an exception.
	 *
	 * @param allKeyValueParamHeader all param keys
	 * @return true if the exception must be wrapped into a response, false otherwise
	 * @throws XQueryException if any error occurs in this method
	 */
	private static boolean isWrapException(Map allKeyValueParamHeader) throws XQueryException {

		assert (allKeyValueParamHeader != null);

		String sWrapException= (String) allKeyValueParamHeader.get("wrap-exception");
		// Wrapping is off unless the parameter is exactly "yes".
		boolean bWrapException= (sWrapException != null) ? parseBoolean(sWrapException, false) : false;
		return (bWrapException);
	}

	/**
	 * Should we return a response in streaming.
	 *
	 * @param allKeyValueParamHeader all param keys
	 * @return true if streaming, false otherwise
	 * @throws XQueryException if any error occurs in this method
	 */
	private static boolean isStreaming(Map allKeyValueParamHeader) throws XQueryException {

		assert (allKeyValueParamHeader != null);

		String sIsStreaming= (String) allKeyValueParamHeader.get("streaming");
		boolean bIsStreaming= (sIsStreaming != null) ? parseBoolean(sIsStreaming, true) : true;
		return (bIsStreaming);
	}

	/**
	 * Method which parses the integer.
	 *
	 * @param  value string value
	 * @return an integer value given a string value
	 * @throws XQueryException if an error occurs
	 */
	private static int parseInt(String value) throws XQueryException {

		// Wraps NumberFormatException so that a malformed numeric parameter or header surfaces as
		// an XQueryException.
		assert (value != null);

		int iValue= 0;
		try {
			iValue= Integer.parseInt(value);
		} catch (Exception e) {
			throw new XQueryException(e);
		}
		return (iValue);
	}

	/**
	 * Method which parses the boolean.
	 *
	 * @param  value value
	 * @param  bdefault value
	 * @return a boolean value given a string value
	 * @throws XQueryException if an error occurs
	 */
	private static boolean parseBoolean(String value, boolean bdefault) throws XQueryException {

		assert (value != null);

		// Only the exact lowercase strings "yes" and "no" are recognised; anything else, including
		// "Yes" or "true", yields the default.
		if (value.compareTo("yes") == 0) return (true);
		else if (value.compareTo("no") == 0) return (false);
		return (bdefault);
	}

	/**
	 * Get the XML document to be sent from the SAXON payload tree.
	 *
	 * @param  payload SAXON object
	 * @param  httpRequest request
	 * @return paylod as array of byte
	 * @throws XQueryException if an error occurs
	 */
	private static byte[] getPayload(Item payload, HTTPRequest httpRequest, ExecutionContext executionContext) throws XQueryException {

		assert (payload != null);
		assert (httpRequest != null);
		assert (executionContext != null);

		SaxonToXQueryStreamReader reader= new SaxonToXQueryStreamReader(payload);
		ByteArrayOutputStream byteArrayOutputStream= new ByteArrayOutputStream();

		Properties properties= null;
		// An explicit "serialize" option takes precedence. Otherwise a non-node item such as an
		// atomic value is written with the text method, and a node uses default serialization
		// properties.
		String serialize= (String) httpRequest.getAllKeyValueParamHeader().get("serialize");
		if (serialize != null) {
			properties= BuiltInFunctionPhysOpImpl.Serialize.optionsStringToProperties(executionContext, serialize);
		} else if (!(payload instanceof NodeInfo)) {
			// If the payload is not a NodeInfo then it is serialized as text
			properties= new Properties();
			// The Properties object is new, so setProperty must return no previous value.
			Object o= properties.setProperty("method", "text");
			assert (o == null);
		} else {
			// XML is assumed as the node does not give information
			properties= new Properties();
		}

		Serializer.serialize(reader, byteArrayOutputStream, properties);

		byte bPayLoad[]= byteArrayOutputStream.toByteArray();
		return (bPayLoad);
	}

	/**
	 * This class is responsible for giving the appropriate credentials to clients which
	 * connect to servers (they require a username and password for authentication.
	 * When we cannot support different credentials for different requests to the same host),
	 * we make a unique CredentialsProvider which can match all hosts.
	 */
	public static class AuthCredentialsProvider implements CredentialsProvider {

		private String username, password;
		private String proxyusername, proxypassword;
		/**
		 * The per-kind flags record whether credentials have already been given out.
		 */
		private boolean isCalledForOriginServer= false, isCalledForProxyServer= false;

		public void set(String username, String password, boolean isProxy) {

			assert (username != null);
			assert (password != null);

			if (!isProxy) {
				this.username= username;
				this.password= password;
			} else {
				this.proxyusername= username;
				this.proxypassword= password;
			}
		}

		/**
		 * Each kind of credential is handed out at most once per provider instance; a second
		 * request for the same kind returns null, which makes the client stop retrying instead of
		 * resending rejected credentials on every challenge. The flags are never reset.
		 */
		public Credentials getCredentials(AuthScheme scheme,
		                                  String host,
		                                  int port, boolean proxy) throws CredentialsNotAvailableException {

			if (!proxy) {
				if (!isCalledForOriginServer) {
					isCalledForOriginServer= true;
					UsernamePasswordCredentials credentials= getCredentials(username, password, host, scheme);
					return (credentials);
				} else {
					// Second call equals to null and in such case, no further attempt is made
					return (null);
				}
			} else {
				if (!isCalledForProxyServer) {
					isCalledForProxyServer= true;
					UsernamePasswordCredentials credentials= getCredentials(proxyusername, proxypassword, host, scheme);
					return (credentials);
				} else {
					return (null);
				}
			}

		}

		private UsernamePasswordCredentials getCredentials(String username, String password, String host, AuthScheme scheme) {

			assert (username != null);
			assert (password != null);
			assert (scheme != null);

			if (scheme.getSchemeName().compareTo("ntlm") == 0) {
				String domain= getDomain(username);
				if (domain != null) {
					username= getUsername(username);
					NTCredentials credentials= new NTCredentials(username, password, host, domain);
					return (credentials);
				} else return (null);
			}

			UsernamePasswordCredentials credentials= new UsernamePasswordCredentials(username, password);
			return (credentials);
		}

		/**
		 * Returns the text before the first backslash, or null when there is none.
		 */
		private String getDomain(String username) {

			assert (username != null);

			final String BACKSLASH= "\\";
			int index= username.indexOf(BACKSLASH);
			if (index == -1) return (null);
			else return (username.substring(0, index));
		}

		/**
		 * Returns the text after the first backslash, or null when there is none; only called once
		 * getDomain has found a backslash.
		 */
		private String getUsername(String username) {

			assert (username != null);

			final String BACKSLASH= "\\";
			int index= username.indexOf(BACKSLASH);
			if (index == -1) return (null);
			else return (username.substring(index+1, username.length()));
		}
	}
}
