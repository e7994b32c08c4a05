/*
 * Turns an href resolved against a base into a writable StreamResult: URIResolverImpl.toURL builds
 * the URL, mapping zip: to jar: and treating strings the URL constructor rejects as file paths;
 * getOutputStream opens a file, zip-entry or connection stream; the URL's external form becomes
 * the system id.
 */
package com.qualabex.xquery;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

public class UpdatingURIResolverImpl implements UpdatingURIResolver {

	public static final UpdatingURIResolverImpl Singleton = new UpdatingURIResolverImpl();

	@Override
	public Result resolve(String href, String base) throws TransformerException {
		try {
			URL url = URIResolverImpl.toURL(href, base);
			OutputStream out = URIResolverImpl.getOutputStream(url);
			StreamResult streamResult = new StreamResult();
			streamResult.setSystemId(url.toExternalForm());
			streamResult.setOutputStream(out);
			return streamResult;

		} catch (MalformedURLException e) {
			throw new TransformerException(e);
		} catch (URISyntaxException e) {
			throw new TransformerException(e);
		} 
	}
}
