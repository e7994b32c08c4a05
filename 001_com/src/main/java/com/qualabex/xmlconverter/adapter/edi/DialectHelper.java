package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.repos.Extender;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.DataType;
import com.qualabex.xmlconverter.meta.Requirement;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Map;

/**
 * Base class for each dialect's helper. Subclasses supply the code, name, data types and address
 * factory, and the defaults here can be overridden.
 */
public abstract class DialectHelper {
	private final static int m_tagDigits = 2;

	protected abstract char getCode();

	protected abstract String getName();

	public abstract DataType[] getDataTypes();

	public abstract Address createAddress(
			int pos, int element, int sub, int repeat, int tri);

	public Address createAddress(int pos) {
		// Element 1, with sub, repeat and tri all 0; note that the repeat is 0 here, not 1.
		return createAddress(pos, 1, 0, 0, 0);
	}

	public boolean do100Limit() {
		return false;
	}

	public boolean atCountIncreasesPos() {
		return false;
	}

	public Requirement getRequirement(boolean mandatory) {
		return mandatory ? Requirement.Mandatory : Requirement.Conditional;
	}

	public Object decodeValue(
			String code, String raw, RepositoryConnection repoConn)
					throws IOException {
		// The marker is compared by identity, and a missing table yields NO_TABLE_STRING. An
		// unknown raw value falls back to the table's ellipsis entry.
		Bag bag = getTable(code, repoConn);
		if (bag == Bag.NO_TABLE_MARKER)
			return Bag.NO_TABLE_STRING;
		String decoded = bag.get(raw);
		if (decoded == null)
			decoded = bag.getEllipsis();
		return decoded;
	}

	public Object decodeValue(String segName,
			int pos, String raw, RepositoryConnection repoConn)
					throws IOException {
		// The table code is built as segment-position; for example, "N1" and 3 give "N1-3".
		return decodeValue(segName + '-' + pos, raw, repoConn);
	}

	public Object decodeValue(String segName,
			int pos, int sub, String raw, RepositoryConnection repoConn)
					throws IOException {
		// With sub 0 this is the same as the two-part form; otherwise it gives, for example,
		// "N1-3-2".
		if (sub == 0)
			return decodeValue(segName + '-' + pos, raw, repoConn);
		return decodeValue(segName + '-' + pos + '-' + sub, raw, repoConn);
	}

	// ---hooks------------------------------------------------------------

	public final Bag getTable(String code, RepositoryConnection repoConn)
			throws IOException {

		// check the tables already held by the connection
		Bag bag = repoConn.getTable(code);
		// The lookup order is the connection cache, then the extender, then the repository. A miss
		// is cached as the marker so later calls stop here.
		if (bag != null)
			return bag;

		// look for it in an extender file
		bag = getTableFromExtender(code, repoConn);

		if (bag == null)
			bag = getTableFromPDS(code, repoConn);

		// mark a table that could not be found
		if (bag == null)
			bag = Bag.NO_TABLE_MARKER;

		// save the result (possibly the marker) on the connection
		bag = repoConn.putTable(code, bag);

		// The value returned by putTable is used, so whatever the connection keeps is what callers
		// see.
		return bag;
	}

	/**
	 * <p>
	 * Get a customer's code list table.</p>
	 *
	 * @param code the table code denoting data type
	 * @param repos the repository connection holding the extender
	 * @return the table, or null if there is none
	 */
	protected Bag getTableFromExtender(String code, RepositoryConnection repos) {
		Extender e = repos.getExtender();
		if (e == null)
			return null;
		Map<String, Bag> sefTables = e.getTables();
		if (sefTables == null)
			return null;
		return sefTables.get(code);
	}

	protected Bag getTableFromPDS(String code, RepositoryConnection repos)
			throws IOException {
		char dialectCode = getCode();
		// Only these dialect codes have repository tables; any other code is an internal error.
		if ("ACEGHINSTXZ".indexOf(dialectCode) < 0)
			throw new InternalConverterError(
					dialectCode + " is not a recognized repository code.");

		// The body code-list version is preferred; the head version is used only when the body
		// version is null.
		String version = repos.getIntBodyCodeListVersion();
		if (version == null)
			version = repos.getIntHeadCodeListVersion();
		Bag bag = searchForVersionedCodeListTable(
				version, code, getCode() + "TB");
		return bag;
	}

	/**
	 * <p>
	 * Search for a table with various prefixes and an optional version.</p>
	 *
	 * <p>
	 * Each prefix is tried with the given version first, then with "ALL".
	 * </p>
	 *
	 * @param version the version or "ALL", which is the fall back
	 * @param suffix the data type (or null for an env table)
	 * @param prefixes the code-table-level prefixes
	 * @return the table or null
	 */
	protected Bag searchForVersionedCodeListTable(
			String version, String suffix, String... prefixes)
					throws IOException {
		// try each prefix with the given version
		for (String prefix : prefixes) {
			// Every prefix is tried with the given version before any prefix is tried with "ALL",
			// so a versioned table wins over an earlier prefix's "ALL" table.
			String name = buildName(prefix, version, suffix);
			Bag bag = Repository.getVersionedTable(name);
			if (bag != null)
				return bag;
		}
		// fall back to the "ALL" version for each prefix
		for (String prefix : prefixes) {
			String name = buildName(prefix, "ALL", suffix);
			Bag bag = Repository.getVersionedTable(name);
			if (bag != null)
				return bag;
		}
		return null;
	}

	protected void throwMissingTableException(
			String prefix, String version, String suffix) {
		throw new InternalConverterError(
				"A required table is missing from the EDI repository: " +
						buildName(prefix, version, suffix));
	}

	/**
	 * <p>
	 * Build a table name.</p>
	 *
	 * @param prefix the prefix identifying the dialect table
	 * @param version "ALL" or a specific version
	 * @param suffix the data type (or null for an env table)
	 * @return the table name
	 */
	protected String buildName(String prefix, String version, String suffix) {
		StrBuilder sb = new StrBuilder(32);
		// For example, ("XTB", "ALL", "355") gives "XTB-ALL-355", and a null suffix gives
		// "XTB-ALL".
		sb.append(prefix).append('-').append(version);
		if (suffix != null)
			sb.append('-').append(suffix);
		return sb.toString();
	}

	/**
	 * <p>
	 * Get the required number of digits in positions, etc., for this dialect.&nbsp;
	 * This is used for tag construction.
	 * </p>
	 */
	protected int getTagDigits() {
		// Subclasses override this when their tags use a different width.
		return m_tagDigits;
	}

	/**
	 * <p>
	 * Compose a name, formatting the number parts.</p>
	 *
	 * @param segment the segment id
	 * @param pos the position
	 * @param sub the optional sub-position
	 * @param tri the optional tri-position
	 * @return the segment id followed by the zero-padded positions
	 */
	public String composeName(String segment, int pos, int sub, int tri) {
		StrBuilder sb = new StrBuilder();
		sb.append(segment);
		// With 2 digits, ("N1", 3, 2, 0) gives "N10302". The tri part is added only when sub is
		// above 0.
		sb.append(Numbers.toString(pos, 10, getTagDigits()));
		if (sub > 0) {
			sb.append(Numbers.toString(sub, 10, getTagDigits()));
			if (tri > 0)
				sb.append(Numbers.toString(tri, 10, getTagDigits()));
		}
		return sb.toString();
	}

}
