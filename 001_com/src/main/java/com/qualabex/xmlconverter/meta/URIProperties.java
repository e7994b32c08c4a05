package com.qualabex.xmlconverter.meta;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.adapter.ContextBase;
import com.qualabex.xmlconverter.adapter.ConverterContext;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of an adapter, as given in the configuration part of a converter URI:
 * "EDI:tbl=yes:intra=yes:user=file:///c:/sef/850.sef". Names are not case-sensitive; the values
 * keep their order and case.
 */
public class URIProperties {

	public URIProperties() {
	}

	/**
	 * Adds the name=value items of a configuration string; items are separated by ':'. Items
	 * before the first name=value, such as the adapter name, are skipped. An item that does not
	 * start with a name and '=' continues the value before it, so a value may hold ':', as URLs and
	 * drive letters do: "user=C:\sef\850.sef" gives user the value "C:\sef\850.sef".
	 * @param list Configuration string, may be null.
	 */
	public void loadFromURIString(String list) {
		if (list == null)
			return;
		String name = null;
		for (String item : Str.split(list, ':')) {
			int eq = item.indexOf('=');
			if (eq > 0 && isName(item.substring(0, eq))) {
				name = key(item.substring(0, eq));
				this.m_params.put(name, item.substring(eq + 1));
			} else if (name != null) {
				this.m_params.put(name, this.m_params.get(name) + ':' + item);
			}
		}
	}

	/**
	 * A parameter name is made of letters, digits, '-', '_' and blanks ("loop-prefix",
	 * "definition url").
	 */
	private static boolean isName(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '-' && c != '_' && c != ' ')
				return false;
		}
		return true;
	}

	private static String key(String name) {
		return name.toLowerCase();
	}

	/**
	 * @return the value of the parameter, or null if it is not set.
	 */
	public String get(String name) {
		return this.m_params.get(key(name));
	}

	/**
	 * @return the value of the parameter, or def if it is not set.
	 */
	public String getProperty(String name, String def) {
		String value = get(name);
		return (value == null) ? def : value;
	}

	public void put(String name, String value) {
		this.m_params.put(key(name), value);
	}

	/**
	 * Copies all the parameters of another set; those also set here take the other set's value.
	 */
	public void putAll(URIProperties properties) {
		this.m_params.putAll(properties.m_params);
	}

	public void remove(String name) {
		this.m_params.remove(key(name));
	}

	public int size() {
		return this.m_params.size();
	}

	/**
	 * Checks the value of each parameter against its definition for the adapter's protocol in
	 * URIPropertyMap, and reports a value that does not suit through the adapter (error 224).
	 * Parameters that URIPropertyMap does not define for the protocol are left to the adapter. The
	 * same checks apply to every kind of run.
	 * @param adapter Adapter the parameters are for; it names the protocol and takes the errors.
	 * @param context Context of the errors, or null for the context of each parameter.
	 * @param pvt Kind of run the parameters are checked for.
	 * @throws ConverterException if a value does not suit and the adapter's listener stops.
	 */
	public void validate(AdapterBase adapter, ConverterContext context, URIPropertyMap.PARAMETER_VALIDATION_TYPE pvt)
			throws ConverterException {
		for (Map.Entry<String, String> param : this.m_params.entrySet()) {
			URIProperty property = URIPropertyMap.getURIProperty(adapter.getUrlName(), param.getKey());
			if (property != null)
				property.check(adapter, param.getValue(),
						(context != null) ? context : getURIPropertiesContext(param.getKey()));
		}
	}

	/**
	 * Context for errors about a parameter: it names the parameter in the error message.
	 * @param param Name of the parameter.
	 */
	public static ConverterContext getURIPropertiesContext(String param) {
		return new URIPropertyContext(param);
	}

	/**
	 * The parameters as a configuration string "name=value:name=value", in the order they were
	 * first set; loadFromURIString reads it back.
	 */
	@Override public String toString() {
		StrBuilder sb = new StrBuilder();
		for (Map.Entry<String, String> param : this.m_params.entrySet()) {
			if (sb.length() > 0)
				sb.append(':');
			sb.append(param.getKey()).append('=').append(param.getValue());
		}
		return sb.toString();
	}

	private static class URIPropertyContext extends ContextBase {
		URIPropertyContext(String param) {
			this.m_param = param;
		}

		@Override public void formatErrorMessage(StrBuilder sb) {
			final String eol = System.getProperty("line.separator");
			sb.append("  Parameter: ").append(this.m_param).append(eol);
			super.formatErrorMessage(sb);
		}

		private final String m_param;
	}

	// -- Private Members --

	private final Map<String, String> m_params = new LinkedHashMap<String, String>();

} // end public class URIProperties
