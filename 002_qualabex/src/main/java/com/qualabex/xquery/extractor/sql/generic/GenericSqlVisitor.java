package com.qualabex.xquery.extractor.sql.generic;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraTypeVisitor;
import com.qualabex.xquery.extractor.algebra.GenerateAlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Attribute;
import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpCompare;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpCompareAny;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpDifference;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpIntersect;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.DummyTable;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.ExpressionList;
import com.qualabex.xquery.extractor.algebra.nodes.ExternalVariable;
import com.qualabex.xquery.extractor.algebra.nodes.FunAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.LitBoolean;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.LitNull;
import com.qualabex.xquery.extractor.algebra.nodes.Relation;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.SortSpecification;
import com.qualabex.xquery.extractor.algebra.nodes.Switch;
import com.qualabex.xquery.extractor.algebra.nodes.Table;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunction;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunctionAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.TempTable;
import com.qualabex.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.TupleExpression;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTable;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTableAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTableRef;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpChange;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpDelete;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpExists;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpGroup;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpMinus;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpNot;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpSort;
import com.qualabex.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfLTrim;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfRTrim;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.qualabex.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfAbs;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCeiling;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCompare;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfConcat;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfContains;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentDateTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfEndsWith;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfExtractPartFromDate;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfFloor;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfLowerCase;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfReplace;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfRound;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfStartsWith;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfStringLength;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubstringAfter;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubstringBefore;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfTranslate;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfUpperCase;
import com.qualabex.xquery.extractor.metadata.ExtractorMetaData;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class contains general rules how to construct sqls for all supported
 * database.
 */
abstract public class GenericSqlVisitor implements GenerateSqlVisitor {

	protected SqlGlobalCollection _sqlGlobalCollection;
	protected final ExtractorSession _session;

	/** Store pragma for the current statement */
	protected ExtractorPragma _pragmas;

	/**
	 * Is the visitor in indent mode. For newly created sql fragments use this
	 * indent as default
	 */
	protected int _indent = 0;

	protected final AlgebraTypeVisitor _algebraTypeVisitor;

	/**
	 * True while a temporary view body is being generated.
	 */
	protected boolean _inCreateView = false;

	/**
	 * Set once a view generated inside the current outermost view has bind markers, and cleared
	 * when that view is done.
	 */
	protected boolean _bDependentViewHasBindMarkers = false;

	protected SqlFragment _prolog = null;

	public GenericSqlVisitor(final ExtractorSession session)
			throws XQueryException {

		_session = session;
		_algebraTypeVisitor = new AlgebraTypeVisitor(_session);

		int idEscaping = session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_SQL_IDENTIFIER_ESCAPING);

		_identifierQuoteChar = session.sqlProfile.getStringOption(SqlProfileConfig.OPTION_SQL_IDENTIFIER_QUOTE_STRING);
		_catalogIdentifierQuoteChar = session.sqlProfile.getStringOption(SqlProfileConfig.OPTION_SQL_CATALOG_QUOTE_STRING);
		_schemaIdentifierQuoteChar = session.sqlProfile.getStringOption(SqlProfileConfig.OPTION_SQL_SCHEMA_QUOTE_STRING);

		// Only escaping mode 4 compiles the doubling patterns, and with it an empty quote string
		// turns quoting off. In other modes the quote strings are still used for framing, but no
		// character in the value is doubled.
		if (idEscaping == 4) {
			if (null != _identifierQuoteChar) {
				if (_identifierQuoteChar.length() == 0) {
					_identifierQuoteChar = null;
				} else {
					_pIdentifierEscaping = Pattern.compile(_identifierQuoteChar);
					// The escaped form is the quote string twice, so with quote " the name a"b is
					// written as "a""b".
					_identifierQuoteCharEscaped = _identifierQuoteChar
							+ _identifierQuoteChar;
				}
			}

			if (null != _catalogIdentifierQuoteChar) {
				if (_catalogIdentifierQuoteChar.length() == 0) {
					_catalogIdentifierQuoteChar = null;
				} else {
					_pCatalogIdentifierEscaping = Pattern
							.compile(_catalogIdentifierQuoteChar);
					_catalogIdentifierQuoteCharEscaped = _catalogIdentifierQuoteChar
							+ _catalogIdentifierQuoteChar;
				}
			}

			if (null != _schemaIdentifierQuoteChar) {
				if (_schemaIdentifierQuoteChar.length() == 0) {
					_schemaIdentifierQuoteChar = null;
				} else {
					_pSchemaIdentifierEscaping = Pattern
							.compile(_schemaIdentifierQuoteChar);
					_schemaIdentifierQuoteCharEscaped = _schemaIdentifierQuoteChar
							+ _schemaIdentifierQuoteChar;
				}
			}

		}

