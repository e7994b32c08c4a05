/*
 * Resolves URIs with the ldap scheme into a StAXSource over an LDAP search and returns null for
 * any other scheme. The host and port become the provider URL. Query parameters pick the
 * authentication settings, the search base and the filter, and defaults apply when they are
 * absent. One directory context is kept open per resolver and is replaced on each resolve. The
 * name-interning map persists across calls.
 */
package com.qualabex.xquery.ldap;

import com.qualabex.xquery.StAXSource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

public class LDAPURIResolver implements URIResolver 
{
	private DirContext ctx = null;
	/**
	 * Shared by every resolve call, so an attribute id seen in any earlier result reuses the same
	 * String instance.
	 */
	private final Map nameInterning = new HashMap();
	
	public Source resolve(String href, String base) throws TransformerException 
	{
		try {
		    URI uri = new URI(href);
			String scheme = uri.getScheme();
			if (!"ldap".equals(scheme)) {
				// Returning null follows the URIResolver convention that this resolver does not
				// handle the href.
				return null;
			}
			
			/* Get Initial Context */
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, 
					new StringBuffer().append("ldap://").append(uri.getHost()).append(":").append(uri.getPort())
					.toString());
			// Defaults used when the query gives no name or filter parameter.
			String searchName = new String("ou=users,ou=system");
			String filter = new String("uid=*");
			String query = uri.getQuery();
			// The query is split on "&" and each pair on its first "=", so a value may itself
			// contain "=". For example, "name=ou=x&filter=uid=a" sets searchName to "ou=x" and
			// filter to "uid=a". Pairs with no "=" or an empty name are skipped, unknown names are
			// ignored, and a repeated name keeps its last value.
			String[] params = query == null ? new String[0] : query.split("&");
			for (int i = 0; i < params.length; i++) {
				String param = params[i];
				int i1 = param.indexOf("=");
				if (i1 > 0) {
					String name = param.substring(0, i1);
					String value = param.substring(i1+1);
					if (name.equals("auth")) {
						env.put(Context.SECURITY_AUTHENTICATION, value);
					} else if (name.equals("principal")) {
						env.put(Context.SECURITY_PRINCIPAL, value);
					} else if (name.equals("pwd")) {
						env.put(Context.SECURITY_CREDENTIALS, value);
					} else if (name.equals("name")) {
						searchName = value;
					} else if (name.equals("filter")) {
						filter = value;
					}				
				}
			}
			// The previous context is closed first, so a resolver holds at most one open context
			// at a time.
			if (this.ctx != null) {
				this.ctx.close();
			}
			this.ctx = new InitialDirContext(env);
			
			/* Search */			
			NamingEnumeration items = this.ctx.search(searchName, filter, null);
						
			/* create a StAXSource */
			StAXSource staxSource = LDAPFactory.createEllefenStAXSource(
					uri.toString(), 				
					items,
				    nameInterning);
		
			return staxSource;					
		} catch (URISyntaxException e) {
			throw new TransformerException(e);					
		} catch (XMLStreamException e) {
			throw new TransformerException(e);		
		} catch (Exception e) {
			// Any other failure, such as a NamingException from connecting or searching, is also
			// wrapped in a TransformerException.
			throw new TransformerException(e);		
		}
	}
	
	protected void finalize() throws Throwable {		
		this.ctx.close();
	}

}