		int litEscaping = session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_SQL_LITERAL_ESCAPING);
		_literalQuoteChar = session.sqlProfile.getStringOption(SqlProfileConfig.OPTION_SQL_LITERAL_QUOTE_CHAR);

		if (litEscaping == 4 && null != _literalQuoteChar) {
			if (_literalQuoteChar.length() == 0) {
				_literalQuoteChar = null;
			} else {
				_pLiteralEscaping = Pattern.compile(_literalQuoteChar);
				_literalQuoteCharEscaped = _literalQuoteChar + _literalQuoteChar;
			}
		}

	}

	/**
	 * Create SQL statement for {@code expression} using ExtractorPragmas {@code
	 * pragmas}.
	 * 
	 * @param expression
	 *           the algebra to be converted to SQL
	 * @param pragmas
	 *           pragma to be used while converting the expression
	 * @return created SQL statements
	 * @throws XQueryException
	 */
	public SqlFragment createSql(final SqlGlobalCollection globalCollection,
			final Expression expression, final ExtractorPragma pragmas)
			throws XQueryException {
		assert (globalCollection != null);
		assert (expression != null);
		assert (pragmas != null);

		// The prolog collects statements added during generation through addToProlog. It is reset
		// on each call and put in front of the main statement.
		_prolog = null;
		_pragmas = pragmas;
		_sqlGlobalCollection = globalCollection;
		_algebraTypeVisitor.setPragmas(pragmas);

		SqlFragment newSql = newSql(expression);

		if (_prolog != null) {
			_prolog.append(newSql);
			newSql = _prolog;
		}

		// A location is set only when the expression has a mapper.
		if (Expression.GetMapper(expression) != null) {
			newSql.setExpressionLocation(Expression.GetMapper(expression)
					.getExpressionLocation());
		}

		return newSql;
	}

	/**
	 * 
	 * Create SQL statements for updating {@code target} with {@code value}
	 * assuming that expressions are updateKind type
	 * 
	 * @param target
	 * @param value
	 * @param updateKind
	 * @param pragmas
	 * @return an array with create SQL statements
	 * @throws XQueryException
	 */
	public SqlFragment[] createSql(
			final SqlGlobalCollection globalCollection,
			final Expression target,
			final Expression value,
			final int updateKind,
			final ExtractorPragma pragmas)
			throws XQueryException {

		assert (globalCollection != null);
		assert (target != null);
		assert (value != null);
		assert (pragmas != null);

		_prolog = null;

		_pragmas = pragmas;
		_algebraTypeVisitor.setPragmas(pragmas);

		_sqlGlobalCollection = globalCollection;

		SqlFragment[] result = null;

		// Kind 1 returns the insert first and the target statement second. Kind 2 returns insert,
		// target statement, then drop. Kind 3 returns one statement executed at stage 2. A default
		// kind returns null.
		switch (updateKind) {
		case 1:
			result = createGTempTableUpdate(target, value);
			break;
		case 2:
			result = createUTempTableUpdate(target, value);
			break;
		case 3:
			SqlFragment fragment = newSql(target);
			fragment.setExecuteAt(2, target);
			result = new SqlFragment[] { fragment };
			break;
		default:
			assert (false);
			break;
		}

		if (result != null) {
			// Set expression location for all statements in sql array
			for (int i = 0; i < result.length; i++) {
				// Unlike the single-expression form, this needs a mapper on target.
				result[i].setExpressionLocation(Expression.GetMapper(target)
						.getExpressionLocation());
			}
		}

		return result;
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UnOpAggregate)}
	 */
	public final void visit(final SqlFragment sql, final UnOpAggregate aggregate)
			throws XQueryException {
		// An aggregate is written the same way as a project.
		visit(sql, (UnOpProject) aggregate);
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UnOpGroup)}
	 */
	public final void visit(final SqlFragment sql, final UnOpGroup group)
			throws XQueryException {
		appendSql(sql, group.getOperand());
		appendNewLine(sql);
		addSeparatedList(sql, "GROUP BY ", group.getParameterList(), ",");
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UnOpProject)}
	 */
	public final void visit(final SqlFragment sql, final UnOpProject project)
			throws XQueryException {
		boolean needParenthesis = doesSubselectNeedParenthesis(project);
		addOpenParenthesis(sql, needParenthesis);
		identLevel(project, true);
		SqlFragment ret = newSql(project.getOperand());
		List itemList = project.getParameterList();

		// The list is copied before RenameItems are replaced by their operands, so the project
		// keeps its named items.
		if (!needsAsItems(project)) {
			itemList = new ArrayList(itemList);
			for (int i = 0, maxI = itemList.size(); i < maxI; i++) {
				Expression expression = (Expression) itemList.get(i);
				if (expression instanceof RenameItem) {
					itemList.set(i, ((RenameItem) expression).getOperand());
				}
			}
		}

		addSeparatedList(sql, project.getDistinct() ? "SELECT DISTINCT "
				: "SELECT ALL ", itemList, ",");

		// No FROM clause for a dummy table, also not below a restrict
		if (project.getOperand().getExpressionKind() != Expression.DUMMY_TABLE
				&& (project.getOperand().getExpressionKind() != Expression.UN_OP_RESTRICT
						|| ((UnOpRestrict) project.getOperand()).getOperand()
								.getExpressionKind() != Expression.DUMMY_TABLE)) {
			appendNewLine(sql);
			sql.append("FROM ");
		}

		sql.append(ret);
		identLevel(project, false);
		addCloseParenthesis(sql, needParenthesis);
	}

	/**
	 * Does project need to use 'AS' clause to name items.
	 * 
	 * @param project
	 * @return true if AS items must be used, otherwise return false
	 */
	final protected boolean needsAsItems(final Expression project)
			throws XQueryException {
		Expression currentProject = project;

		// Fathers of kind 7 are skipped. The first other father decides. No father at all means AS
		// items are used.
		while (currentProject.getFather() != null) {
			switch (currentProject.getFather().getExpressionKind()) {
			case Expression.BIN_OP_MERGE: {
				currentProject = currentProject.getFather();
				break;
			}
			case Expression.RENAME_RELATION: {
				if (_session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_SQL_DERIVED_TABLE_COLUMN_ALIAS) == 14) {
					return false;
				} else {
					return true;
				}
			}
			case Expression.UN_OP_SORT:
				return true;
			default:
				if (_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_ADD_SUBQUERY_RENAME_ITEMS))
				{
					return true;
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UnOpRestrict)}
	 */
	public final void visit(final SqlFragment sql,
			final UnOpRestrict restrict) throws XQueryException {
		appendSql(sql, restrict.getOperand());
		appendNewLine(sql);
		addSeparatedList(sql, "WHERE ", restrict.getParameterList(), " AND");
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UnOpSort)}
	 */
	public final void visit(final SqlFragment sql, final UnOpSort sort)
			throws XQueryException {
		appendSql(sql, sort.getOperand());
		appendNewLine(sql);
		addSeparatedList(sql, "ORDER BY ", sort.getParameterList(), ",");
	}

	/**
	 * Add {@code exprList} to {@code sql}. Elements in the {@code exprList} are
	 * separated by {@code separator}.
	 * 
	 * @param sql
	 *           where expression is appended
	 * @param prefix
	 *           prefix before first element of elements list
	 * @param exprList
	 *           is list of expressions which are to be added
	 * @param separator
	 *           separator between different elements of {@code exprList}
	 * @throws XQueryException
	 */
	protected final void addSeparatedList(SqlFragment sql, final String prefix,
			final List exprList, final String separator)
			throws XQueryException {
		addSeparatedList(sql, prefix, exprList, separator, true);
	}

	protected final void addSeparatedList(SqlFragment sql, final String prefix,
			final List exprList, final String separator,
			final boolean addNewLine) throws XQueryException {
		// A null or empty list writes nothing, not even the prefix.
		if (exprList == null || exprList.isEmpty()) {
			return;
		}

		sql.append(prefix);

		// Increase the indent so that other clauses (such as
		// GROUP BY below WHERE clause) are beautified nicely
		increaseIndent(prefix);

		for (int i = 0, maxI = exprList.size(); i < maxI; i++) {
			Expression item = (Expression) exprList.get(i);

			if (i > 0) {
				sql.append(separator);

				// Pretty SQL puts each item on a new line indented by the prefix width. Otherwise
				// items are separated by a space: "WHERE a AND b".
				if (addNewLine && _pragmas.prettySql()) {
					appendNewLine(sql);
				} else {
					sql.append(' ');
				}
			}

			appendSql(sql, item);
		}

		decreaseIndent(prefix);
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * BinOpMerge)}
	 */
	public final void visit(final SqlFragment sql, final BinOpMerge arg)
			throws XQueryException {
		boolean needParenthesis = doesSubselectNeedParenthesis(arg);
		addOpenParenthesis(sql, needParenthesis);
		identLevel(arg, true);
		appendSql(sql, arg.getLeftOperand());
		appendNewLine(sql);
		sql.append(arg.getDistinct() ? "UNION" : "UNION ALL");
		appendNewLineIfPrettySql(sql);
		appendSql(sql, arg.getRightOperand());
		identLevel(arg, false);
		addCloseParenthesis(sql, needParenthesis);
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * Join)}
	 */
	public void visit(SqlFragment sql, final Join join) throws XQueryException {
		// Indented by the width of "FROM " so that continuation lines line up under the first
		// operand.
		increaseIndent("FROM ");
		addSeparatedList(sql, "", join.getOperandList(), ",");
		decreaseIndent("FROM ");

		List predicateList = join.getPredicateList();

		if (predicateList != null && !predicateList.isEmpty()) {
			appendNewLine(sql);
			addSeparatedList(sql, "WHERE ", join.getPredicateList(), " AND");
		}
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * BinOpOuterJoin)}
	 */
	public final void visit(final SqlFragment sql, final BinOpOuterJoin oj)
			throws XQueryException {
		// All outer join predicates are combined with AND into a single third argument for SQL
		// expression 8.
		List argList = AlgebraTools.CreateList(oj.getLeftOperand(),
				oj.getRightOperand(), AlgebraTools.createAndOfList(oj
						.getPredicateList()));

		_session.sqlProfile.appendSQLExpression(8, sql, argList);
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * RenameRelation)}
	 */
	public final void visit(final SqlFragment sql, final RenameRelation relation)
			throws XQueryException {

		// A relation below a kind 16 father gets no "FROM " indentation width, because its father
		// provides the layout.
		String indentation = ((relation.getFather().getExpressionKind() == Expression.JOIN) ? ""
				: "FROM ");

		// Increase indent only over the 'FROM' clause so that
		// all operand are indented properly
		increaseIndent(indentation);

		Expression oprnd = relation.getOperand();

		boolean createView = false;
		boolean derivedTable = false;
		boolean tableFunction = false;

		switch (oprnd.getExpressionKind()) {
		case Expression.BIN_OP_MERGE:
		case Expression.UN_OP_PROJECT:
		case Expression.UN_OP_AGGREGATE: {
			int supportsDerivedTables = _session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_SQL_SUPPORTS_DERIVED_TABLES);
			switch (supportsDerivedTables) {
			case 2:
				createView = true;
				break;
			case 3:
				throw new XQueryException("EX0081", ExtractorMessage.Messages);
			default:
				derivedTable = true;
				break;
			}

			// Use a view instead of a derived table if the pragma asks for it
			if (!createView && !_pragmas.getSybaseUseDerivedTables()) {
				createView = true;
			}
			break;
		}
		case Expression.TABLE_FUNCTION: {
			// test if sql contains table functions at all
			if (!_session.sqlProfile.isSupportedSQLExpression(9, 1)) {
				throw new XQueryException("EX9004", ExtractorMessage.Messages);
			}

			int builtInFunctionId = ((TableFunction) oprnd)
					.getBuiltInFunctionId();

			// Built-in table functions 6 and 7 are rendered as regular operands, not through SQL
			// expression 9.
			if (builtInFunctionId != 6 && builtInFunctionId != 7) {
				tableFunction = true;
			}

			break;
		}
		case Expression.XMLQUERYTABLE: {
			tableFunction = (_session.databaseType == 1);

			break;
		}
		default:
			break;
		}

		if (createView) {
			// A view is generated once per relation name within the global collection. Later
			// references only append the stored view name, and no second CREATE/DROP pair is
			// added.
			String tempViewName = _sqlGlobalCollection.getViewName(relation.getName());

			if (tempViewName == null) {
				_session.counters.addView();
				tempViewName = getTemporaryViewName();

				// Saved so nested views restore the outer state. While any view body is being
				// generated, bind markers are appended with _inCreateView set.
				boolean _bOrigInlineBindMarker = _inCreateView;
				_inCreateView = true;

				SqlFragment setup = newSql();
				setup.append("CREATE VIEW  ");
				setup.append(tempViewName);

				List itemlist = null;

				switch (oprnd.getExpressionKind()) {
				case Expression.BIN_OP_MERGE:
					itemlist = ((BinOpMerge) oprnd).getFirstUnOpProject()
							.getItemList();
					break;
				case Expression.UN_OP_PROJECT:
				case Expression.UN_OP_AGGREGATE:
					itemlist = ((UnOpProject) oprnd).getItemList();
					break;
				default:
					assert (false);
					break;
				}

				if (null != itemlist) {
					setup.append(" (");

					Iterator iterator = itemlist.iterator();
					boolean firstItem = true;

					while (iterator.hasNext()) {
						Expression item = (Expression) iterator.next();

						if (firstItem == false) {
							setup.append(", ");
						}

						setup.append(item.getName());
						firstItem = false;
					}

					setup.append(")");
				}

				setup.append(" AS ");
				appendSql(setup, oprnd);

				SqlFragment cleanup = newSql();
				cleanup.append("DROP VIEW ");
				cleanup.append(tempViewName);
				// The flag passed here reflects only views created while generating this view's
				// body. This view's own markers are folded in just below, so the outer view sees
				// them as dependent markers.
				_sqlGlobalCollection.addView(relation.getName(), tempViewName, setup, cleanup, _bDependentViewHasBindMarkers);

				if (_bDependentViewHasBindMarkers || setup.hasBindMarkers())
				{
					_bDependentViewHasBindMarkers = true;
				}

				// restore the state from before this view was created
				_inCreateView = _bOrigInlineBindMarker;

				// The dependent-marker flag is cleared only when the outermost view is finished. A
				// flag set by an inner view therefore stays set for every enclosing view.
				if (!_inCreateView)
				{
					_bDependentViewHasBindMarkers = false;
				}
			}

			sql.append(tempViewName);
		} else if (tableFunction) {
			// Table Function
			_session.sqlProfile.appendSQLExpression(9, sql, AlgebraTools
							.CreateList(oprnd));
		} else {
			// Regular operand
			appendSql(sql, oprnd);
		}

		if (addTableAlias(relation)) {
			sql.append(' ');
			sql.append(relation.getName());
		}

		// For derived tables under option 1039 value 14, the project's item names are written as a
		// column list after the alias, e.g. "x (a, b)". needsAsItems returns false for a father of
		// kind 33 under the same option value.
		if (derivedTable && _session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_SQL_DERIVED_TABLE_COLUMN_ALIAS) == 14) {
			List projectList = null;

			switch (oprnd.getExpressionKind()) {
			case Expression.BIN_OP_MERGE: {
				projectList = ((UnOpProject) ((BinOpMerge) oprnd)
						.getAllUnOpProjects().get(0)).getParameterList();
				break;
			}
			case Expression.UN_OP_PROJECT:
			case Expression.UN_OP_AGGREGATE:
				projectList = ((UnOpProject) oprnd).getParameterList();
				break;
			default:
				break;
			}

			if (projectList != null) {
				sql.append(" (");
				boolean bFirstItem = true;
				for (Iterator iter = projectList.iterator(); iter.hasNext();) {
					if (false == bFirstItem) {
						sql.append(", ");
					}
					Expression projectItem = (Expression) iter.next();
					assert (null != projectItem.getName());
					sql.append(projectItem.getName());

					bFirstItem = false;
				}
				sql.append(")");
			}
		} else if ((tableFunction && _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_LIST_TABLE_FUNCTION_COLUMN_NAMES))
				|| (_session.databaseType == 1
						&& (oprnd.getExpressionKind() == Expression.XMLQUERYTABLE
								|| (oprnd.getExpressionKind() == Expression.TABLE_FUNCTION
										&& ((TableFunction) oprnd).getBuiltInFunctionId() == 5))))
		{
			// The operand must be a Relation here. Its attribute names are quoted as identifiers,
			// unlike the derived-table list above, which writes names as they are.
			Relation tf = (Relation) oprnd;
			List attrs = tf.getAllAttributes();
			if (attrs != null) {
				sql.append(" (");

				for (int i = 0; i < attrs.size(); i++) {
					if (i > 0) {
						sql.append(", ");
					}

					appendIdentifier(sql, ((Expression) attrs.get(i)).getName());
				}
				sql.append(")");
			}
		}

		decreaseIndent(indentation);
	}

	public void visit(final SqlFragment sql, final DfXMLQuery arg)
			throws XQueryException {
		assert (false);
	}

	public void visit(final SqlFragment sql, final XMLQueryTable arg)
			throws XQueryException {
		assert (false);
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * Table)}
	 */
	public final void visit(final SqlFragment sql, final Table table)
			throws XQueryException {
		appendQuotedTableName(sql, table.getCatalogName(), table.getSchemaName(), table.getTableName());
	}

	/**
	 * Method which appends fullyqualified {@code catalogName.schemaName.tableName}
	 * to {@code sql} in proper table name escaping form
	 * 
	 * @param sql
	 *           SqlFragment used to hold sql text
	 * @param catalogName
	 *           table catalogName
	 * @param schemaName
	 *           table schemaName
	 * @param tableName
	 *           table name
	 */
	final public void appendQuotedTableName(final SqlFragment sql, final String catalogName, final String schemaName, final String tableName)
			throws XQueryException {

		appendQuotedName(sql, catalogName, schemaName, tableName);
	}

	/**
	 * Method which appends fullyqualified {@code catalogName.schemaName.functionName} to
	 * {@code sql} in proper table function escaping form
	 * 
	 * @param sql
	 *           the {@code SqlFragment} which to append to.
	 * @param catalogName
	 *           the table function's catalog name
	 * @param schemaName
	 *           the table function's schema name
	 * @param functionName
	 *           the table function's name
	 */
	protected void appendQuotedFunctionName(final SqlFragment sql, final String catalogName, final String schemaName, final String functionName)
			throws XQueryException {

		appendQuotedName(sql, catalogName, schemaName, functionName);
	}

	final protected void appendQuotedName(final SqlFragment sql,
			final String catalogName, final String schemaName, final String objectName)
			throws XQueryException {

		// With options 1007 and 1012 the catalog comes first, followed by the separator from
		// option 1006. With 1012 but not 1007 it follows the name. Option 1011 adds the schema and
		// the separator from option 1005. Empty or null parts are skipped.
		if (_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_IS_CATALOG_AT_START)
				&& _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SUPPORTS_CATALOG_IN_SQL)
				&& catalogName != null && catalogName.length() > 0) {
			appendCatalog(sql, catalogName);
			sql.append(_session.sqlProfile.getStringOption(SqlProfileConfig.OPTION_SQL_CATALOG_SEPARATOR));
		}

		if (_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SUPPORTS_SCHEMA_IN_SQL)
				&& schemaName != null && schemaName.length() > 0) {
			appendSchema(sql, schemaName);
			sql.append(_session.sqlProfile.getStringOption(SqlProfileConfig.OPTION_SQL_SCHEMA_SEPARATOR));
		}
		appendIdentifier(sql, objectName);

		if (!_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_IS_CATALOG_AT_START)
				&& _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SUPPORTS_CATALOG_IN_SQL)
				&& catalogName != null && catalogName.length() > 0) {
			sql.append(_session.sqlProfile.getStringOption(SqlProfileConfig.OPTION_SQL_CATALOG_SEPARATOR));
			appendCatalog(sql, catalogName);
		}
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * TempTable)}
	 */
	public final void visit(SqlFragment sql, TempTable arg)
			throws XQueryException {

		// External variables of type 5 are not registered with checkEntry. Every temp table
		// renders as the same session temp table name.
		if (arg.getExternalVariable().getVarType() != ExternalVariable.INTERNAL_BATCH_ITERATION)
		{
			_sqlGlobalCollection.checkEntry(arg, _pragmas);
		}

		sql.append(_session.factory.getTempTableName(_session));
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * TableFunction)}
	 */
	public void visit(final SqlFragment sql, final TableFunction arg)
			throws XQueryException {

		// generate function name
		appendQuotedFunctionName(sql, arg.getCatalogName(), arg.getSchemaName(), arg.getFunctionName());
		// generate parameter list
		sql.append('(');
		addSeparatedList(sql, "", arg.getArguments(), ", ", false);
		sql.append(')');
	}

	/**
	 * Does the operand using update relation need to be aliased
	 * 
	 * @param rel
	 *           the relation which we want test
	 * @return true if relation need to be aliased, otherwise false
	 */
	protected boolean addTableAlias(final RenameRelation rel)
			throws XQueryException {
		final int updateKind = rel.getUpdateKind();

		// Update kinds 50028 and 50030 are aliased only as operands of a multi-operand update, and
		// then only per option 1014 or 1015. Every other relation is always aliased.
		switch (updateKind) {
		case BuiltInFunctions.ELLEFEN_SQL_DELETE: {
			// An alias is needed only in a multioperand update
			if (!isMultiOperandUpdate(rel)) {
				return false;
			}

			int multiOperandSupport = _session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_SQL_SUPPORT_MULTI_OPERAND_DELETE);
			switch (multiOperandSupport) {
			case 2:
				assert (false);
				break;
			case 15:
				break;
			case 16:
			case 17:
				return true;
			default:
				return true;
			}
			return false;
		}
		case BuiltInFunctions.ELLEFEN_SQL_UPDATE: {
			// An alias is needed only in a multioperand update
			if (!isMultiOperandUpdate(rel)) {
				return false;
			}

			int multiOperandSupport = _session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_SQL_SUPPORT_MULTI_OPERAND_UPDATE);
			switch (multiOperandSupport) {
			case 2:
				assert (false);
				break;
			case 15:
			case 18:
				break;
			case 16:
			case 17:
				return true;
			default:
				return true;
			}
			return false;
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * Is rel an operand of a multioperand update operator
	 * 
	 * @param rel
	 *           relation which should be tested
	 * @return true if rel is an operand of multioperand update operator,
	 *         otherwise false
	 */
	final protected boolean isMultiOperandUpdate(final RenameRelation rel)
	{
		final int updateKind = rel.getUpdateKind();
		switch (updateKind) {
		case BuiltInFunctions.ELLEFEN_SQL_DELETE:
		// Only the two update kinds below a kind 16 father count as multi-operand.
		case BuiltInFunctions.ELLEFEN_SQL_UPDATE:
			if (rel.getFather() != null
					&& rel.getFather().getExpressionKind() == Expression.JOIN) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UnOpDelete)}
	 */
	public final void visit(final SqlFragment sql, final UnOpDelete delete)
			throws XQueryException {
		Expression oprnd = delete.getOperand();

		assert (delete.isValidOperand(oprnd));

		// Multi-operand delete: option 1014 value 15 writes "DELETE FROM", and value 17 names the
		// aliased relation instead of its bare operand. The join follows after a second FROM.
		if (oprnd.getExpressionKind() == Expression.JOIN) {
			// Multiple operand delete
			int multiOperand = _session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_SQL_SUPPORT_MULTI_OPERAND_DELETE);

			sql.append("DELETE ");

			if (multiOperand == 15) {
				sql.append("FROM ");
			}

			if (multiOperand == 17) {
				appendSql(sql, delete.getUpdateRelation());
			} else {
				appendSql(sql, delete.getUpdateRelation().getOperand());
			}
			appendNewLine(sql);

			sql.append("FROM ");

			appendSql(sql, delete.getOperand());
		} else {
			sql.append("DELETE FROM ");
			appendSql(sql, delete.getOperand());
		}
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UnOpChange)}
	 */
	public final void visit(final SqlFragment sql, final UnOpChange update)
			throws XQueryException {
		switch (update.getType()) {
		case 1:
			// Insert statement
			visitInsert(sql, update);
			break;
		case 2:
			// Update statement
			visitUpdate(sql, update);
			break;
		default:
			break;
		}
	}

	/**
	 * Converts {@code update} into a SQL statement and appends it to {@code
	 * sql}.
	 * 
	 * @param sql
	 *           the {@code SqlFragment} to which to append.
	 * @param update
	 *           the {@code UnOpChange} expression to be converted.
	 */
	final public void visitUpdate(final SqlFragment sql, final UnOpChange update)
			throws XQueryException {
		assert (update.getType() == 2);

		boolean multiOperandUpdate = (update.getOperand().getExpressionKind() == Expression.JOIN);
		int multiOperandSupport = _session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_SQL_SUPPORT_MULTI_OPERAND_UPDATE);
		assert (!multiOperandUpdate || !(multiOperandSupport == 2));
		assert (!multiOperandUpdate || !(multiOperandSupport == 19));

		sql.append("UPDATE ");

		Expression oprnd = update.getOperand();
		// Option 1015 value 17 lists all join operands after UPDATE. Any other value writes only
		// the updated relation's operand.
		if (multiOperandSupport == 17 && multiOperandUpdate) {
			// Join is not aliased. Visit operand of Join
			increaseIndent("UPDATE ");
			addSeparatedList(sql, "", ((Join) oprnd).getOperandList(), ",");
			decreaseIndent("UPDATE ");
		} else {
			sql.append(update.getUpdateRelation().getOperand());
		}
		List exprList = update.getParameterList();

		assert (exprList != null && !exprList.isEmpty());

		appendNewLineIfPrettySql(sql);

		String prefix = "SET ";
		int currentIndent = prefix.length();
		sql.append(prefix);
		_indent += currentIndent;
		// The parameter list alternates target and value. For example, [c1, v1, c2, v2] becomes
		// "SET c1 = v1, c2 = v2".
		assert (exprList.size() % 2 == 0); // quick check for args
		for (int i = 0, maxI = exprList.size(); i < maxI; i += 2) {
			if (i > 0) {
				sql.append(',');
				appendNewLineIfPrettySql(sql);
			}

			Expression target = (Expression) exprList.get(i);
			Expression value = (Expression) exprList.get(i + 1);

			appendSql(sql, target);
			sql.append(" = ");

			// XML targets need the xml cast around the value
			JdbcType jt = target.getJdbcType();
			if (jt != null && jt.getCode() == 4000)
			{
				appendXmlCast(sql, value);
			}
			else
			{
				// Parentheses are added only for option 1015 value 19 with a single target/value
				// pair (maxI is 2), a kind 51 target and a Relation value.
				boolean addParenthesis = (multiOperandSupport == 19)
						&& (maxI == 2)
						&& (target.getExpressionKind() == Expression.EXPRESSION_LIST)
						&& (value instanceof Relation);

				addOpenParenthesis(sql, addParenthesis);
				appendSql(sql, value);
				addCloseParenthesis(sql, addParenthesis);
			}
		}
		_indent -= currentIndent;

		if (!multiOperandUpdate) {
			Expression operand = update.getOperand();
			switch (operand.getExpressionKind()) {
			case Expression.UN_OP_RESTRICT: {
				appendNewLine(sql);
				addSeparatedList(sql, "WHERE ",
						((UnOpRestrict) update.getOperand())
								.getParameterList(), " AND");
				break;
			}
			default: {
				break;
			}
			}
		} else {
			assert (multiOperandUpdate);
			appendNewLine(sql);
			if (multiOperandSupport == 17) {
				addSeparatedList(sql, "WHERE ", ((Join) update.getOperand())
						.getPredicateList(), " AND");
			} else if (18 == multiOperandSupport) {
				List oprndList = ((Join) update.getOperand())
						.getOperandList();
				// The join's list is copied, because removing the updated relation must not change
				// the join itself. The assertion requires that relation to be one of the join's
				// operands.
				oprndList = new ArrayList(oprndList);

				// The updated relation has to be present in the join operand list
				boolean removed = oprndList.remove(update
						.getUpdateRelation());
				assert (removed);

				addSeparatedList(sql, "FROM ", oprndList, ",");
				appendNewLine(sql);

				addSeparatedList(sql, "WHERE ", ((Join) update.getOperand())
						.getPredicateList(), " AND");
			} else {
				// For any other option value, the whole join is written after FROM, including the
				// updated relation.
				sql.append("FROM ");
				appendSql(sql, update.getOperand());
			}
		}
	}

	protected void appendXmlCast(SqlFragment sql, Expression arg)
	throws XQueryException 
	{
		appendSql(sql, arg);
	}
	
	/**
	 * Appends the updated relation and returns the WHERE clause of the restrict.
	 * 
	 * @param sql
	 *           target sql fragment that is updated
	 * @param oprnd
	 *           target relation that is updated
	 * @param oprnd2
	 *           expression containing the restrict
	 */
	protected SqlFragment updateOprnd(final SqlFragment sql,
			final RenameRelation oprnd, final Expression oprnd2)
			throws XQueryException {

		// Must not come here
		assert (false);
		
		assert (oprnd.getExpressionKind() == Expression.UN_OP_RESTRICT || oprnd
				.getExpressionKind() == Expression.RENAME_RELATION);
		appendSql(sql, oprnd);

		SqlFragment suffix = newSql();

		if (oprnd2.getExpressionKind() == Expression.UN_OP_RESTRICT) {
			UnOpRestrict restrict = (UnOpRestrict) oprnd2;
			appendNewLine(suffix);
			addSeparatedList(suffix, "WHERE ", restrict.getParameterList(),
					" AND");
		}

		return suffix;
	}

	/**
	 * Convert {@code update} into SQL insert statement and append it to {@code
	 * sql}.
	 */
	final public void visitInsert(final SqlFragment sql,
			final UnOpChange update) throws XQueryException {
		assert (1 == update.getType());

		sql.append("INSERT INTO ");
		appendSql(sql, update.getUpdateRelation().getOperand());

		// Get the list
		List exprList = update.getParameterList();

		// Now append rest of the SQL
		boolean useValueClause = isValuesInsert(update);

		// Columns sit at even indices and values at odd ones. [c1, v1, c2, v2] becomes INSERT INTO
		// t (c1,c2) VALUES(v1,v2). Without the VALUES form the column list gets no parentheses and
		// the values follow directly.
		addOpenParenthesis(sql, useValueClause);

		for (int i = 0, maxI = exprList.size(); i < maxI; i += 2) {
			Expression item = (Expression) exprList.get(i);
			if (i > 0) {
				sql.append(',');
			}
			appendSql(sql, item); // Column name
		}

		addCloseParenthesis(sql, useValueClause);

		appendNewLineIfPrettySql(sql);

		int currentIndent = 0;

		if (useValueClause) {
			String prefix = "VALUES(";
			sql.append(prefix);
			currentIndent = prefix.length();
			_indent += currentIndent;
		}

		for (int i = 1, maxI = exprList.size(); i < maxI; i += 2) {
			Expression item = (Expression) exprList.get(i);
			if (i > 1) {
				sql.append(',');
			}
			JdbcType jt = ((Expression) exprList.get(i - 1)).getJdbcType();
			// A column without a JDBC type is allowed only when no VALUES clause is written.
			assert(!((jt==null) && useValueClause));
			if (jt != null && jt.getCode() == 4000)
			{
				appendXmlCast(sql, item);
			}
			else
			{
				appendSql(sql, item); // Value
			}
		}

		if (useValueClause) {
			sql.append(')');
			_indent -= currentIndent;
		}
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UTempTable)}
	 */
	public final void visit(final SqlFragment sql, final UTempTable arg)
			throws XQueryException {
		// Must not come here ever
		assert (false);
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UTempTableRef)}
	 */
	public final void visit(final SqlFragment sql, final UTempTableRef arg)
			throws XQueryException {
		appendTempTableName(sql, arg.getName());
	}

	final protected SqlFragment[] createUTempTableUpdate(Expression target,
			Expression value) throws XQueryException {
		assert (value != null && value.getExpressionKind() == Expression.UTEMP_TABLE);

		List sqlFragmentList = AlgebraTools.CreateList();

		createInsertUTempTableStmt((UTempTable) value, sqlFragmentList);

		SqlFragment sql = newSql(target);
		sql.setExecuteAt(4, target);
		sqlFragmentList.add(sql);

		createDropUTempTableStmt((UTempTable) value, sqlFragmentList);

		return (SqlFragment[]) sqlFragmentList
				.toArray(new SqlFragment[0]);
	}

	protected void appendTempTableName(SqlFragment sql, final String tableName) throws XQueryException {
		sql.append(tableName);
	}

	final protected void createInsertUTempTableStmt(
			final UTempTable utempTable, List sqlFragmentList) throws XQueryException 
	{
		UnOpProject project = (UnOpProject) utempTable.getOperand();
		SqlFragment ret = newSql(project.getOperand());

		SqlFragment selectList = newSql();
		// Unlike visit(UnOpProject), AS items are kept here.
		addSeparatedList(selectList, project.getDistinct() ? "SELECT DISTINCT "
				: "SELECT ALL ", project.getParameterList(), ",");

		SqlFragment fromClause = newSql();
		if (project.getOperand().getExpressionKind() != Expression.DUMMY_TABLE
				&& (project.getOperand().getExpressionKind() != Expression.UN_OP_RESTRICT
						|| ((UnOpRestrict) project.getOperand()).getOperand()
								.getExpressionKind() != Expression.DUMMY_TABLE)) {
			appendNewLine(fromClause);
			fromClause.append("FROM ");
		}
		fromClause.append(ret);

		createInsertUTempTableStmt(sqlFragmentList, utempTable, selectList, fromClause);
	}

	/**
	 * Method which adds the temporary table insert statement to the {@code
	 * sqlFragmentList}
	 * 
	 * @param sqlFragmentList
	 * @param uTempTable
	 * @param selectList
	 * @param fromClause
	 * @throws XQueryException
	 */
	protected void createInsertUTempTableStmt(final List sqlFragmentList,
			final UTempTable uTempTable, final SqlFragment selectList,
			final SqlFragment fromClause) throws XQueryException {
		SqlFragment sql;
		// The select-list fragment becomes the statement itself, giving "SELECT ... INTO name FROM
		// ...".
		sql = selectList;
		appendNewLine(sql);

		sql.append("INTO ");

		appendTempTableName(sql, uTempTable.getName());
		sql.append(fromClause);
		sql.setExecuteAt(3, uTempTable);
		sqlFragmentList.add(sql);
	}

	/**
	 * Method which provides drop temporary table statements
	 * 
	 * @param utempTable
	 * @param sqlFragmentList
	 * @throws XQueryException
	 */
	protected void createDropUTempTableStmt(final UTempTable utempTable,
			final List sqlFragmentList) throws XQueryException {
		SqlFragment sql = newSql("DROP TABLE ");
		appendTempTableName(sql, utempTable.getName());
		sql.setExecuteAt(4, utempTable);
		sqlFragmentList.add(sql);
	}


	final protected SqlFragment[] createGTempTableUpdate(Expression target,
			Expression value) throws XQueryException {
		assert (target != null);
		assert (value != null && value.getExpressionKind() == Expression.UN_OP_PROJECT);

		SqlFragment sql0 = newSql(target);
		sql0.setExecuteAt(4, target);

		// create insert sql fragment for temp table
		SqlFragment sql1 = newSql("INSERT INTO ");
		sql1.append(_session.factory.getTempTableName(_session));
		sql1.append(" (");
		sql1.append(_session.factory.getTempTableVarCol());
		sql1.append(", ");
		sql1.append(_session.factory.getTempTableInstCol());

		// Items 0 and 1 fill the var and instance columns. Each further item must be a RenameItem
		// around a Switch, and its XType picks the column. For example, four items give (var,
		// inst, col2, col3).
		List itemList = ((UnOpProject) value).getItemList();
		for (int i = 2; i < itemList.size(); i++) {
			sql1.append(", ");
			Switch currExpr = (Switch) ((RenameItem) itemList.get(i))
					.getOperand();
			sql1.append(_session.factory.getTempTableColumnName(_session,
					_pragmas, currExpr.getXType()));
		}
		sql1.append(") (");
		appendSql(sql1, value);
		sql1.append(')');

		sql1.setExecuteAt(3, value);

		return new SqlFragment[] { sql1, sql0 };
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * AttributeExpression)}
	 */
	public void visit(final SqlFragment sql, final AttributeExpression arg)
			throws XQueryException {
		assert (!arg.getName().equals("*"));

		Expression underlyingExpr = arg.getUnderlyingExpr();

		if (underlyingExpr != null
				&& underlyingExpr.getExpressionKind() == Expression.TEMP_TABLE_ATTRIBUTE) {
			TempTableAttribute tempTableAttr = (TempTableAttribute) underlyingExpr;

			// Columns 4 and 5 are written as numeric key values, not as column references, and
			// they return before any table prefix. A missing temp-table instance key (-1) falls
			// back to the session instance key.
			switch (tempTableAttr.getColumn()) {
			case 4: {
				sql.append(String.valueOf(_sqlGlobalCollection
						.getKeyValueForExtVarName(tempTableAttr
								.getTempTable())));
				return;
			}
			case 5: {
				int keyValue = _sqlGlobalCollection
						.tempTablesInstancesKeyValue();

				if (keyValue == -1) {
					// Not in temp tables set up statement, can always
					// get instance key.
					keyValue = _sqlGlobalCollection.getInstanceKey();
				}

				sql.append(String.valueOf(keyValue));

				return;
			}
			default:
				break;
			}
		}

		RenameRelation table = arg.getTableInstance();
		if (table != null) {
			// Some update targets are written without the table prefix
			boolean isUpdateTargetWihtoutAlias = arg.isUpdateTarget()
					&& (table.getUpdateKind() == BuiltInFunctions.ELLEFEN_SQL_INSERT || _session.sqlProfile
							.getIntOption(SqlProfileConfig.OPTION_SQL_SUPPORT_MULTI_OPERAND_UPDATE) != 17);

			if (!isUpdateTargetWihtoutAlias) {
				if (addTableAlias(table)) {
					sql.append(table.getName());
				} else {
					appendSql(sql, table.getOperand());
				}
				sql.append('.');
			}
		}

		if (underlyingExpr != null
				&& underlyingExpr.getExpressionKind() == Expression.TEMP_TABLE_ATTRIBUTE) {
			TempTableAttribute tempTableAttr = (TempTableAttribute) underlyingExpr;

			switch (tempTableAttr.getColumn()) {
			case 1:
				sql.append(_session.factory.getTempTableColumnName(_session,
						_pragmas, tempTableAttr.getTempTable()
								.getExternalVariable().getXType()));
				break;
			case 2:
				sql.append(_session.factory.getTempTableInstCol());
				break;
			case 3:
				sql.append(_session.factory.getTempTableKeyCol());
				break;
			case 6:
				sql.append(_session.factory.getTempTableVarCol());
				break;
			default:
				assert (false);
				break;
			}
		} else if (underlyingExpr != null
				&& (underlyingExpr.getExpressionKind() == Expression.ATTRIBUTE
						|| underlyingExpr.getExpressionKind() == Expression.TABLE_FUNCTION_ATTRIBUTE
						|| underlyingExpr.getExpressionKind() == Expression.XMLQUERYTABLE_ATTRIBUTE)) {
			// These column names are quoted as identifiers
			appendIdentifier(sql, arg.getName());
		} else {
			sql.append(arg.getName());
		}
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * BindMarker)}
	 */
	public void visit(final SqlFragment sql, final BindMarker arg)
			throws XQueryException {
		// The view flag goes with each marker, so the fragment knows it sits inside a view
		// definition.
		sql.append(arg, _inCreateView);
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * BinOpBoolean)}
	 */
	public final void visit(final SqlFragment sql, final BinOpBoolean oper)
			throws XQueryException {
		boolean needParenthesis;
		// The check uses this node's own operator against its father.
		needParenthesis = booleanNeedParenthesis(oper, oper.getOperator());

		addOpenParenthesis(sql, needParenthesis);
		appendSql(sql, oper.getLeftOperand());
		appendNewLineIfPrettySql(sql);

		switch (oper.getOperator()) {
		case Constants.AND:
			sql.append("AND ");
			break;
		case Constants.OR:
			sql.append("OR ");
			break;
		default:
			assert false : "Undefined operator in visit BinOpBoolean";
			break;
		}
		appendSql(sql, oper.getRightOperand());

		addCloseParenthesis(sql, needParenthesis);
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UnOpExists)}
	 */
	public final void visit(final SqlFragment sql, final UnOpExists oper)
			throws XQueryException {
		sql.append(oper.getNot() ? "NOT EXISTS(" : "EXISTS(");
		appendSql(sql, oper.getOperand());
		sql.append(')');
	}

	/**
	 * Converts {@code Aggregate} to SQL and adds it to {@code sql}.
	 */
	public void visit(final SqlFragment sql, final FunAggregate aggregate)
			throws XQueryException {
		int operator = aggregate.getOperator();

		switch (operator) {
		case Constants.AVG:
			sql.append("AVG");
			break;
		case Constants.COUNT:
			sql.append("COUNT");
			break;
		case Constants.MAX:
			sql.append("MAX");
			break;
		case Constants.MIN:
			sql.append("MIN");
			break;
		case Constants.SUM:
			sql.append("SUM");
			break;
		case Constants.XMLAGG:
			sql.append("XMLAGG");
			break;
		default:
			assert (false);
			break;
		}

		sql.append('(');

		if (aggregate.getDistinct()) {
			sql.append("DISTINCT ");
		}

		Expression operand = aggregate.getOperand();
		// COUNT over a kind 18 literal is written as COUNT(*).
		if (operator == Constants.COUNT && operand.getExpressionKind() == Expression.LIT_GENERIC) {
			sql.append('*');
		} else if (operator == Constants.AVG && operand.getJdbcType().isInteger()) {
			typeConvert(sql, aggregate.getOperand(), new JdbcType(4), new JdbcType(3));
		} else {
			appendSql(sql, operand);
		}
		sql.append(')');

	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object, IfThenElse)}
	 */
	public final void visit(final SqlFragment sql, final IfThenElse arg)
			throws XQueryException {
		List exprList = new ArrayList();
		addIfThenElse(exprList, arg);
		appendSQLExpression(1, sql, exprList);
	}

	/**
	 * Create list of arguments for the {@code If-Then-Else} SQL expression.
	 * 
	 * @param exprList
	 *           IfThenElse replacement list
	 * @param arg
	 *           nested {@code IfThenElse} expression which will be added to
	 *           {@code exprList}
	 */
	protected void addIfThenElse(final List exprList, final IfThenElse arg) {
		assert (exprList != null);
		assert (arg != null);

		exprList.add(arg.getIf());
		exprList.add(arg.getThen());

		Expression elseExpr = arg.getElse();
		// Kind 15 else branches are flattened, so a chain becomes cond, then, cond, then, ...,
		// else.
		if (elseExpr.getExpressionKind() == Expression.IF_THEN_ELSE) {
			// Nested if/then/else is flattened into the same list
			addIfThenElse(exprList, (IfThenElse) elseExpr);
		} else {
			exprList.add(elseExpr);
		}
	}

	/**
	 * Convert {@code Boolean} literal and add converted literal to
	 * {@code sql}.
	 */
	final public void visit(final SqlFragment sql, final LitBoolean lit)
			throws XQueryException {
		// The text for true and false comes from profile options 1035 and 1036.
		int option = lit.getValue() ? SqlProfileConfig.OPTION_SQL_BOOLEAN_LITERAL_TRUE : SqlProfileConfig.OPTION_SQL_BOOLEAN_LITERAL_FALSE;
		sql.append(_session.sqlProfile.getStringOption(option));
	}

	/**
	 * Convert {@code Generic} literal and append converted literal to
	 * {@code sql}.
	 */
	public void visit(SqlFragment sql, LitGeneric lit) throws XQueryException {
		switch (lit.getLiteralType()) {
		case LitGeneric.STRING: {
			// Under option 1037, a string literal is wrapped in a cast to code 12 unless its
			// father is kind 101. The clone is typed first because the cast is not part of the
			// typed tree.
			if (_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_CAST_STRING_LITERAL_TO_VARCHAR) && lit.getFather() != null
					&& lit.getFather().getExpressionKind() != Expression.XF_CAST)
			{
				Expression expr;
				expr = new XfCast(lit.cloneExpression(),
						new JdbcType(12));
				_algebraTypeVisitor.typeTreeNewExpressionsOnly(expr);
				sql.append(expr);
			} else {
				// The prefix from option 1053 goes directly before the quoted value.
				if (_pragmas.getUseUnicodeLiterals() || lit.isUnicode()) {
					sql.append(_session.sqlProfile.getStringOption(SqlProfileConfig.OPTION_UNICODE_STRING_PREFIX));
				}

				appendStringLiteral(sql, lit.getValue());
			}
			break;

		}
		case LitGeneric.TIMESTAMP: {
			// Literal types 5, 6 and 7 use the JDBC escape syntax with the value as a quoted
			// string. The default case writes the value's text without quoting.
			sql.append("{ts ");
			appendStringLiteral(sql, lit.getValue());
			sql.append('}');
			break;
		}

		case LitGeneric.DATE: {
			sql.append("{d ");
			appendStringLiteral(sql, lit.getValue());
			sql.append('}');
			break;
		}

		case LitGeneric.TIME: {
			sql.append("{t ");
			appendStringLiteral(sql, lit.getValue());
			sql.append('}');
			break;
		}

		default: {
			sql.append(lit.getValue().toString());
			break;
		}

		}
	}

	/**
	 * Write in {@code sql} SQL statement for {@code Null} literal.
	 * 
	 */
	public final void visit(final SqlFragment sql, final LitNull arg)
			throws XQueryException {
		sql.append("NULL");
	}

	/**
	 * Appends XMLEXISTS for {@code func}, negated if {@code notFlag} is set.
	 * 
	 * @param sql
	 *           the {@code SqlFragment} to which we append
	 * @param notFlag
	 *           if result should be negated
	 * @param func
	 *           the {@code XMLQUERY} function to append
	 */
	protected void appendExistsXMLQuery(final SqlFragment sql,
			final boolean notFlag, final DfXMLQuery func)
			throws XQueryException {
		if (notFlag) {
			sql.append("NOT(");
		}
		appendXMLFunction(sql, func, "XMLEXISTS", "");
		if (notFlag) {
			sql.append(")");
		}
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UnOpIsNull)}
	 */
	public void visit(final SqlFragment sql, final UnOpIsNull arg)
			throws XQueryException {
		// take care of XML stuff first
		if (arg.getOperand().getExpressionKind() == Expression.DF_XMLQUERY) {
			appendExistsXMLQuery(sql, !(arg.getNot()), (DfXMLQuery) (arg
					.getOperand()));
			return;
		}

		appendSql(sql, arg.getOperand());

		sql.append(arg.getNot() ? " IS NOT NULL" : " IS NULL");
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UnOpMinus)}
	 */
	public final void visit(final SqlFragment sql, final UnOpMinus arg)
			throws XQueryException {
		sql.append('-');
		Expression oprnd = arg.getOperand();
		// A kind 18 literal is negated without parentheses. Anything else is wrapped, so -(a - b)
		// keeps its meaning.
		boolean addParenthis = (oprnd.getExpressionKind() != Expression.LIT_GENERIC);
		if (addParenthis) {
			sql.append('(');
		}
		appendSql(sql, arg.getOperand());
		if (addParenthis) {
			sql.append(')');
		}
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UnOpNot)}
	 */
	public final void visit(final SqlFragment sql, final UnOpNot arg)
			throws XQueryException {
		sql.append("NOT(");
		appendSql(sql, arg.getOperand());
		sql.append(')');
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * RenameItem)}
	 */
	public void visit(final SqlFragment sql, final RenameItem item)
			throws XQueryException {
		appendSql(sql, item.getOperand());
		sql.append(" AS ");
		sql.append(item.getName());
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * SortSpecification)}
	 */
	public void visit(final SqlFragment sql, final SortSpecification sort)
			throws XQueryException {
		// A sort that needs a null weight change must have been rewritten before it gets here.
		assert (!needNullWeightChange(sort));

		UnOpProject project = null;
		// The father must be a UnOpSort. The position lookup needs the operand to be kind 7 or 35,
		// otherwise no project is found.
		Expression operand = ((UnOpSort) sort.getFather()).getOperand();

		switch (operand.getExpressionKind()) {
		case Expression.BIN_OP_MERGE:
			project = ((BinOpMerge) operand).getFirstUnOpProject();
			break;
		case Expression.UN_OP_PROJECT:
			project = (UnOpProject) operand;
			break;
		default:
			break;
		}

		SqlFragment sqlOprnd = null;
		operand = sort.getOperand();

		if (operand.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION) {
			Expression underlyingExpr = ((AttributeExpression) operand)
					.getUnderlyingExpr();
			if (underlyingExpr != null
					&& underlyingExpr.getExpressionKind() == Expression.RENAME_ITEM) {
				// Sort by position of the item in the select list
				List projectList = project.getParameterList();
				// When the sort key is an item of the select list, its 1-based position is
				// written, e.g. the third item gives "3". An item not in the list falls back to
				// the expression.
				int pos = projectList.indexOf(underlyingExpr);

				if (pos != -1) {
					sqlOprnd = newSql(String.valueOf(pos + 1));
				}
			}
		}

		if (sqlOprnd == null) {
			sqlOprnd = newSql(operand);
		}
		sql.append(sqlOprnd);

		switch (sort.getSortDirection()) {
		case Constants.ASCENDING_ORDER:
			sql.append(" ASC");
			break;
		case Constants.DESCENDING_ORDER:
			sql.append(" DESC");
			break;
		default:
			break;
		}
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * XfCast)}
	 */
	public final void visit(final SqlFragment sql, final XfCast cast)
			throws XQueryException {
		assert (cast.getExpression().getJdbcType() != null) : "Unexpected cast "
				+ cast;
		Expression castExpr = cast.getExpression();

		JdbcType type0 = castExpr.getJdbcType();
		JdbcType type1 = cast.getTargetType();
		
		if (cast.castToBooleanExpression()) {
			convertToBoolean(sql, type0, type1, true, castExpr);
		} else {
			typeConvert(sql, castExpr, type0, type1);
		}
	}

	protected void typeConvert(final SqlFragment sql, final Expression expression, JdbcType originalType, JdbcType targetType)
			throws XQueryException {
		int targetTypeCode = targetType.getCode();
		// Order matters. A boolean expression is handled before its type is checked, and a NULL or
		// XML source is handled before the target checks. An XML value cast to a string therefore
		// goes through convertXMLType, not convertToString.
		if (Expression.IsBooleanExpression(expression)) {
			// in case we want to cast boolean expression
			convertBooleanOperation(sql, targetType, expression);
		} else if (originalType.isNull()) {
			// in case original type's code was NULL
			convertNull(sql, targetType);
		} else if (originalType.getCode() == 4000) {
			// in case original type's code was XML
			convertXMLType(sql, originalType, targetType, expression);
		} else if (targetType.isNumeric()) {
			// in case target type is NUMERIC
			convertToNumber(sql, originalType, targetType, expression);
		} else if (targetType.isString()) {
			// in case target type is STRING
			convertToString(sql, originalType, targetType, expression);
		} else if (targetType.isBoolean()) {
			// in case target type is BOOLEAN
			convertToBoolean(sql, originalType, targetType, false, expression);
		} else if (91 == targetTypeCode) {
			// in case target type is DATE
			convertToDate(sql, originalType, targetType, expression);
		} else if (92 == targetTypeCode) {
			// in case target type is TIME
			convertToTime(sql, originalType, targetType, expression);
		} else if (93 == targetTypeCode) {
			// in case target type is TIMESTAMP
			convertToDateTime(sql, originalType, targetType, expression);
		} else if (targetType.isBinary()) {
			// in case target type is BINARY
			convertToBinary(sql, originalType, targetType, expression);
		} else {
			throwExceptionUnsupportedCast(originalType, targetType);
		}
	}

	/**
	 * Method which convert boolean operations like Compare, IsNull,
	 * BooleanOperation.. to supported expressions  
	 * @param sql
	 * @param targetType
	 * @param expression
	 * @throws XQueryException
	 */
	final protected void convertBooleanOperation(final SqlFragment sql,
			JdbcType targetType, final Expression expression)
			throws XQueryException {
		List ifThenElseArgs = new ArrayList(5);
		// The condition is cloned because the new IfThenElse list is typed and rendered separately
		// from the tree the expression lives in.
		ifThenElseArgs.add(expression.cloneExpression());
		int targetTypeCode = targetType.getCode();
		
		// CHAR target is treated as VARCHAR if the profile option is set
		if (targetTypeCode == 1 && _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION)) {
			targetTypeCode = 12;
		}

		ifThenElseArgs.add(getBooleanValue(targetTypeCode, true));

		// A nullable boolean produces IF e THEN true ELSIF NOT e THEN false ELSE NULL. The third
		// state stays NULL instead of becoming false. For example, a non-nullable e yields just
		// [e, true, false].
		if (isNullableExpr(expression)) {
			ifThenElseArgs.add(GenerateAlgebraVisitor
					.createUnOpNot(expression.cloneExpression()));
			ifThenElseArgs.add(getBooleanValue(targetTypeCode, false));
			ifThenElseArgs.add(new LitNull());
		} else {
			ifThenElseArgs.add(getBooleanValue(targetTypeCode, false));
		}

		// Type the new expressions
		_algebraTypeVisitor.typeTreeNewExpressionsOnly(ifThenElseArgs);

		appendSQLExpression(1, sql, ifThenElseArgs);
	}

	final protected void addToProlog(SqlFragment sql) throws XQueryException {
		assert (sql != null);
		if (_prolog == null) {
			_prolog = sql;
		} else {
			_prolog.append(sql);
		}
	}

	final protected boolean prologContainsExtVar(final String varName) throws XQueryException {
		if (_prolog == null) {
			return false;
		}

		return _prolog.containsBindMarker(varName);
	}

	final protected void appendSQLExpression(final int sqlExpression,
			final SqlFragment sql, final List exprList)
			throws XQueryException {
		_session.sqlProfile.appendSQLExpression(sqlExpression, sql, exprList);
	}

	final protected Expression getBooleanValue(final int targetType,
			final boolean value) throws XQueryException {
		Expression retVal = null;

		// Maps the target type code to a literal of that type. Unknown codes raise EX5202, with
		// the code decoded for the message.
		switch (targetType) {
		case -7:
		case 16:
			retVal = new LitBoolean(value);
			break;
		case -6:
		case -5:
		case 4:
		case 5:
			retVal = new LitGeneric(value ? 1 : 0);
			break;
		case 12:
		case 3002:
			if (!_pragmas.ignoreTrailingSpaces()) {
				retVal = new XfCast(new LitGeneric(value ? "true" : "false"),
						new JdbcType(12));
				break;
			}
			// falls through to the plain string literal
		case 1:
		case 3001:
			retVal = new LitGeneric(value ? "true" : "false");
			break;
		case 3:
			// The second constructor argument is a literal type: 2 for the decimal form and 3 for
			// the E form.
			retVal = new LitGeneric(value ? "1.0" : "0.0", LitGeneric.DECIMAL);
			break;
		case 6:
		case 7:
		case 8:
			retVal = new LitGeneric(value ? "1E0" : "0E0", LitGeneric.DOUBLE);
			break;
		default:
			throw new XQueryException("EX5202", ExtractorMessage.Messages,
					JdbcType.decodeTypeCode(targetType));
		}

		// Type the expression
		_algebraTypeVisitor.typeTreeNewExpressionsOnly(retVal);

		return retVal;
	}

	/**
	 * Generate SQL fragment 'CASE expr when 1 then ... when 0 ...
	 * else ...
	 * 
	 * @param sql
	 *           the {@code SqlFragment} to which to append.
	 * @param expression
	 *           the boolean expression to convert
	 * @param expr
	 *           is already converted expression
	 * @param targetType
	 *           is the type in which we want to convert {@code expr}
	 * @throws XQueryException
	 */
	protected void convertBooleanToString(final SqlFragment sql,
			final Expression expression, final SqlFragment expr,
			final JdbcType targetType) throws XQueryException {
		sql.append("(CASE ");
		sql.append(expr);
		sql.append(" WHEN 1 THEN ");
		sql.append(getBooleanValue(targetType.getCode(), true));
		// Nullable input gets an explicit WHEN 0 branch so that any other value, including NULL,
		// ends in NULL, not in the false value.
		if (isNullableExpr(expression)) {
			sql.append(" WHEN 0 THEN ");
			sql.append(getBooleanValue(targetType.getCode(), false));
			sql.append(" ELSE NULL");
		} else {
			sql.append(" ELSE ");
			sql.append(getBooleanValue(targetType.getCode(), false));
		}
	
		sql.append(" END)");
	}
	
	
	protected void convertToBoolean(final SqlFragment sql,
			JdbcType originalType, final JdbcType targetType,
			final boolean castToBooleanExpression, final Expression expression) throws XQueryException {
		Expression boolExpr = null;

		// Strings become (x = 'true' OR x = '1'). Numeric values and code -7 become x <> 0. Any
		// other source type raises EX5201.
		if (!(originalType.isNumeric() || (originalType.getCode() == -7))) {
			if (originalType.isString()) {
				boolExpr = new BinOpCompare(Constants.EQ_COMPOP, expression
						.cloneExpression(), new LitGeneric("true"));
				boolExpr = new BinOpBoolean(Constants.OR, boolExpr,
						new BinOpCompare(Constants.EQ_COMPOP, expression
								.cloneExpression(), new LitGeneric("1")));
			} else {
				throw new XQueryException("EX5201", ExtractorMessage.Messages,
						new Object[] { originalType, targetType });
			}
		} else {
			boolExpr = new BinOpCompare(Constants.NEQ_COMPOP, expression
					.cloneExpression(), new LitGeneric(0));
		}

		_algebraTypeVisitor.typeTreeNewExpressionsOnly(boolExpr);

		// A cast to a boolean expression writes the predicate itself. Any other target wraps it
		// into a value of the target type through convertBooleanOperation.
		if (castToBooleanExpression) {
		  sql.append(boolExpr);
		  return;
		}

		convertBooleanOperation(sql, targetType, boolExpr);
	}

	/**
	 * Used internally for Xml Datatype conversions.
	 *
	 * @param jdbcType
	 * @param forceNVarchar
	 * @return
	 * @throws XQueryException
	 */
	protected String getDataType(final int jdbcType, final boolean forceNVarchar) throws XQueryException
	{
		assert(false) : "not implemented for db " + _session.getDatabaseName();
		return "unknown";
	}


	/**
	 * Converts expression from xml to target type.
	 * @param sql
	 * @param originalType
	 * @param targetType
	 * @param expression
	 * @throws XQueryException
	 */
	protected void convertXMLType(final SqlFragment sql,
			final JdbcType originalType, final JdbcType targetType, Expression expression)
			throws XQueryException {
		assert (originalType.getCode() == 4000);
		if (targetType.getCode() == 4000)
		{
			// An XML source cast to XML is reparsed. Any other target uses XMLCAST with the name
			// from getDataType.
			sql.append("XMLPARSE(CONTENT ");
			sql.append(expression);
			sql.append(")");
		}
		else
		{
			sql.append("XMLCAST(");
			sql.append(expression);
			sql.append(" AS ");
			String datatype=getDataType(targetType.getCode(), false);
			sql.append(datatype);
			sql.append(")");
		}
	}

	/**
	 * Converts null value to target type.
	 * @param sql
	 * @param targetType
	 * @throws XQueryException
	 */
	protected void convertNull(final SqlFragment sql,
			final JdbcType targetType)  throws XQueryException {
		assert (targetType != null);
		// No substantial casting is needed for NULL type
		sql.append("NULL");
	}

	/**
	 * Converts expression to string.
	 * @param sql
	 * @param originalType
	 * @param targetType
	 * @param expression
	 * @throws XQueryException
	 */
	abstract protected void convertToString(final SqlFragment sql, final JdbcType originalType,
			final JdbcType targetType, Expression expression) throws XQueryException ;

	/**
	 * Converts expression to numeric.
	 * @param sql
	 * @param originalType
	 * @param targetType
	 * @param expression
	 * @throws XQueryException
	 */
	abstract protected void convertToNumber(final SqlFragment sql, final JdbcType originalType,
			final JdbcType targetType, Expression expression) throws XQueryException ;

	/**
	 * Converts expression to time.
	 * @param sql
	 * @param originalType
	 * @param targetType
	 * @param expression
	 * @throws XQueryException
	 */
	abstract protected void convertToTime(final SqlFragment sql, final JdbcType originalType,
			final JdbcType targetType, final Expression expression) throws XQueryException ;

	/**
	 * Converts expression to date.
	 * @param sql
	 * @param originalType
	 * @param targetType
	 * @param expression
	 * @throws XQueryException
	 */
	abstract protected void convertToDate(final SqlFragment sql, final JdbcType originalType,
			final JdbcType targetType, final Expression expression) throws XQueryException ;

	/**
	 * Converts expression to datetime.
	 * @param sql
	 * @param originalType
	 * @param targetType
	 * @param expression
	 * @throws XQueryException
	 */
	abstract protected void convertToDateTime(final SqlFragment sql,
			final JdbcType originalType, final JdbcType targetType, final Expression expression) throws XQueryException ;

	/**
	 * Converts expression to binary.
	 * @param sql
	 * @param originalType
	 * @param targetType
	 * @param expression
	 * @throws XQueryException
	 */
	protected void convertToBinary(final SqlFragment sql,
			final JdbcType originalType, final JdbcType targetType, Expression expression)
			throws XQueryException {
		assert (originalType.isString() || originalType.isBinary());
		// Only a string literal can be cast to binary, as 0x followed by its hex text. Any other
		// operand raises EX5201.
		if (expression.getExpressionKind() == Expression.LIT_GENERIC) {
			LitGeneric literal = (LitGeneric) expression;
			if (literal.getLiteralType() == LitGeneric.STRING) {
				sql.append("0x");
				appendHexLiteral(sql, literal);
				return;
			}
		}
		throwExceptionUnsupportedCast(originalType, targetType);
	}

	/**
	 * Throws an exception that conversion of expression to target type is not
	 * supported on the target platform.
	 * 
	 * @param originalType
	 * @param targetType
	 * @throws XQueryException
	 */
	final protected void throwExceptionUnsupportedCast(JdbcType originalType,
			JdbcType targetType) throws XQueryException {
		throw new XQueryException("EX5201", ExtractorMessage.Messages,
				new Object[] { originalType, targetType });
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * BinOpCompare)}
	 */
	public void visit(final SqlFragment sql, final BinOpCompare oper)
			throws XQueryException {
		final Expression leftOperand = oper.getLeftOperand();
		final Expression rightOperand = oper.getRightOperand();

		final JdbcType leftType = leftOperand.getJdbcType();
		final JdbcType rightType = rightOperand.getJdbcType();

		final int compOp = oper.getOperator();

		// String and binary pairs get length-aware comparison unless the compare was marked
		// simple.
		if (	 (!oper.isSimpleStringCompare() && leftType.isString() && rightType.isString()) 
		      || (leftType.isBinary() && rightType.isBinary())) 
		{
			constructCompareString(sql, compOp, leftOperand, rightOperand);
		}
		else if (leftType.isBoolean() && rightType.isBoolean()) {
			constructCompareBoolean(sql, compOp, leftOperand, rightOperand);
		} else {
			constructCompareOther(sql, compOp, leftOperand, rightOperand);
		}
	}

	protected final void constructCompareString(final SqlFragment sql, final int operator, final Expression leftOperand, final Expression rightOperand) throws XQueryException {
		// A plain comparison may ignore trailing spaces, so the lengths
		// are compared as well when needed
		if (!strCmpNeedLengthTest(leftOperand, rightOperand))
		{
			constructCompareOther(sql, operator, leftOperand, rightOperand);
			return;
		}

		// Each operand is rendered once and the fragment is appended two or three times. The same
		// column or bind marker text therefore appears repeatedly in the statement.
		final SqlFragment left = newSql(leftOperand);
		final SqlFragment right = newSql(rightOperand);

		switch (operator) {
		case Constants.EQ_COMPOP: {
			// Expr1 = Expr2 AND LENGTH(Expr1) = LENGTH(Expr2)
			boolean needsParenthesis = booleanNeedParenthesis(leftOperand.getFather(), Constants.AND);

			if (needsParenthesis) {
				sql.append('(');
			}
			sql.append(left);
			sql.append(" = ");
			sql.append(right);
			sql.append(" AND ");
			strCmpAddLengthTest(sql, left, leftOperand);
			sql.append(" = ");
			strCmpAddLengthTest(sql, right, rightOperand);

			if (needsParenthesis) {
				sql.append(')');
			}
		}
			break;
		case Constants.NEQ_COMPOP: {
			// Expr1 <> Expr2 OR LENGTH(Expr1) <> LENGTH(Expr2)
			boolean needsParenthesis = booleanNeedParenthesis(leftOperand.getFather(), Constants.OR);

			if (needsParenthesis) {
				sql.append('(');
			}
			sql.append(left);
			sql.append(" <> ");
			sql.append(right);
			sql.append(" OR ");
			strCmpAddLengthTest(sql, left, leftOperand);
			sql.append(" <> ");
			strCmpAddLengthTest(sql, right, rightOperand);

			if (needsParenthesis) {
				sql.append(')');
			}
		}
			break;
		default: {
			String operandOperator = null;
			String lengthOperator = null;

			// Operand operator and length operator for each code: 1 gives > and >, 2 gives > and
			// >=, 3 gives < and <=, 4 gives < and <. For example, 2 yields "a > b OR (a = b AND
			// LENGTH(a) >= LENGTH(b))".
			switch (operator) {
			case Constants.GT_COMPOP:
				operandOperator = " > ";
				lengthOperator = " > ";
				break;
			case Constants.GEQ_COMPOP:
				operandOperator = " > ";
				lengthOperator = " >= ";
				break;
			case Constants.LEQ_COMPOP:
				operandOperator = " < ";
				lengthOperator = " <= ";
				break;
			case Constants.LT_COMPOP:
				operandOperator = " < ";
				lengthOperator = " < ";
				break;
			default:
				assert false : "Undefined operator";
				break;
			}
			
			// generate SQL string like:
			//   ( Expr1 [<|>] Expr2 OR (Expr1 = Expr2 AND LEN(Expr1) [<|<=|>|>=] LEN(Expr2)) )
			boolean needsParenthesis = booleanNeedParenthesis(leftOperand.getFather(), Constants.OR);

			if (needsParenthesis) {
				sql.append('(');
			}

			sql.append(left);
			sql.append(operandOperator);
			sql.append(right);
			sql.append(" OR (");
			sql.append(left);
			sql.append(" = ");
			sql.append(right);
			sql.append(" AND ");
			strCmpAddLengthTest(sql, left, leftOperand);
			sql.append(lengthOperator);
			strCmpAddLengthTest(sql, right, rightOperand);
			sql.append(')');
			if (needsParenthesis) {
				sql.append(')');
			}
			break;
		}
		}
	}

	/**
	 * Adding string length test.
	 *
	 * @param sql target string
	 * @param expression Sql expression whose length is added
	 * @param expr Same expression as {@code expression} from algebra stage
	 */
	protected void strCmpAddLengthTest(final SqlFragment sql,
			final SqlFragment expression, final Expression expr)
			throws XQueryException {
		assert (expr != null);

		appendStringLength(sql, expression);
	}

	/**
	 * check if length test is needed 
	 * For example
	 * <pre>.col = "test"</pre>
	 * need to be translated to the following sql compare statement
	 * <pre>(.col ='test') AND (LENGTH(.col)=LENGTH(&apos;test&apos;))</pre>   
	 *
	 * @param leftOperand  
	 * @param rightOperand 
	 * @return true if length test is needed, otherwise false
	 * @throws XQueryException
	 */
	protected final boolean strCmpNeedLengthTest(final Expression leftOperand, final Expression rightOperand) throws XQueryException
	{
		// The length test is dropped when trailing spaces are ignored, when both operands are kind
		// 136, or when both are fixed length or kind 18 literals with the same nonzero precision.
		// For example, two precision 10 fixed-length operands need no test, while fixed 10 against
		// 12 does.
		boolean needLengthTest = true;
		
		if (_pragmas.ignoreTrailingSpaces())
		{
			needLengthTest = false;
		}
		else if (leftOperand.getExpressionKind() == Expression.DF_RTRIM
				&& rightOperand.getExpressionKind() == Expression.DF_RTRIM) 
		{
			needLengthTest = false;
		}
		else
		{
			int leftPrecision = 0;
			JdbcType leftJdbcType = leftOperand.getJdbcType();
			if (leftJdbcType.isFixedCharacterLength() ||
			    leftOperand.getExpressionKind() == Expression.LIT_GENERIC )
			{
				leftPrecision = leftJdbcType.getPrecision();
				
				if (leftPrecision != 0)
				{
					// both sides have the same fixed length
					JdbcType rightJdbcType = rightOperand.getJdbcType();
					if (rightJdbcType.isFixedCharacterLength() ||
				        rightOperand.getExpressionKind() == Expression.LIT_GENERIC)
					{
						if (rightJdbcType.getPrecision() == leftPrecision)
						{
							needLengthTest = false;
						}
					}
				}
			}			
		}
		
		return needLengthTest;
	}
	
	/**
	 * @param sql
	 * @param operator
	 * @param leftExpr
	 * @param rightExpr
	 * @throws XQueryException
	 */
	protected void constructCompareBoolean(final SqlFragment sql,
			final int operator, final Expression leftExpr,
			final Expression rightExpr) throws XQueryException {
		assert (leftExpr != null && rightExpr != null);

		if (_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_CAST_BOOLEAN_TO_INTEGER_IN_COMPARISON))
		{
			Expression left;
			Expression right;

			// Under option 1050, boolean operands are compared as code 4 values. Literals become 1
			// or 0 directly, and anything else is cast.
			if (leftExpr.getExpressionKind() == Expression.LIT_BOOLEAN) {
				left = getBooleanValue(4, ((LitBoolean) leftExpr).getValue());
			} else {
				left = new XfCast(leftExpr, new JdbcType(4));
				_algebraTypeVisitor.typeTreeNewExpressionsOnly(left);
			}

			if (rightExpr.getExpressionKind() == Expression.LIT_BOOLEAN) {
				right = getBooleanValue(4, ((LitBoolean) rightExpr)
				.getValue());
			} else {
				right = new XfCast(rightExpr, new JdbcType(4));
				_algebraTypeVisitor.typeTreeNewExpressionsOnly(right);
			}
			constructCompareOther(sql, operator, left, right);
		} else {
			constructCompareOther(sql, operator, leftExpr, rightExpr);
		}

	}

	final protected void constructCompareOther(final SqlFragment sql, final int operator, final Expression left, final Expression right)
			throws XQueryException {
		if (overridenComparison(sql, operator, left, right)) {
			return;
		}

		sql.append(left);
		switch (operator) {
		case Constants.EQ_COMPOP:
			sql.append(" = ");
			break;
		case Constants.GT_COMPOP:
			sql.append(" > ");
			break;
		case Constants.GEQ_COMPOP:
			sql.append(" >= ");
			break;
		case Constants.LEQ_COMPOP:
			sql.append(" <= ");
			break;
		case Constants.LT_COMPOP:
			sql.append(" < ");
			break;
		case Constants.NEQ_COMPOP:
			sql.append(" <> ");
			break;
		default:
			assert false : "Undefined operator";
			break;
		}
		sql.append(right);
	}

	/**
	 * Add arithmetic expression for BinOpArithmetic.
	 */
	public void visit(final SqlFragment sql, final BinOpArithmetic oper)
			throws XQueryException {
		final Expression leftOperand = oper.getLeftOperand();
		final SqlFragment left = newSqlContainArithmetic(oper
				.getLeftOperand());
		final Expression rightOperand = oper.getRightOperand();
		final SqlFragment right = newSqlContainArithmetic(oper
				.getRightOperand());

		final int operator = oper.getOperator();

		constructArithmetic(sql, operator, left, leftOperand, right,
				rightOperand);
	}

	/**
	 * Create {@code SqlFragment} for {@code expression} if it contains
	 * arithmetic expressions. If it does add parentheses around it.
	 * 
	 * @param expression
	 *           which need to be translated to the {@code SqlFragment}
	 * @return SqlFragment for {@code expression}
	 * @throws XQueryException
	 */
	final protected SqlFragment newSqlContainArithmetic(
			final Expression expression) throws XQueryException {

		SqlFragment sql = newSql();
		boolean needParenthesis = false;

		// Only kind 9 operands are parenthesized, so a - (b - c) keeps its grouping.
		if (expression.getExpressionKind() == Expression.BIN_OP_ARITHMETIC) {
			needParenthesis = true;
			sql.append('(');
		}
		appendSql(sql, expression);
		if (needParenthesis) {
			sql.append(')');
		}

		return sql;
	}

	/**
	 * This method gives the generic code a chance to override the
	 * implementation of the supported operators
	 * 
	 * @param sql
	 *           target of sql text
	 * @param operator
	 *           operation in question
	 * @param leftOperand
	 *           left operand in algebra
	 * @param rightOperand
	 *           right operand in algebra
	 * @return true if was overridden otherwise false
	 */
	final protected boolean overridenComparison(final SqlFragment sql,
			int operator, Expression leftOperand, final Expression rightOperand)
			throws XQueryException {
		int operatorFc = -1;

		switch (operator) {
		case Constants.EQ_COMPOP:
			operatorFc = 2;
			break;
		case Constants.GT_COMPOP:
			operatorFc = 6;
			break;
		case Constants.GEQ_COMPOP:
			operatorFc = 7;
			break;
		case Constants.LEQ_COMPOP:
			operatorFc = 5;
			break;
		case Constants.LT_COMPOP:
			operatorFc = 4;
			break;
		case Constants.NEQ_COMPOP:
			operatorFc = 3;
			break;
		default:
			// Should never come here
			assert false : "Undefined operator";
			break;
		}

		// Maps the compare operator to the profile's SQL expression code. When the profile
		// overrides that code, it writes the whole comparison.
		if (_session.sqlProfile.isOverriddenSQLExpression(operatorFc, 2)) {
			_session.sqlProfile.appendSQLExpression(operatorFc, sql,
					AlgebraTools.CreateList(leftOperand, rightOperand));
			return true;
		}

		return false;
	}

	/**
	 * This method gives the generic code a chance to override the
	 * implementation of the supported operators
	 * 
	 * @param sql
	 *           target of sql text
	 * @param operator
	 *           operation in question
	 * @param leftOperand
	 *           left operand in algebra
	 * @param rightOperand
	 *           right operand in algebra
	 * @return true if was overridden otherwise false
	 */
	final protected boolean overridenArithmetic(final SqlFragment sql,
			int operator, Expression leftOperand, final Expression rightOperand)
			throws XQueryException {
		int operatorFc = -1;

		switch (operator) {
		case Constants.PLUS_ARITHMETICS:
			operatorFc = 3;
			break;
		case Constants.MINUS_ARITHMETICS:
			operatorFc = 2;
			break;
		case Constants.MULTIPLY_ARITHMETICS:
			operatorFc = 4;
			break;
		case Constants.DIVIDE_ARITHMETICS:
			operatorFc = 5;
			break;
		case Constants.MODULO_ARITHMETICS:
			operatorFc = 7;
			break;
		case Constants.INTEGER_DIVIDE_ARITHMETICS:
			operatorFc = 6;
			break;
		default:
			// Should never come here
			assert false : "Undefined operator";
			break;
		}

		if (_session.sqlProfile.isOverriddenXQueryOperator(operatorFc)) {
			_session.sqlProfile.appendXQueryOperator(operatorFc, sql,
					AlgebraTools.CreateList(leftOperand, rightOperand));

			return true;
		}

		return false;

	}

	/**
	 * Write in {@code sql} expression left {@code operator} right.
	 * 
	 * @param sql
	 *           where result SQL fragment is saved
	 * @param operator
	 *           operator between left and right operand
	 * @param left
	 *           translate left operand into generic SqlFragment
	 * @param leftOperand
	 *           left operand in algebra
	 * @param right
	 *           translate right operand into generic SqlFragment
	 * @param rightOperand
	 *           right operand in algebra
	 * 
	 * @throws XQueryException
	 */
	protected void constructArithmetic(final SqlFragment sql, final int operator, final SqlFragment left, 
			final Expression leftOperand, final SqlFragment right, final Expression rightOperand) throws XQueryException {

		if (overridenArithmetic(sql, operator, leftOperand, rightOperand)) {
			return;
		}

		if (operator == Constants.MODULO_ARITHMETICS) {
			/**
			 * Create truncated modulo using:
			 * 
			 * a - sign(a) * FLOOR( abs(a / b) ) * abs(b)
			 * 
			 */
			if (leftOperand.getJdbcType().isInteger()
					&& rightOperand.getJdbcType().isInteger()) {
				appendJdbcEscape(sql, 24, AlgebraTools.CreateList(leftOperand, rightOperand));
			} else if (_session.sqlProfile.isSupportedJdbcFunction(25, 2)) {
				sql.append('(');
				sql.append(left);
				sql.append(" - (");
				constructArithmetic(sql, Constants.INTEGER_DIVIDE_ARITHMETICS, left,
						leftOperand, right, rightOperand);
				sql.append(") * ");
				sql.append(right);
				sql.append(')');
			} else {
				// Fallback for non-integer modulo when escape 25 is missing. The result keeps the
				// sign of the dividend: -7 mod 2 gives SIGN(-7) * (7 - FLOOR(3.5) * 2) = -1 * 1 =
				// -1, and 7 mod -2 gives 1 * (7 - 3 * 2) = 1. Each operand's text is written three
				// times.
				sql.append("{fn SIGN(");
				sql.append(left);
				sql.append(")} * ( {fn ABS(");
				sql.append(left);
				sql.append(")} - {fn FLOOR({fn ABS(");
				sql.append(left);
				sql.append("/");
				sql.append(right);
				sql.append(")})} * {fn ABS(");
				sql.append(right);
				sql.append(")} )");
			}
		} else if (operator == Constants.INTEGER_DIVIDE_ARITHMETICS) {
			// integer division
			if (leftOperand.getJdbcType().isInteger()
					&& rightOperand.getJdbcType().isInteger()) {
				// Both operands are integer, so a plain / is written with no extra sign or floor
				// handling.
				sql.append(left);
				sql.append(" / ");
				sql.append(right);
			} else if (_session.sqlProfile.isSupportedJdbcFunction(25, 2)) {
				// Escape 25 receives new algebra nodes built from the original operands (left /
				// right, and 0), not the already rendered left and right fragments.
				appendJdbcEscape(sql, 25,
						AlgebraTools.CreateList(new BinOpArithmetic(Constants.DIVIDE_ARITHMETICS,
								leftOperand, rightOperand),
								new LitGeneric(0)));
			} else {
				// Truncates toward zero: -7 div 2 gives SIGN(-3.5) * FLOOR(3.5) = -1 * 3 = -3.
				// FLOOR alone would give -4.
				sql.append("{fn SIGN( ");
				sql.append(left);
				sql.append(" / ");
				sql.append(right);
				sql.append(" )} * {fn FLOOR({fn ABS( ");
				sql.append(left);
				sql.append(" / ");
				sql.append(right);
				sql.append(" )})}");
			}
		} else {
			sql.append(left);

			switch (operator) {
			case Constants.PLUS_ARITHMETICS:
				sql.append(" + ");
				break;
			case Constants.MINUS_ARITHMETICS:
				sql.append(" - ");
				break;
			case Constants.MULTIPLY_ARITHMETICS:
				sql.append(" * ");
				break;
			case Constants.DIVIDE_ARITHMETICS:
				sql.append(" / ");
				break;
			default:
				assert false : "Undefined operator";
				break;
			}

			sql.append(right);
		}
	}

	public final void visit(final SqlFragment sql,
			final ExpressionList expr) throws XQueryException {
		sql.append('(');

		addSeparatedList(sql, "", expr.getExprList(), ", ", false);

		sql.append(')');
	}

	/**
	 * Convert {@code Abs} into SQL and append it to {@code sql}.
	 */
	public final void visit(final SqlFragment sql, final XfAbs func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}
		appendJdbcEscape(sql, 21, func.getArguments());
	}

	/**
	 * Convert {@code Ceiling} into SQL and append it to {@code sql}.
	 */
	public final void visit(final SqlFragment sql,
			final XfCeiling func) throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}
		appendJdbcEscape(sql, 22, func
				.getArguments());
	}

	/**
	 * Convert {@code Floor} into SQL and append it to {@code sql}.
	 */
	public final void visit(final SqlFragment sql, final XfFloor func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}
		appendJdbcEscape(sql, 23, func.getArguments());
	}

	/**
	 * Convert {@code Round} into SQL and append it to {@code sql}. Round is
	 * defined as FLOOR({param} + 0.5).
	 */
	public final void visit(final SqlFragment sql, final XfRound func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}
		Expression expr;
		// Halves round upward: 2.5 gives FLOOR(3.0) = 3, and -2.5 gives FLOOR(-2.0) = -2.
		expr = JdbcEscape
				.FLOOR(new BinOpArithmetic(Constants.PLUS_ARITHMETICS,
						func.getArgument(0).cloneExpression(), new LitGeneric(
								"0.5", LitGeneric.DECIMAL)));

		// Type the expression
		_algebraTypeVisitor.typeTreeNewExpressionsOnly(expr);
		sql.append(expr);
	}

	final protected void appendLiteralEscapeLikeWildCards(String value, StringBuffer newValue)
	throws XQueryException {
		assert (value != null);
		assert (newValue != null);

		String likeWildCardEscapeString = _session.sqlProfile.getStringOption(SqlProfileConfig.OPTION_SQL_LIKE_WILDCARD_ESCAPE_CHARACTER);

		// escape like wildcards with the configured escape string
		if (likeWildCardEscapeString == null ||
				likeWildCardEscapeString.length() == 0 ||
				value.length() == 0) {
			newValue.append(value);
		} else {
			char litValue[] = value.toCharArray();

			char likeWildCardEscapeChar =
				likeWildCardEscapeString.length() == 1 ?
						likeWildCardEscapeString.charAt(0) : '_';

			for (int i = 0; i < litValue.length; i++) {
				// escape wildCards and 'escapeChar'
				if (litValue[i] == '_' || litValue[i] == '%' || litValue[i] == likeWildCardEscapeChar) {
					newValue.append(likeWildCardEscapeString);
				}
				newValue.append(litValue[i]);
			}
		}
	}

	final protected void appendLike(SqlFragment sql, Expression arg0, Expression arg1)
	throws XQueryException
	{
		_session.sqlProfile.appendSQLExpression(10, sql, AlgebraTools.CreateList(arg0, arg1));
	}

	/**
	 * Convert function {@code fn:concat} into SQL and add it to {@code sql}.
	 */
	public void visit(final SqlFragment sql, final XfConcat func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		List items = func.getArguments();

		// At least two arguments are needed. With one, the recursion ends at once and writes no
		// CONCAT.
		assert (1 < items.size()) : "List to concat is smaller then 2";

		buildConcat(sql, items, 0);
	}

	/**
	 * Build concat by using template Concat(arg1, arg2).
	 * 
	 * @param sql
	 *           SqlFragment in which concat is created
	 * @param args
	 *           list of arguments which appended
	 * @param pos
	 *           position of argument which is appended to sql
	 * @throws XQueryException
	 */
	protected void buildConcat(final SqlFragment sql, final List args, int pos)
			throws XQueryException {
		// Right-nested: (a, b, c) becomes {fn CONCAT(a,{fn CONCAT(b,c)})}. Each argument is
		// wrapped on its own, so a nullable one turns into ''.
		if (pos == args.size() - 1) {
			final Expression item = (Expression) args.get(pos);
			appendEmptySequenceThenEmptyString(sql, item, item);
		} else {
			final Expression item = (Expression) args.get(pos);
			sql.append("{fn CONCAT(");
			appendEmptySequenceThenEmptyString(sql, item, item);
			sql.append(',');
			pos++;
			buildConcat(sql, args, pos);
			sql.append(")}");
		}
	}

	/**
	 * Convert {@code XfEndsWith} into SQL and append it to {@code sql}
	 */
	public void visit(final SqlFragment sql, final XfEndsWith func) throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		Expression arg0 = func.getArgument(0);
		Expression arg1 = func.getArgument(1);
		SqlFragment test = null;

		// we can take a quick shot, this leads to easier SQL
		if(arg1.getExpressionKind() == Expression.LIT_GENERIC && sqlLikeSupported()) {
			String value = ((LitGeneric) arg1).getValue();
			StringBuffer newValue = new StringBuffer(value.length());
			//additionally, we need to escape like wildcards
			newValue.append('%');
			appendLiteralEscapeLikeWildCards(value, newValue);

			test = newSql();
			appendLike(test, arg0, new LitGeneric(newValue.toString()));
		} else {
			BinOpCompare testExpr = new BinOpCompare(Constants.EQ_COMPOP,
					JdbcEscape.RIGHT(arg0.cloneExpression(), JdbcEscape.LENGTH(arg1.cloneExpression())),
					arg1.cloneExpression());

			_algebraTypeVisitor.typeTreeNewExpressionsOnly(testExpr);
			testExpr.setSimpleStringCompare(true);
			test = newSql(testExpr);
		}

		appendEmptyTests(sql, test, arg0, arg1);
	}

	/**
	 * Checks if SQL generation for a certain XQuery function is overridden. If
	 * so, uses a specialized implementation instead.
	 * 
	 * @param sql
	 *           the {@code SqlFragment} to which to append.
	 * @param func
	 *           the {@code XFunction} expression.
	 * @param xqueryFunction
	 *           the ID of the function implementing the XQuery function
	 * @return true if overriding was set and the function used which would do
	 *         the SQL generation; otherwise <code>false</code>.
	 */
	public final boolean checkFunctionOverridden(final SqlFragment sql,
			final XFunction func, final int xqueryFunction) throws XQueryException {
		// The override is chosen by function ID and argument count, and the profile then writes
		// the whole call.
		if (_session.sqlProfile.isOverriddenXQueryFunction(xqueryFunction,
				func.getArgumentNumber())) {
			_session.sqlProfile.appendXQueryFunction(xqueryFunction, sql, func
					.getArguments());
			return true;
		}
		return false;
	}

	/**
	 * Convert {@code XfLowerCase} into SQL and append it to {@code sql}.
	 */
	public final void visit(final SqlFragment sql, final XfLowerCase func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		Expression test = JdbcEscape.LCASE(func.getArgument(0)
				.cloneExpression());
		_algebraTypeVisitor.typeTreeNewExpressionsOnly(test);

		appendEmptySequenceThenEmptyString(sql, test, func.getArgument(0));
	}

	/**
	 * Convert {@code XfUpperCase} into SQL and append it to {@code sql}.
	 */
	public final void visit(final SqlFragment sql, final XfUpperCase func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		Expression test = JdbcEscape.UCASE(func.getArgument(0)
				.cloneExpression());
		_algebraTypeVisitor.typeTreeNewExpressionsOnly(test);

		appendEmptySequenceThenEmptyString(sql, test, func.getArgument(0));
	}

	/**
	 * Convert {@code XfStringLength} to SQL and append it to {@code sql}.
	 */
	public final void visit(final SqlFragment sql, final XfStringLength func)
			throws XQueryException {

		Expression arg0 = func.getArgument(0);
		// Kind 23 is answered with 0 before the override check, so the shortcut applies even when
		// the profile overrides the function.
		if (arg0.getExpressionKind() == Expression.LIT_NULL) {
			// shortcut for length of empty sequence
			sql.append('0');
		} else {
			if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
				return;
			}

			Expression test;

			// A nullable argument yields IFNULL(LENGTH(x), 0), so a NULL string has length 0.
			if (!_pragmas.simpleSqlStringFunctions() && isNullableExpr(arg0))
			{
				test = JdbcEscape.IFNULL(JdbcEscape.LENGTH(func.getArgument(0)
						.cloneExpression()), new LitGeneric(0));
				_algebraTypeVisitor.typeTreeNewExpressionsOnly(test);
				sql.append(test);
			} else {
				appendJdbcEscape(sql, 26, func.getArguments());
			}
		}
	}

	/**
	 * Convert {@code XfStartsWith} into SQL and append it to {@code sql}
	 */
	public final void visit(final SqlFragment sql, final XfStartsWith func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		Expression arg0 = func.getArgument(0);
		Expression arg1 = func.getArgument(1);

		SqlFragment test = null;

		if (arg1.getExpressionKind() == Expression.LIT_GENERIC && sqlLikeSupported()) {
			// we can take a shortcut

			String value = ((LitGeneric) arg1).getValue();
			StringBuffer newValue = new StringBuffer(value.length());
			//additionally, we have to escape like wildcards
			appendLiteralEscapeLikeWildCards(value, newValue);
			// The pattern is the escaped literal followed by %, e.g. ab becomes ab%. In the other
			// branch a match requires LOCATE to return 1.
			newValue.append('%');

			test = newSql();
			appendLike(test, arg0, new LitGeneric(newValue.toString()));
		} else {
			final Expression testExpr = new BinOpCompare(Constants.EQ_COMPOP,
				JdbcEscape.LOCATE(arg1.cloneExpression(), arg0.cloneExpression()),
				new LitGeneric(1));

			_algebraTypeVisitor.typeTreeNewExpressionsOnly(testExpr);

			test = newSql(testExpr);
		}

		appendEmptyTests(sql, test, arg0, arg1);
	}

	protected final boolean sqlLikeSupported()
	throws XQueryException
	{
		return _session.sqlProfile.isSupportedSQLExpression(10, 2);
	}

	/**
	 * Convert {@code XfContains} into SQL and append it to {@code sql}
	 */
	public final void visit(final SqlFragment sql, final XfContains func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		Expression arg1 = func.getArgument(1);
		Expression arg0 = func.getArgument(0);
		SqlFragment test = null;

		if (arg1.getExpressionKind() == Expression.LIT_GENERIC && sqlLikeSupported()) {
			// we can take a shortcut

			String value = ((LitGeneric) arg1).getValue();
			StringBuffer newValue = new StringBuffer(value.length());
			// The pattern is %value%. In the other branch LOCATE > 0 counts as found.
			newValue.append('%');
			appendLiteralEscapeLikeWildCards(value, newValue);
			newValue.append('%');

			test = newSql();
			appendLike(test, arg0, new LitGeneric(newValue.toString()));
		} else {
			final Expression testExpr = new BinOpCompare(Constants.GT_COMPOP,
				JdbcEscape.LOCATE(arg1.cloneExpression(), arg0.cloneExpression()),
				new LitGeneric(0));

			_algebraTypeVisitor.typeTreeNewExpressionsOnly(testExpr);

			test = newSql(testExpr);
		}

		appendEmptyTests(sql, test, arg0, arg1);
	}

	protected Expression translateSubstringArg(Expression arg)
	throws XQueryException
	{
		// Non-integer positions are rounded and cast to integer
		if (!_pragmas.simpleSqlStringFunctions() && !arg.getJdbcType().isInteger()) {
			Expression expr = new XfCast(JdbcEscape.ROUND(arg, new LitGeneric(0)),
					new JdbcType(4));
			_algebraTypeVisitor.typeTreeNewExpressionsOnly(expr);
			return expr;
		}
		return arg;
	}

	/**
	 * Convert {@code XfSubString} into SQL and append it to {@code sql}
	 */
	public void visit(final SqlFragment sql, final XfSubString func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		final Expression arg0 = func.getArgument(0);
		final int num = func.getArgumentNumber();
		final Expression arg1 = translateSubstringArg(func.getArgument(1));

		Expression testExpr = null;

		if (num > 2) {
			final Expression arg2 = translateSubstringArg(func.getArgument(2));
			testExpr = JdbcEscape.SUBSTRING(arg0, arg1, arg2);
		} else
			testExpr = JdbcEscape.SUBSTRING(arg0, arg1);

		_algebraTypeVisitor.typeTreeNewExpressionsOnly(testExpr);

		appendEmptySequenceThenEmptyString(sql, testExpr, arg0);
	}

	/**
	 * Converts {@code XfSubstringBefore} into SQL and add it to
	 * {@code sql}. <br>
	 * Direct implementation is replacement with:
	 * {@code IF LOCATE(test, input) > 0 THEN LEFT( input, LOCATE(test,
	 * input) - 1) ELSE '' END}
	 */
	public void visit(final SqlFragment sql, final XfSubstringBefore func)
			throws XQueryException {
		if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		final Expression arg0 = func.getArgument(0);
		final Expression arg1 = func.getArgument(1);

		// compute location of test-string
		final Expression locate = JdbcEscape.LOCATE(arg1.cloneExpression(), arg0
				.cloneExpression());

		// create an IfThenElse expression guarding against a missing test-string,
		// and the expression for the case that the test-string is found
		final Expression testExpr = new IfThenElse(new BinOpCompare(
				Constants.GT_COMPOP, locate, new LitGeneric(0)), JdbcEscape
				.LEFT(arg0.cloneExpression(), new BinOpArithmetic(
						Constants.MINUS_ARITHMETICS, locate.cloneExpression(),
						new LitGeneric(1))), getEmptyStringBasedOnArgumentType(arg0));

		_algebraTypeVisitor.typeTreeNewExpressionsOnly(testExpr);
		appendSql(sql, testExpr);
	}

	/**
	 * Converts {@code XfSubstringAfter} into SQL and add it to
	 * {@code sql}. Default implementation is replacement with: {@code IF
	 * LOCATE(test, input) > 0 THEN SUBSTRING( input, LOCATE(test, input) +
	 * LENGTH(test)) ELSE '' END}
	 */
	public void visit(SqlFragment sql, final XfSubstringAfter func)
			throws XQueryException {
		if (checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		final Expression arg0 = func.getArgument(0);
		final Expression arg1 = func.getArgument(1);

		// compute location of test-string
		final Expression locate = JdbcEscape.LOCATE(arg1.cloneExpression(), arg0
				.cloneExpression());

		// An empty or missing test-string returns the whole input
		Expression emptyTest = null;
		// does not need guard test on simple sql strings.
		if (!_pragmas.simpleSqlStringFunctions()) {
			emptyTest = getEmptyTest(arg1);
		}

		Expression elseExpr = getEmptyStringBasedOnArgumentType(arg0);

		if (emptyTest != null) {
			Expression e = arg0.cloneExpression();

			// The returned input is IFNULL-wrapped, so a NULL input yields '' rather than NULL.
			if (isNullableExpr(e)) {
				e = JdbcEscape.IFNULL(e, new LitGeneric(""));
			}

			// return the input in case the test string is empty
			elseExpr = new IfThenElse(emptyTest, e, elseExpr);
		}

		// create an IfThenElse expression guarding against a missing test-string,
		// and the substring expression in case that the test-string is found
		final Expression test = new IfThenElse(new BinOpCompare(
				Constants.GT_COMPOP, locate, new LitGeneric(0)), JdbcEscape
				.SUBSTRING(arg0.cloneExpression(), new BinOpArithmetic(
						Constants.PLUS_ARITHMETICS, locate.cloneExpression(), JdbcEscape.LENGTH(arg1
								.cloneExpression()))), elseExpr);

		// Type the IfThenElse Expression
		_algebraTypeVisitor.typeTreeNewExpressionsOnly(test);

		sql.append(test);
	}

	/**
	 * Returns an expression that is suitable to use as an empty string value,
	 * based on the type of the argument.
	 * 
	 * @param arg
	 *           the type of this expression is used for deciding which form will
	 *           be used
	 * @return a suitable empty string expression.
	 */
	protected Expression getEmptyStringBasedOnArgumentType(final Expression arg) {
		assert (arg != null);
		return new LitGeneric("");
	}

	/**
	 * {@link GenerateSqlVisitor#visit(Object,
	 * XfCompare)}
	 * <p>
	 * The {@code XfCompare} is translated to an if/then/else: -1 if
	 * {@code arg0 < arg1}, 1 if {@code arg0 > arg1}, otherwise the sign of the
	 * length difference or 0 (NULL if an operand is NULL).
	 */
	public final void visit(final SqlFragment sql, final XfCompare arg)
			throws XQueryException {

		if(checkFunctionOverridden(sql, arg, arg.getXQueryFunctionId())) {
			return;
		}

		Expression aArg0 = arg.getArgument(0);
		Expression aArg1 = arg.getArgument(1);

		// The list follows the flattened IfThenElse form used by SQL expression 1: condition,
		// value, condition, value, ..., else.
		List ifThenElseArgs = AlgebraTools.CreateList(5);

		boolean needLengthTests = strCmpNeedLengthTest(aArg0, aArg1);
		boolean dbSupportsSignEscape = _session.sqlProfile.isSupportedJdbcFunction(27, 1);

		BinOpCompare comp = new BinOpCompare(Constants.LT_COMPOP, aArg0
				.cloneExpression(), aArg1.cloneExpression());
		// When SIGN is available the length difference is handled by the last branch, so the < and
		// > tests stay simple. Without SIGN, each comparison carries its own length test.
		comp.setSimpleStringCompare(!needLengthTests || dbSupportsSignEscape);

		ifThenElseArgs.add(comp);
		ifThenElseArgs.add(new LitGeneric(-1));

		comp = new BinOpCompare(Constants.GT_COMPOP, aArg0.cloneExpression(),
				aArg1.cloneExpression());

		comp.setSimpleStringCompare(!needLengthTests || dbSupportsSignEscape);

		ifThenElseArgs.add(comp);
		ifThenElseArgs.add(new LitGeneric(1));

		// Equal strings of different length are ordered by their length
		if (needLengthTests && dbSupportsSignEscape)
		{
			// Fifth list entry and final else: for 'ab' against 'ab ' neither < nor > holds, and
			// SIGN(2 - 3) = -1.
			ifThenElseArgs.add(JdbcEscape.SIGN(new BinOpArithmetic(Constants.MINUS_ARITHMETICS,
					JdbcEscape.LENGTH(aArg0.cloneExpression()),
					JdbcEscape.LENGTH(aArg1.cloneExpression()))));
		}

		// If at least one operand can return NULL return NULL
		else {
			// Without the SIGN branch the list ends with either "not-null test, 0" (NULL when
			// neither branch matches) or just 0 when both operands are non-nullable.
			Expression nullTest = null;

			if (isNullableExpr(aArg0)) {
				nullTest = GenerateAlgebraVisitor.getNotNullPred(aArg0
						.cloneExpression(), true, false);
			}

			if (isNullableExpr(aArg1)) {
				if (nullTest == null) {
					nullTest = GenerateAlgebraVisitor.getNotNullPred(aArg1
							.cloneExpression(), true, false);
				} else {
					nullTest = new BinOpBoolean(Constants.AND, nullTest,
						GenerateAlgebraVisitor.getNotNullPred(aArg1
								.cloneExpression(), true, false));
				}
			}

			if (nullTest != null) {
				ifThenElseArgs.add(nullTest);
			}

			ifThenElseArgs.add(new LitGeneric(0));
		}

		// Must propagate the correct types
		_algebraTypeVisitor.typeTreeNewExpressionsOnly(ifThenElseArgs);

		appendSQLExpression(1, sql, ifThenElseArgs);
	}

	private final String removeRegExpEscapeChar(LitGeneric l){
		// Removes all backslash characters from the literal value
		final char[] oldarg0 = l.getValue().toCharArray();
		char[] newarg0 = new char[oldarg0.length];
		int j = 0;

		for(int i=0; i < oldarg0.length; i++){
			if(oldarg0[i]!='\\'){
				newarg0[j] = oldarg0[i];
				j += 1;
			}
		}
		return new String(newarg0,0,j);
	}

	/**
	 * Convert an {@code XFunction} instance with {@code functionId} equal to
	 * {@code fn:replace} to correct SQL expression. <br>
	 * Convert {@code inputString} using REPLACE expression.
	 */
	public final void visit(final SqlFragment sql, final XfReplace func)
			throws XQueryException
	{
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		final Expression aArg0 = func.getArgument(0);
		final Expression aArg1 = func.getArgument(1);
		// Pattern and replacement must be string literals, since their text is rewritten here at
		// generation time.
		assert (aArg1.getJdbcType().isString() && (aArg1.getExpressionKind() == Expression.LIT_GENERIC));
		final Expression arg1 = new LitGeneric(removeRegExpEscapeChar( (LitGeneric) aArg1));

		final Expression aArg2 = func.getArgument(2);
		assert (aArg2.getJdbcType().isString() && (aArg2.getExpressionKind() == Expression.LIT_GENERIC));
		final Expression arg2 = new LitGeneric(removeRegExpEscapeChar( (LitGeneric) aArg2));

		final Expression test = JdbcEscape.REPLACE(func.getArgument(0)
				.cloneExpression(), arg1, arg2);
		_algebraTypeVisitor.typeTreeNewExpressionsOnly(test);

		appendEmptySequenceThenEmptyString(sql, test, aArg0);
	}

	/**
	 * Convert {@code fn:translate} into SQL and append it to {@code sql}.
	 */
	public final void visit(final SqlFragment sql, final XfTranslate func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		final Expression arg0 = func.getArgument(0);

		final Expression arg1 = func.getArgument(1);
		final Expression arg2 = func.getArgument(2);
		assert (arg1.getJdbcType().isString() && (arg1.getExpressionKind() == Expression.LIT_GENERIC));
		assert (arg2.getJdbcType().isString() && (arg2.getExpressionKind() == Expression.LIT_GENERIC));

		final char[] c1 = ((LitGeneric) arg1).getValue().toCharArray();
		final char[] c2 = ((LitGeneric) arg2).getValue().toCharArray();
		Expression testExpr = arg0.cloneExpression();

		// Builds nested REPLACE calls, one per character of arg1. Characters without a counterpart
		// in arg2 are removed: translate(x, "abc", "AB") gives
		// REPLACE(REPLACE(REPLACE(x,'a','A'),'b','B'),'c','').
		for (int i = 0; i < c1.length; i++) {
			String replacer = i < c2.length ? Character.toString(c2[i]) : "";
			testExpr = JdbcEscape.REPLACE(testExpr, new LitGeneric(String
					.valueOf(c1[i])), new LitGeneric(replacer));
		}

		_algebraTypeVisitor.typeTreeNewExpressionsOnly(testExpr);

		appendEmptySequenceThenEmptyString(sql, testExpr, arg0);
	}

	/**
	 * Getting current date and time.
	 */
	public final void visit(final SqlFragment sql, final XfCurrentDateTime func)
			throws XQueryException {

		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		appendJdbcEscape(sql, 12, (List) null);
	}

	/**
	 * Getting current date.
	 */
	public void visit(final SqlFragment sql, final XfCurrentDate func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		appendJdbcEscape(sql, 13, (List) null);
	}

	/**
	 * Getting current time.
	 */
	public void visit(final SqlFragment sql, final XfCurrentTime func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		appendJdbcEscape(sql, 14, (List) null);
	}

	/**
	 * Convert {@code XfExtractPartFromDate} into SQL and append it to {@code
	 * sql}.
	 */
	public final void visit(final SqlFragment sql,
			final XfExtractPartFromDate func) throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		switch (func.getXQueryFunctionId()) {
		case BuiltInFunctions.FN_DAY_FROM_DATE:
		case BuiltInFunctions.FN_DAY_FROM_DATETIME:
			appendJdbcEscape(sql, 17, func
					.getArguments());
			break;
		case BuiltInFunctions.FN_HOURS_FROM_DATETIME:
		case BuiltInFunctions.FN_HOURS_FROM_TIME:
			appendJdbcEscape(sql, 18, func
					.getArguments());
			break;
		case BuiltInFunctions.FN_MINUTES_FROM_DATETIME:
		case BuiltInFunctions.FN_MINUTES_FROM_TIME:
			appendJdbcEscape(sql, 19, func
					.getArguments());
			break;
		case BuiltInFunctions.FN_MONTH_FROM_DATE:
		case BuiltInFunctions.FN_MONTH_FROM_DATETIME:
			appendJdbcEscape(sql, 16, func
					.getArguments());
			break;
		case BuiltInFunctions.FN_SECONDS_FROM_DATETIME:
		case BuiltInFunctions.FN_SECONDS_FROM_TIME:
			appendJdbcEscape(sql, 20, func
					.getArguments());
			break;
		case BuiltInFunctions.FN_YEAR_FROM_DATE:
		case BuiltInFunctions.FN_YEAR_FROM_DATETIME:
			appendJdbcEscape(sql, 15, func
					.getArguments());
			break;
		default:
			assert (false);
			break;
		}
	}

	/**
	 * Convert {@code DfSqlGenericFunction} into SQL function and append it to
	 * sql.
	 */
	public void visit(final SqlFragment sql, final DfSqlGenericFunction func)
			throws XQueryException {
		// sql-string must be rendered as string literal
		if (func.getFunctionName().startsWith("sql-string")) {
			// The argument is rendered to SQL text and embedded as a literal in single quotes,
			// with each ' doubled. For example, a = 'x' becomes 'a = ''x'''. The configured
			// literal quote is not used here.
			SqlFragment arg = newSql(func.getArgument(0));
			sql.append("'");
			sql.append(arg.getSqlStmt().toString().replaceAll("'", "''"));
			sql.append("'");
			return;
		}

		boolean jdbcEscapeFunction = func.isJdbcEscapeFunction();

		if (jdbcEscapeFunction) {
			sql.append("{fn ");
		}

		sql.append(func.getFunctionName());
		sql.append('(');
		addSeparatedList(sql, "", func.getArguments(), ", ", false);
		sql.append(')');

		if (jdbcEscapeFunction) {
			sql.append('}');
		}
	}

	// Used for fn:decimal expression
	public void visit(final SqlFragment sql, final DfDecimal func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}
		/*
		 * cast(inputString as DECIMAL(length, scale)) DECIMAL accepts decimal
		 * literals (7.3 1E+1 -0001.34560)
		 */
		sql.append("CAST(");
		appendSql(sql, func.getArgument(0)); // inputString
		sql.append(" AS DECIMAL( ");
		appendSql(sql, func.getArgument(1)); // length
		sql.append(", ");
		appendSql(sql, func.getArgument(2)); // scale
		sql.append("))");
	}

	/**
	 * Convert {@code DfLTrim} into SQL and append it to {@code sql}.
	 */
	public final void visit(final SqlFragment sql, final DfLTrim func)
			throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		appendJdbcEscape(sql, 10, func.getArguments());
	}

	/**
	 * Convert {@code DfRTrim} into SQL and append it to {@code sql}.
	 */
	public final void visit(final SqlFragment sql,
			final DfRTrim func) throws XQueryException {
		if(checkFunctionOverridden(sql, func, func.getXQueryFunctionId())) {
			return;
		}

		appendJdbcEscape(sql, 11, func.getArguments());
	}

	protected void appendXMLFunction(final SqlFragment sql, final DfXMLQuery xmlquery, final String function, final String suffix)
	throws XQueryException
	{
		increaseIndent(function);

		sql.append(function);
		addOpenParenthesis(sql, true);

		final Expression literalXquery = new LitGeneric(xmlquery.getSerializedXQuery());
		literalXquery.setFather(xmlquery);
		sql.append(literalXquery);		

		int totalparams = xmlquery.getArgumentNumber();

		if(totalparams > 0)
		{
			appendNewLineIfPrettySql(sql);

			String passing = getXMLFunctionPassingClause();

			increaseIndent(passing);
			sql.append(passing);

			// an odd number of arguments starts with the context item
			boolean hasContextItem = (totalparams % 2) == 1;
			if(hasContextItem)
			{
				appendSql(sql, xmlquery.getArgument(0));
			}

			// the remaining arguments are pairs of value and variable name
			for(int param = (hasContextItem ? 1 : 0); param < totalparams; param += 2)
			{
				// A comma is written before every pair that is not at index 0, which also
				// separates the first pair from a context item.
				if(param > 0) {
					sql.append(",");
					appendNewLineIfPrettySql(sql);
				}

				appendXMLFunctionArg(sql, xmlquery.getArgument(param), (LitGeneric)xmlquery.getArgument(param + 1));
			}

			decreaseIndent(passing);
		}

		if(suffix != null && suffix.length() > 0) {
			appendNewLineIfPrettySql(sql);
			sql.append(suffix);
		}

		addCloseParenthesis(sql, true);

		decreaseIndent(function);
	}

	protected void appendXMLFunction(final SqlFragment sql, final List args, final String function, final String suffix)
	throws XQueryException
	{
		sql.append(function);
		addOpenParenthesis(sql, true);

		sql.append((Expression)args.get(0));

		int totalparams = args.size();

		if(totalparams > 1)
		{
			appendNewLineIfPrettySql(sql);

			String passing = getXMLFunctionPassingClause();

			increaseIndent(passing);
			sql.append(passing);

			// Here args[0] is the query, so the parity flips. An even size means args[1] is the
			// context item, e.g. a size of 4 gives query, context item, value, name.
			boolean hasContextItem = (totalparams % 2) == 0;
			if(hasContextItem)
			{
				appendSql(sql, (Expression)args.get(1));
			}

			// the remaining arguments are pairs of value and variable name
			for(int param = (hasContextItem ? 2 : 1); param < totalparams; param += 2)
			{
				if(param > 1) {
					sql.append(",");
					appendNewLineIfPrettySql(sql);
				}

				appendXMLFunctionArg(sql, (Expression)args.get(param), (LitGeneric)args.get(param + 1));
			}

			decreaseIndent(passing);
		}

		if(suffix != null && suffix.length() > 0) {
			appendNewLineIfPrettySql(sql);
			sql.append(suffix);
		}

		addCloseParenthesis(sql, true);
	}

	protected String getXMLFunctionPassingClause() throws XQueryException
	{
		return "PASSING ";
	}

	protected void appendXMLFunctionArg(final SqlFragment sql, final Expression arg, final LitGeneric varname) throws XQueryException {
		appendSql(sql, arg);
		if(varname != null)
		{
			sql.append(" AS ");
			appendIdentifier(sql, varname.getValue());
		}
	}

	public void visit(final SqlFragment sql, final JdbcEscape func)
	throws XQueryException
	{
		appendJdbcEscape(sql, func.getJdbcEscape(), func.getArguments());
	}

	public void visit(final SqlFragment sql, final XfRowNum arg)
	throws XQueryException
	{
		sql.append("ROW_NUMBER() OVER ()");
	}


	public final void visit(final SqlFragment sql,
	final Switch arg) throws XQueryException
	{

		sql.append("CASE ");
		appendSql(sql, arg.getSwitchExpr());

		List values = arg.getValues();

		// Values alternate WHEN and THEN. The index also advances inside get(i++), so each pass
		// consumes a pair, and an odd count fails on the missing THEN value.
		for(int i = 0, maxI = values.size(); i < maxI; i++)
		{
			sql.append(" WHEN ");
			appendSql(sql, (Expression)values.get(i++));
			sql.append(" THEN ");

			Expression expr = (Expression)values.get(i);

			// THEN values of code 1 are routed through convertToString with target code 12. All
			// others are written as they are.
			if (expr.getJdbcType().getCode() == 1) {
				convertToString(sql, expr.getJdbcType(), new JdbcType(12), expr);
			} else {
				appendSql(sql,expr);
			}
		}
		sql.append(" END");
	}

	abstract public void visit(final SqlFragment sql, final XfDateTime func) throws XQueryException;

	/**
	 * Method which adds DummyTable to SQL query
	 *  
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * DummyTable)}  
	 */
	public final void visit(final SqlFragment sql, final DummyTable arg)
		throws XQueryException
	{
		String table = _pragmas.dummyTable();
	
		if(table == null)
		{
			table = _session.sqlProfile.getStringOption(SqlProfileConfig.OPTION_SQL_DUMMY_TABLE);
		}

		if(table != null && table.length() > 0) {
			appendNewLineIfPrettySql(sql);
			sql.append("FROM ");
			sql.append(table);
		}
	}


	/**
	 * Appends the jdbc escape {@code escape} with {@code arguments} to
	 * {@code sql}. String length escapes are written with
	 * {@link #appendStringLength(SqlFragment, SqlFragment)}.
	 * 
	 * @see JdbcEscape
	 * 
	 * @param sql
	 *           SqlFragment in which we want append translation
	 * @param escape
	 *           jdbc escape which is appended
	 * @param arguments
	 *           arguments of the escape
	 * @throws XQueryException
	 */
	protected void appendJdbcEscape(final SqlFragment sql, final int escape, final List arguments)
	throws XQueryException
	{
		switch (escape)
		{
			// The three length escapes all go through appendStringLength with only the first
			// argument, so a subclass changes length rendering in one place.
			case 26:
			case 29:
			case 30:
			{
				appendStringLength(sql, newSql((Expression)arguments.get(0)));
				break;
			}
			default:
			{							
				_session.sqlProfile.appendJdbcFunction(escape, sql, arguments);
				break;
			}
		}
	}


	/**
	 * Does the subselect {@code expression} need parentheses around it.
	 * 
	 * @param expression
	 * @return true if parentheses are needed, otherwise false
	 */
	protected boolean doesSubselectNeedParenthesis(final Expression expression)
	{
		boolean retVal = false;
		
		switch ( expression.getExpressionKind() )
		{
			// Only kinds 7, 35 and 36 are ever parenthesized. They are not wrapped at the root,
			// below kinds 7, 34, 38 and 41, or in an insert that uses a subquery rather than
			// VALUES.
			case Expression.BIN_OP_MERGE:
			case Expression.UN_OP_PROJECT:
			case Expression.UN_OP_AGGREGATE:
			{
				// Check the rest of tree
				Expression father = expression.getFather();

				if(father == null)
				{
					retVal = false;
				}
				else
				{
					switch(father.getExpressionKind())
					{
						case Expression.BIN_OP_MERGE:
						case Expression.UN_OP_GROUP:
						case Expression.UN_OP_SORT:
						case Expression.UN_OP_EXISTS:
						{
							retVal = false;
							break;
						}
						case Expression.UN_OP_CHANGE:
						{
							if ( ( (UnOpChange) father ).getType() == 1 )
							{
								retVal = isValuesInsert( (UnOpChange) father );
							}
							else
							{
								retVal = true;
							}
						
							break;
						}
						default:
						{
							retVal = true;
							break;
						}
					}
				}
				
				break;
			}
			default:
			{
				retVal = false;
				break;
			}
		}
	
		return retVal;
	}

	private boolean isValuesInsert(UnOpChange insert) 
	{
		 // The VALUES form is used unless the first column expression is of kind 51.
		 return ((Expression)insert.getParameterList().get(0)).getExpressionKind() != Expression.EXPRESSION_LIST; 
	}

	/**
	 * Checks if parentheses are needed around two boolean expressions related by
	 * a boolean operator.
	 * 
	 * @param expr
	 *          is operand in binBooleanOp expression. The condition is checked
	 *          for this expression.
	 * @param operator
	 *          represent oprerator between expr and it's sibling.
	 * @return true if parenthesis are needed, otherwise false.
	 */
	final protected boolean booleanNeedParenthesis(final Expression expr,
			final int operator)
	{
		Expression father = expr.getFather();

		// We have reached the root of the algebra tree.
		if (father == null)
		{
			return false;
		}

		switch (father.getExpressionKind())
		{
			// Handle cases where children has different operators.
			case Expression.BIN_OP_BOOLEAN:
			{
				BinOpBoolean fatherBinOpBoolean = (BinOpBoolean) father;

				// Under a BinOpBoolean, parentheses are needed only when the operators differ.
				// Under kinds 13, 16 and 37 only an OR (operator 1) is wrapped.
				if (operator != fatherBinOpBoolean.getOperator())
				{
					return true;
				}
				break;
			}
			case Expression.BIN_OP_OUTERJOIN:
			case Expression.JOIN:
			case Expression.UN_OP_RESTRICT:
			{
				return operator == Constants.OR;
			}
			default:
				break;
		}

		return false;
	}

	/**
	 * Is null weight change needed for {@code sort} for {@code metadata}
	 * 
	 * @param metadata
	 * @param sort
	 * @return true if null weight change for is needed, otherwise false
	 * @throws XQueryException
	 */
	static public boolean needNullWeightChange(ExtractorMetaData metadata,
			final SortSpecification sort) throws XQueryException {

		int nullWeight = sort.getNullsPosition();
		int sortDirection = sort.getSortDirection();

		// Position 0 never needs a change. When the source fixes empties at start or end, the
		// answer flips with sort direction 1. Otherwise it depends on whether the source treats
		// empty as least.
		if (nullWeight==Constants.EMPTY_DEFAULT) {
			return false;
		}
		
		if (metadata.emptyAtStart() || metadata.emptyAtEnd()) {
			boolean flip = ((nullWeight == Constants.EMPTY_LEAST) ^ metadata.emptyAtStart());
			
			if (sortDirection == Constants.DESCENDING_ORDER) {
				return !flip;
			} else {
				return flip;
			}
		} else {
			/*
			 * Neither 'at start' nor 'at end' is given, so the data source
			 * decides by whether empty is least.
			 */
			return ((nullWeight == Constants.EMPTY_LEAST) ^ metadata.emptyIsLeast());
		}
	}

	/**
	 * Is null weight change needed for {@code sort}
	 * 
	 * @param sort
	 * @return true if null weight change is needed, otherwise false
	 * @throws XQueryException
	 */
	protected final boolean needNullWeightChange(SortSpecification sort)
			throws XQueryException {
		return needNullWeightChange(_session.metadata, sort);
	}

	/**
	 * Is null value at the beginning of the sorted data. Note: This is XQuery
	 * only rule. Not a good candidate to add to metadata.
	 * 
	 * @param sort
	 * @return is null value at start of the sorted are
	 */
	static public boolean isNullAtStart(SortSpecification sort)
	{
		int sortDirection = sort.getSortDirection();

		// Direction 0 puts nulls first for position 1. Every other direction puts them first for
		// any other position.
		switch (sortDirection)
		{
			case Constants.ASCENDING_ORDER:
			{
				return (sort.getNullsPosition() == Constants.EMPTY_LEAST);
			}
			default:
			{
				return (sort.getNullsPosition() != Constants.EMPTY_LEAST);
			}
		}
	}

	/**
	 * Adds condition to SqlFragment {@code sql} after {@code expr1}.  
	 *  
	 * @param sql     is SqlFragment in which we append 
	 * @param test    is sql fragment with boolean test 
	 * @param expr0   algebra expression for left side of compare expression
	 * @param expr1   algebra expression for right side of compare expression
	 * @throws XQueryException
	 */
	protected final void appendEmptyTests(final SqlFragment sql, final SqlFragment test, final Expression expr0, final Expression expr1)
	throws XQueryException
	{
		// An empty or null second argument makes the test always true. An empty or null first
		// argument reduces the result to whether the second is empty, and "1 = 2" is written when
		// it never can be.
		if (isNullOrEmptyString(expr1))
		{
			sql.append("1 = 1");
		}
		else if (_pragmas.simpleSqlStringFunctions()) {
			sql.append(test);
		} else {
			final Expression expr;
			if (isNullOrEmptyString(expr0))
			{ 
				expr = getEmptyTest(expr1);

				if(expr == null) {
					sql.append("1 = 2");
				}
				else {
					sql.append(expr);
				}
			}
			else {
				// The father of expr0 is the function node, so the function's own parent decides
				// whether "emptyTest OR test" needs parentheses.
				boolean needParenthesis = booleanNeedParenthesis(expr0.getFather(), Constants.OR);
				expr = getEmptyTest(expr1);

				if (needParenthesis && expr != null)
				{
					sql.append('(');
				}

				if (expr != null) {
					sql.append(expr);
					sql.append(" OR ");
				}

				sql.append(test);

				if (needParenthesis && expr != null)
				{
					sql.append(')');
				}
			}
		}
	}

	protected final Expression getEmptyTest(final Expression nullableExpr)
	        throws XQueryException {

		Expression retVal = null;

		// Returns null when the expression is neither nullable nor possibly empty. Otherwise it
		// returns "x IS NULL OR LENGTH(x) = 0", or just one of the two parts.
		if (isNullOrEmptyString(nullableExpr)) {
			retVal = new BinOpCompare(Constants.EQ_COMPOP, new LitGeneric(1),
					new LitGeneric(1));

			_algebraTypeVisitor.typeTreeNewExpressionsOnly(retVal);
		} else {
			if (canBeEmptyString(nullableExpr)) {
				retVal = new BinOpCompare(Constants.EQ_COMPOP, JdbcEscape
								.LENGTH(nullableExpr.cloneExpression()),
						new LitGeneric(0));
			}
			if (isNullableExpr(nullableExpr)) {
				Expression isNullTest = new UnOpIsNull(nullableExpr.cloneExpression());

				retVal = retVal != null ? new BinOpBoolean(Constants.OR, isNullTest,
						retVal) : isNullTest;
			}

			if (retVal != null) {
				_algebraTypeVisitor.typeTreeNewExpressionsOnly(retVal);
			}
		}

		return retVal;
	}

	/**
	 * Is {@code expr} empty string literal or null literal
	 * @param expr to be tested for empty string literal or null literal
	 * @return true if expr is empty string literal or null literal, otherwise false 
	 */
	final protected boolean isNullOrEmptyString(final Expression expr)
	{
		int exprKind = expr.getExpressionKind();

		if (exprKind == Expression.LIT_NULL)
		{
			return true;
		}

		if (exprKind == Expression.LIT_GENERIC && ((LitGeneric)expr).isEmptyString())
		{
			return true;
		}

		return false;
	}

	/**
	 * The function tests if the given expression can be an empty string. As
	 * this is just a check for the case that we can have an empty-string, we 
	 * return "true" as default.
	 * if TRUE: the expression may be empty
	 * if FALSE: the expression can never be empty
	 */
	protected boolean canBeEmptyString(final Expression expr) {
		// A literal is empty only if its value is. A fixed-length type with precision above 0
		// never is. Everything else counts as possibly empty.
		if (expr.getExpressionKind() == Expression.LIT_GENERIC) {
			return ((LitGeneric) expr).isEmptyString();
		}

		if (expr.getJdbcType().isFixedCharacterLength()
		 && expr.getJdbcType().getPrecision() > 0) {
			return false;
		}
		return true;
	}

	final protected void appendEmptySequenceThenEmptyString(
			final SqlFragment sql, final SqlFragment test,
			final Expression nullableExpr) throws XQueryException {
		appendEmptySequenceThenEmptyString(sql, test, nullableExpr, false);
	}
	
	protected void appendEmptySequenceThenEmptyString(
			final SqlFragment sql, final SqlFragment test,
			final Expression nullableExpr, boolean thenClause) throws XQueryException {

		if(nullableExpr.getExpressionKind() == Expression.LIT_NULL)
		{
			// Kind 23 is written as the fixed text '' and does not go through appendStringLiteral
			// or the configured quote string.
			sql.append("''");
		}
		else if ( !_pragmas.simpleSqlStringFunctions() && isNullableExpr(nullableExpr))
		{
			// Nullable input under non-simple string functions is wrapped so that NULL turns into
			// the empty string.
			sql.append("{fn IFNULL(");
			sql.append(test);
			sql.append(", '')}");
		}
		else
		{
			sql.append(test);
		}
	}
	
	protected Expression getEmptySequenceThenEmptyString(Expression test, final Expression nullableExpr)
	throws XQueryException {
		// Same rule as the fragment form, but built as algebra and typed, so the caller can append
		// it as an expression.
		if(nullableExpr.getExpressionKind() == Expression.LIT_NULL)
		{
			test = new LitGeneric("");
		}
		else if (!_pragmas.simpleSqlStringFunctions() && isNullableExpr(nullableExpr))
		{
			test = JdbcEscape.IFNULL(test, new LitGeneric(""));
		}
		_algebraTypeVisitor.typeTreeNewExpressionsOnly(test);
		return test;
	}

	final protected void appendEmptySequenceThenEmptyString(
			final SqlFragment sql, final Expression test,
			final Expression nullableExpr) throws XQueryException {
		sql.append(getEmptySequenceThenEmptyString(test, nullableExpr));
	}


	/**
	 * Appends LENGTH({@code expression}) to {@code sql}.
	 * 
	 * @param sql
	 * @param expression
	 */
	protected void appendStringLength(final SqlFragment sql, final SqlFragment expression)
	throws XQueryException
	{
		sql.append("LENGTH(");
		sql.append(expression);
		sql.append(')');
	}

	/**
	 * Appends substring function on the basis of Jdbc escape. In case that
	 * the two argument substring is not supported, the three argument form
	 * is used.
	 * 
	 * @param sql
	 *           where substring function is written
	 * @param expr1
	 *           argument for substring function
	 * @param startingLoc
	 *           argument for substring function
	 * @param expr1Expr
	 *           argument expression for substring function which is written in
	 *           appropriate JDBC escapes
	 * @param startingLocExpr
	 *           argument expression for substring function which is written in
	 *           appropriate JDBC escapes
	 * 
	 * @throws XQueryException
	 */
	protected void appendSubstring(final SqlFragment sql, final SqlFragment expr1, 
			final SqlFragment startingLoc,
			final Expression expr1Expr, final Expression startingLocExpr, final boolean checkStart)
			throws XQueryException {

		assert(startingLocExpr != null || startingLocExpr == null);
		assert(checkStart || !checkStart);

		if (_session.sqlProfile.isSupportedJdbcFunction(8, 2)) 
		{
			List argList = new ArrayList(2);
			argList.add(expr1Expr);
			argList.add(startingLocExpr);
			appendJdbcEscape(sql, 8, argList);				
		}
		else
		{ 
			List argList = new ArrayList(3);
			
			argList.add(expr1Expr);
			argList.add(startingLocExpr);			
			argList.add(getSubstring2ArgsLenghtParam(expr1Expr));			
			appendJdbcEscape(sql, 8, argList);							
		}	
	}
    
	protected LitGeneric getSubstring2ArgsLenghtParam(Expression expr)
	throws XQueryException
	{				
		assert(!_session.sqlProfile.isSupportedJdbcFunction(8, 2));					
		assert(_pragmas.isVarcharMaxLengthSet() == true);
		return new LitGeneric(_pragmas.getVarcharMaxLength());		
	}
    
	/**
	 * Appends {@code stringLiteral} to {@code sql} by using hex notation.
	 * 
	 * @param sql
	 *           where translated {@code stringLiteral} is stored
	 * @param stringLiteral
	 *           {@code literal} which is appended to sql
	 * @throws XQueryException
	 */
	final protected void appendHexLiteral(SqlFragment sql, Expression stringLiteral)
			throws XQueryException {
		// Must be true
		assert (stringLiteral instanceof LitGeneric);

		LitGeneric literal = (LitGeneric) stringLiteral;

		// Must be SQL string literal
		if (literal.getLiteralType() != LitGeneric.STRING) {
			throw new XQueryException("EX5204", ExtractorMessage.Messages,
					newSql(literal).getSqlStmt().toString());
		}

		String value = literal.getValue();

		int length = value.length();

		// Validate value
		for (int i = 0; i < length; i++) {
			char c = value.charAt(i);
			if (!((c >= '0' && c<= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')))
			{
				throw new XQueryException("EX5204", ExtractorMessage.Messages,
						value);
			}
		}

		sql.append(value.toUpperCase());
	}

	/**
	 * Is expression nullable.
	 * 
	 * @param expr
	 * @return true if expr has no jdbcType, otherwise whether the type is nullable
	 */
	static public boolean isNullableExpr(Expression expr)
	{
		// Expressions without a JDBC type count as nullable.
		assert (Expression.IsOneColumnQuery(expr)
				|| Expression.IsExpression(expr));

		boolean isNullable = true;

		JdbcType jdbcType = expr.getJdbcType();

		if (jdbcType != null)
		{
			isNullable = jdbcType.getNullable();
		}

		return isNullable;
	}

	protected void appendStringLiteral(final SqlFragment sql, final String value)
	throws XQueryException
	{
		// Option 1024 value 5 escapes apostrophes and backslashes by hand. Other values use the
		// pattern set up in the constructor, which exists only for value 4.
		if (_session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_SQL_LITERAL_ESCAPING) == 5) {
			sql.append(_literalQuoteChar);
			StringBuffer buffer = new StringBuffer(value);
			int index = 0;
			int length = buffer.length();

			// Double apostrophes and backslashes
			for (index = 0; index < length; index++) {
				char c = buffer.charAt(index);

				switch (c) {
					case '\'':   // apostrophe
					case '\\': { // backslash
						buffer.insert(index, c);
						index++;
						length++;
						break;
					}
					default:
						break;
				}
			}
			sql.append(buffer.toString());
			sql.append(_literalQuoteChar);
		} else {
			appendValue(sql, value, _literalQuoteChar, _pLiteralEscaping,
					_literalQuoteCharEscaped);
		}
	}

	protected void appendIdentifier(final SqlFragment sql, final String name)
	{
		appendValue(sql, name, _identifierQuoteChar, _pIdentifierEscaping,
				_identifierQuoteCharEscaped);
	}
	
	/**
	 * Method which appends quoted {@code schema} to {@code sql}
	 * 
	 * @param sql
	 * @param schema is database schema
	 */
	final protected void appendSchema(final SqlFragment sql, final String schema)
	{
		appendValue(sql, schema, 
				_schemaIdentifierQuoteChar, _pSchemaIdentifierEscaping,
				_schemaIdentifierQuoteCharEscaped);
	}

	/**
	 * Method which appends quoted {@code catalog} to {@code sql}
	 * 
	 * @param sql
	 * @param catalog is database catalog
	 */
	final protected void appendCatalog(final SqlFragment sql, final String catalog)
	{
		appendValue(sql, catalog, 
				_catalogIdentifierQuoteChar, _pCatalogIdentifierEscaping,
				_catalogIdentifierQuoteCharEscaped);
	}

	/**
	 * Append escaped identifier acc to {@code quoteChar}
	 * 
	 * @param sql target sqlFragment
	 * @param value is value which will be quoted escaped
	 * @param quoteChar  is value which frames escaped {@code value}
	 * @param escapePattern is used to identify all occurrences of {@code quoteChar} in the {@code value}
	 * @param escapeValue is used to replace all occurrences of {@code quoteChar} which are found in {@code value}
	 */
	final protected void appendValue(final SqlFragment sql,
			final String value, final String quoteChar, final Pattern escapePattern, final String escapeValue)
	{
		// With no quote string the value is written raw and not escaped at all.
		if (quoteChar == null)
		{
			sql.append(value);
		}
		else
		{
			sql.append(quoteChar);
			sql.append(Escape(value, escapePattern, escapeValue));
			sql.append(quoteChar);
		}
	}

	/**
	 * Quote string, doubling pattern and doubled form for each kind of name. The pattern is set
	 * only under escaping mode 4.
	 */
	private String _catalogIdentifierQuoteChar = null;
	private Pattern _pCatalogIdentifierEscaping = null;
	private String _catalogIdentifierQuoteCharEscaped = null;

	private String _schemaIdentifierQuoteChar = null;
	private Pattern _pSchemaIdentifierEscaping = null;
	private String _schemaIdentifierQuoteCharEscaped = null;

	private String _identifierQuoteChar = null;
	private Pattern _pIdentifierEscaping = null;
	private String _identifierQuoteCharEscaped = null;

	/**
	 * Method which is used to escape {@code value} according to the identifier
	 * quote character. Ie. all occurrences of identifier escaping
	 * character are doubled.
	 */
	final protected String EscapeIdentifier(String value) {
		return Escape(value, _pIdentifierEscaping, _identifierQuoteCharEscaped);
	}

	/**
	 * Same triple for string literals, read from options 1023 and 1024.
	 */
	private String _literalQuoteChar = null;
	private Pattern _pLiteralEscaping = null;
	private String _literalQuoteCharEscaped = null;

	/**
	 * Method which is used to escape {@code value} according to the literal
	 * quote character. Ie. all occurrences of literal escaping
	 * character are doubled.
	 */
	final protected String EscapeLiteral(String value) {
		return Escape(value, _pLiteralEscaping, _literalQuoteCharEscaped);
	}

	/**
	 * Replaces all matches of {@code escapePattern} in {@code input} with
	 * {@code escapeValue}.
	 * 
	 * @param input
	 * @param escapePattern
	 * @param escapeValue
	 * @return the escaped input
	 */
	final protected String Escape(String input, Pattern escapePattern, String escapeValue) {
		// A null input or a missing pattern leaves the value unchanged.
		if ((input == null) || (escapePattern == null)) {
			return input;
		}

		// The quote string was compiled as a regular expression, and every match is replaced by
		// escapeValue.
		input = escapePattern.matcher(input).replaceAll(escapeValue);
				
		return input;
	}

	private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	static protected String StringEscapeUCS2Chars(final String value) {
		if (value == null) {
			return null;
		}

		// Backslash is doubled, characters below 128 are kept, and every other char becomes \ plus
		// four uppercase hex digits. For example, U+00E9 becomes \00E9. Each half of a surrogate
		// pair is escaped separately.
		StringBuffer out = new StringBuffer(value.length() * 4);

		int i;
		char c;
		for (int j = 0; j < value.length(); j++) {
			c = value.charAt(j);

			// Escape slash
			if (c == '\\') {
				out.append(c);
				out.append(c);
				continue;
			}

			if (c < 128) {
				out.append(c);
				continue;
			}

			i = (int) c;

			out.append('\\');
			out.append(DIGITS[(i & 0xF000) >>> 12]);
			out.append(DIGITS[(i & 0x0F00) >>> 8]);
			out.append(DIGITS[(i & 0x00F0) >>> 4]);
			out.append(DIGITS[(i & 0x000F)]);
		}

		return out.toString();

	}

	static final protected boolean isTopProject(Expression project) {
		// Find the root
		while (project.getFather() != null) {
			switch (project.getFather().getExpressionKind()) {
			case Expression.BIN_OP_MERGE:
			case Expression.UN_OP_SORT: {
				project = project.getFather();
				break;
			}
			default:
				return false;
			}
		}

		return true;

	}

	/**
	 * Writes an opening parenthesis to {@code sql} when {@code addParenthesis ==
	 * true}.
	 */
	final protected void addOpenParenthesis(final SqlFragment sql, final boolean addParenthesis) {
		// The indent moves with each parenthesis, so open and close must be called with the same
		// flag.
		if (addParenthesis) {
			_indent++;
			sql.append('(');
		}
	}

	/**
	 * Writes a closing parenthesis to {@code sql} when {@code addParenthesis ==
	 * true}.
	 */
	final protected void addCloseParenthesis(final SqlFragment sql, final boolean addParenthesis) {
		if (addParenthesis) {
			_indent--;
			sql.append(')');
		}
	}

	/**
	 * Method which appends sql representation of {@code expression} to {@code
	 * sql}
	 * 
	 * @param sql
	 *           where translation is added
	 * @param expression
	 *           expression which is translated to sql
	 * @throws XQueryException
	 */
	final protected void appendSql(final SqlFragment sql, final Expression expression)
			throws XQueryException {
		assert (sql != null);
		assert (expression != null);

		expression.accept(sql, this);

	}

	/**
	 * Method which creates new SQLFragment for {@code expression}
	 * 
	 * @param expression
	 *           which is translated to SQLFragment
	 * @return new SQLFragment which represents {@code expression}
	 * @throws XQueryException
	 */
	final protected SqlFragment newSql(Expression expression)
			throws XQueryException {
		assert (expression != null);

		SqlFragment newSql = newSql();
		appendSql(newSql, expression);
		return newSql;
	}

	/**
	 * Method which creates new empty SQLFragment
	 * 
	 * @return new empty SQLFragment
	 * @throws XQueryException
	 */
	final protected SqlFragment newSql() throws XQueryException {

		return new SqlFragment(this);
	}

	protected final SqlFragment newSql(String sql) {
		return new SqlFragment(this, sql);
	}

	/**
	 * Returns a name suitable for use in a temporary view.
	 * 
	 * @return temporary view name
	 */
	protected final String getTemporaryViewName() throws XQueryException {
		// For example, connection ID 7 and object ID 42 give DDXQVW7_42.
		final String temporaryViewName = "DDXQVW"
				+ _session.metadata.getConnectionID() + "_"
				+ _session.extrConn.getUniqueDBObjectID();
		return temporaryViewName;
	}

	protected final void appendNewLine(final SqlFragment sql) throws XQueryException {

		// The line break is always written. Only the blanks after it depend on pretty SQL.
		sql.append(SqlConstants.EOL);
		appendBlanks(sql, _indent);
	}

	protected final void appendNewLineIfPrettySql(final SqlFragment sql)
			throws XQueryException {
		if (_pragmas.prettySql()) {
			appendNewLine(sql);
		} else {
			sql.append(' ');
		}
	}

	/**
	* Method which increases _indent by the number of characters in value.
	*
	* @param value used for identation
	*/
	protected final void increaseIndent(String value) throws XQueryException {
		// Callers must decrease by the same string afterwards, or later lines stay shifted.
		assert (value != null);
		_indent += value.length();
	}

	/**
	* Method which decreases _indent by the number of characters in value.
	*
	* @param value used for identation
	*/
	protected final void decreaseIndent(String value) throws XQueryException {
		assert (value != null);
		_indent -= value.length();
	}

	/**
	 * Method which appends {@code ident} blanks if pretty sql is enabled
	 *
	 */
	private final void appendBlanks(SqlFragment sql, int ident) {
		if (!_pragmas.prettySql()) {
			return;
		}

		for (int i = 0; i < ident; i++) {
			sql.append(' ');
		}
	}

	/**
	 * Method which adds increases or decreases indentation level
	 *
	 */
	protected final void identLevel(Expression expr, boolean start) {
		/*
		 * Special case if select is child of operator
		 * which has to be at the same level as its parent
		 */
		if (expr.getFather() != null) {
			// Children of these father kinds stay at the father's level. Elsewhere indentation
			// moves by 4, so calls must come in start/end pairs for the same expression.
			switch (expr.getFather().getExpressionKind()) {
			case Expression.BIN_OP_MERGE:
			case Expression.SORT_SPECIFICATION:
			case Expression.RENAME_RELATION:
			case Expression.UN_OP_SORT:
			case Expression.RENAME_ITEM:
			case Expression.UN_OP_CHANGE: {
				break;
			}
			default:{
				_indent += (start ? 4 : -4);
				break;
			}
			}
		}
	}

	public final void visit(final SqlFragment sql,
			final TempTableAttribute attr) throws XQueryException {
		throw new XQueryException("EX5203", ExtractorMessage.Messages, attr
				.toString());
	}

	public final void visit(final SqlFragment sql,
			final TableFunctionAttribute attr) throws XQueryException {
		throw new XQueryException("EX5203", ExtractorMessage.Messages, attr
				.toString());
	}

	/**
	 * @see {@link GenerateSqlVisitor#visit(Object,
	 * UTempTableAttribute)}
	 */
	public final void visit(final SqlFragment sql,
			final UTempTableAttribute arg) throws XQueryException {
		throw new XQueryException("EX5203", ExtractorMessage.Messages, arg
				.toString());
	}

	/**
	 * Visits {@code Attribute}.
	 * 
	 * @param sql
	 *           the {@code SqlFragment} to which to append.
	 * @param attr
	 *           the {@code Attribute} expression.
	 */
	public final void visit(SqlFragment sql, Attribute attr)
			throws XQueryException {
		throw new XQueryException("EX5203", ExtractorMessage.Messages, attr
				.toString());
	}

	/**
	 * Visits {@code TupleExpression}.
	 * 
	 * @param sql
	 *           the {@code SqlFragment} to which to append.
	 * @param arg
	 *           the {@code TupleExpression} expression.
	 */
	public final void visit(SqlFragment sql, TupleExpression arg)
			throws XQueryException {
		throw new XQueryException("EX5203", ExtractorMessage.Messages, arg
				.toString());
	}

	public final void visit(SqlFragment sql, BinOpDifference arg)
			throws XQueryException {
		assert (false) : "Unimplemented BinOpDifference";
	}

	public final void visit(SqlFragment sql, BinOpIntersect arg)
			throws XQueryException {
		assert (false) : "Unimplemented BinOpIntersect";
	}

	public final void visit(SqlFragment sql, BinOpCompareAny oper) throws XQueryException {
		assert (false) : "Unimplemented BinOpCompareAny";
	}

}
