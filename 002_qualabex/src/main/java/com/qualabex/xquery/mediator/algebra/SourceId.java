/*
 * Works out which data source can evaluate each part of a compiled XQuery algebra. A SourceId is
 * NONE (no single source can do it), BUILTIN (neutral, runs anywhere), FILE (the single XML
 * source), or a named external source of SQL, file or stream kind. Static helpers find the source
 * of input function calls and fold sources pairwise into one common source.
 * calculateAlgebraSourceIds repeats that fold over every algebra until nothing changes. The
 * supports overloads and two private visitors then decide whether a given source can evaluate each
 * operator and expression, stopping at the first failure. Results are cached when only one source
 * is involved.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.PassThroughInfo;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQSchemaType;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.XMLConnection;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The three singletons are compared by identity throughout, while external ids are compared with
 * equals on kind and name, so a new SourceId with the same name and kind stands for the same
 * source.
 */
public final class SourceId
{
	/**
	 * Kind codes accepted only by the public constructor; each sets exactly one of isSql, isFile
	 * and isStream.
	 */
	public static final int SQL = 1;
	public static final int FILE = 2;
	public static final int STREAM = 3;

	/**
	 * Internal kinds; only INTERNAL_EXTERNAL carries a name in externalId, the other three exist
	 * once each as the singletons below.
	 */
	private static final int INTERNAL_NONE = 1;
	private static final int INTERNAL_BUILTIN_XQUERY = 2;
	private static final int INTERNAL_FILE = 3;
	private static final int INTERNAL_EXTERNAL = 4;

	/**
	 * NONE absorbs every other source in getCommonSourceId and BUILTIN is its neutral element;
	 * FILE is returned for input functions when the prepare context reports a single XML source.
	 */
	public static final SourceId SOURCEID_NONE = new SourceId(INTERNAL_NONE);
	public static final SourceId SOURCEID_BUILTIN_XQUERY = new SourceId(INTERNAL_BUILTIN_XQUERY);
	public static final SourceId SOURCEID_FILE = new SourceId(INTERNAL_FILE);

	private int internalId;

	//
	// externalId is only set with internalId == INTERNAL_EXTERNAL
	//
	private String externalId;
	/**
	 * Kind flags; for singletons only SOURCEID_FILE has isFile set, so isSql(), isFile() and
	 * isStream() are all false for BUILTIN and NONE.
	 */
	private boolean isSql;
	private boolean isFile;
	private boolean isStream;

	/**
	 * Set through setStreamInfo after construction, and only for stream sources; getCommonSourceId
	 * compares these to order two equal stream sources.
	 */
	private StreamInfo streamInfo;

	/**
	 * Static counter used to build distinct source names for input calls whose target is not a
	 * literal; it is pre-incremented, so the first generated name ends in 1 and two such calls
	 * never yield equal sources.
	 */
	private static long DDTEKXML_ID = 0;

	/**
	 * Used only for the three singletons; only INTERNAL_FILE gets a kind flag.
	 */
	private SourceId(int internalId)
	{
		this.internalId = internalId;
		if (this.internalId == INTERNAL_FILE) {
			this.isFile = true;
			this.isSql = false;
			this.isStream = false;
		}
		else {
			this.isFile = false;
			this.isSql = false;
			this.isStream = false;
		}
	}

	/**
	 * Every instance built here is INTERNAL_EXTERNAL with the given name; the type decides the
	 * single kind flag. With assertions off, an unknown type leaves all three flags false.
	 */
	public SourceId(String sourceId, int type)
	{
		assert (sourceId != null);
		assert (type == SQL || type == FILE || type == STREAM);
		this.internalId = INTERNAL_EXTERNAL;
		this.externalId = sourceId;

		switch (type) {
			case SQL:
				this.isSql = true;
				this.isFile = false;
				this.isStream = false;
				break;

			case FILE:
				this.isSql = false;
				this.isFile = true;
				this.isStream = false;
				break;

			case STREAM:
				this.isSql = false;
				this.isFile = false;
				this.isStream = true;
				break;

			default:
				assert (false);
		}
	}

	public String getSourceId()
	{
		// Null for the singletons, which never set a name.
		return this.externalId;
	}

	public boolean isSql()
	{
		return this.isSql;
	}

	public boolean isFile()
	{
		return this.isFile;
	}

	public boolean isStream()
	{
		return this.isStream;
	}

	public void setStreamInfo(StreamInfo streamInfo)
	{
		// Precondition: this is a stream source and the info is not null.
		assert (streamInfo != null);
		assert (this.isStream);
		this.streamInfo = streamInfo;
	}

	public StreamInfo getStreamInfo()
	{
		// Callers must call setStreamInfo first; the getter does not build a default.
		assert (this.isStream);
		assert (this.streamInfo != null);
		return this.streamInfo;
	}

	/*
	 * If source1 equals source2, return a source that is the oldest source. 
	 */
	public
	static
	SourceId getCommonSourceId(SourceId source1, SourceId source2)
	{
		// Combines two sources into the one that can evaluate both. Worked cases: (BUILTIN, sql
		// "a") gives sql "a"; (sql "a", sql "a") gives the first argument; (sql "a", sql "b")
		// gives NONE; (sql "a", file "a") gives NONE because equals compares kinds; (FILE, file
		// "x") gives NONE because a singleton equals only itself.
		if (source1 == SOURCEID_NONE || source2 == SOURCEID_NONE) {
			return SOURCEID_NONE;
		}
		else if (source1 == SOURCEID_BUILTIN_XQUERY) {
			return source2;
		}
		else if (source2 == SOURCEID_BUILTIN_XQUERY) {
			return source1;
		}
		else if (source1.equals(source2)) {
			if (source1.isStream) {
				// The same object on both sides needs no ordering.
				if (source1 == source2) {
					// We do nothing
					return source1;
				}
				else {
					assert (source2.isStream);
					assert (source1.getStreamInfo() != null);
					assert (source2.getStreamInfo() != null);
					assert (source1.getStreamInfo() != source2.getStreamInfo());

					StreamInfo streamInfo1 = source1.getStreamInfo();
					StreamInfo streamInfo2 = source2.getStreamInfo();
					// When one stream is an ancestor of the other and that other has no following
					// streams, the ancestor side is kept.
					if (AlgebraUtil.isAncestor(streamInfo1, streamInfo2) &&
						streamInfo2.getAllNext().isEmpty()) {
						// We return the oldest source
						return source1;
					}
					else if (AlgebraUtil.isAncestor(streamInfo2, streamInfo1) &&
							 streamInfo1.getAllNext().isEmpty()) {
						// We return the oldest source
						return source2;
					}
					else if (streamInfo1.getPrevious() == streamInfo2.getPrevious() &&
							 streamInfo1.getAllNext().isEmpty() &&
							 streamInfo2.getAllNext().isEmpty()) {
						// We return the next of the stream
						StreamInfo previous = source1.getStreamInfo().getPrevious();
						// For two leaf siblings under one previous stream, whichever comes first
						// in the previous stream's next collection wins.
						Iterator it = previous.getAllNext().iterator();
						while (it.hasNext()) {
							StreamInfo next = (StreamInfo) it.next();
							if (next == streamInfo1) {
								return source1;
							}
							if (next == streamInfo2) {
								return source2;
							}
						}
						assert (false);
					}
					else {
						// Streams that are neither ancestor-and-leaf nor leaf siblings cannot
						// share a source.
						return SOURCEID_NONE;
					}
				}
			}
			// Reached for equal non-stream sources and for equal singletons (FILE with FILE),
			// returning the first argument.
			return source1;
		}
		else {
			return SOURCEID_NONE;
		}
	}
	
	/**
	 * Folds a list left to right and stops at the first NONE. Example: [sql "a", BUILTIN, sql "a"]
	 * gives sql "a"; [sql "a", sql "b", sql "c"] gives NONE after the second element, leaving the
	 * third unread. An empty list gives BUILTIN.
	 */
	static
	SourceId getCommonSourceId(List sourceIds)
	{
		// Get the common source from the sourceId(s)
		if (sourceIds.isEmpty()) {
			// We do not depend on anything which means that we can be
			// evaluated in the any source
			return SOURCEID_BUILTIN_XQUERY;
		}
		else {
			Iterator i = sourceIds.iterator();
			SourceId commonSourceId = (SourceId)i.next();
			while (i.hasNext()) {
				commonSourceId = getCommonSourceId(commonSourceId, (SourceId)i.next());
				if (commonSourceId == SOURCEID_NONE) {
					// We cannot do anything more, we can stop
					break;
				}
			}
			return commonSourceId;
		}
	}

	/**
	 * Same fold as above, but each element is the source mapped to a variable name; an empty
	 * variable set gives BUILTIN.
	 */
	static
	SourceId getCommonSourceId(Map map, Set variables)
	{
		if (variables.isEmpty()) {
			return SOURCEID_BUILTIN_XQUERY;
		}
		else {
			Iterator i = variables.iterator();
			SourceId commonSourceId = (SourceId) map.get((String)i.next());
			while (i.hasNext()) {
				commonSourceId = getCommonSourceId(commonSourceId, (SourceId) map.get((String)i.next()));
				if (commonSourceId == SOURCEID_NONE) {
					// We cannot do anything more, we can stop
					break;
				}
			}
			return commonSourceId;
		}
	}

	/*
	 * Returns the common source defined in the algebras
	 * used from the operator.
	 */
	static
	SourceId getCommonSourceId(AlgebraPrepareContext algebraPrepareContext,
							   XOperator operator)
		throws XQueryException
	{
		assert (algebraPrepareContext != null);
		assert (operator != null);

		// The visitor starts at BUILTIN and needs the prepare context to look up the source ids of
		// other algebras and functions.
		GetCommonSourceIdVisitor visitor = new GetCommonSourceIdVisitor();
		visitor.algebraPrepareContext = algebraPrepareContext;
		operator.accept(visitor);
		return visitor.sourceId;
	}

	/**
	 * A subtree's source must also cover the sources bound to the variables it reads from outside,
	 * so both results are folded together.
	 */
	static
	SourceId getCommonSourceId(Map variableToSourceIdMapping,
							   AlgebraPrepareContext algebraPrepareContext,
							   XOperator operator)
		throws XQueryException
	{
		assert (variableToSourceIdMapping != null);
		assert (algebraPrepareContext != null);
		assert (operator != null);

		SourceId sourceId1 = getCommonSourceId(algebraPrepareContext, operator);
		SourceId sourceId2 = getCommonSourceId(variableToSourceIdMapping,
											   operator.allExternalVariables);
		return getCommonSourceId(sourceId1, sourceId2);
	}

	/**
	 * Pre-order visitor that folds into sourceId the sources of XSource operators, XFunction
	 * calls, labeled XProject operators and non-external prolog variables. Once sourceId is NONE,
	 * the container operators below skip their remaining children.
	 */
	static
	private
	class GetCommonSourceIdVisitor extends AlgebraPreOrderVisitor
	{
		SourceId sourceId;
		AlgebraPrepareContext algebraPrepareContext;

		GetCommonSourceIdVisitor()
		{
			// BUILTIN is the neutral start, so an operator tree with no sourced leaves reports
			// BUILTIN.
			this.sourceId = SourceId.SOURCEID_BUILTIN_XQUERY;
			this.algebraPrepareContext = null;
		}


		public
		void visit(XDeclare operator)
			throws XQueryException
		{
			// Only prolog variables that are not external contribute, through the source id
			// already stored on their algebra; this override does not descend into the XDeclare's
			// children.
			final Iterator i = operator.getVariables().entrySet().iterator();
			while (i.hasNext()) {
				final Map.Entry entry = (Map.Entry)i.next();
				final VarDecl varDecl = ((XDeclare.Var)entry.getValue()).getVarDecl();
				if (varDecl.isProlog() && !varDecl.isExternal()) {
					final SourceId sourceId = algebraPrepareContext.getAlgebra((String)entry.getKey()).getSourceId();
					assert (sourceId != null);
					this.sourceId = SourceId.getCommonSourceId(this.sourceId, sourceId);
				}
			}
		}

		public
		void visit(XDJoin operator)
			throws XQueryException
		{
			// The right child is skipped when the left already produced NONE; the result could not
			// change.
			if (sourceId != SourceId.SOURCEID_NONE) {
				operator.getLeftChild().accept(this);
			}
			if (sourceId != SourceId.SOURCEID_NONE) {
				operator.getRightChild().accept(this);
			}
		}

		public
		void visit(XEvery operator)
			throws XQueryException
		{
			final int size = operator.size();
			// The loop condition stops at the first child that turns the fold into NONE.
			for (int i=0; i < size && sourceId != SourceId.SOURCEID_NONE; i++) {
				operator.getChild(i).accept(this);
			}
		}

		public
		void visit(XFunction operator)
			throws XQueryException
		{
			assert (algebraPrepareContext != null);
			// The function's source comes from AlgebraUtil, which reads the called algebra's
			// current source during the fixed-point iteration.
			final SourceId sourceId = AlgebraUtil.getSourceId(operator,
															  algebraPrepareContext);
			assert (sourceId != null);
			this.sourceId = SourceId.getCommonSourceId(this.sourceId, sourceId);
		}

		public
		void visit(XIf operator)
			throws XQueryException
		{
			// Only the then and else children are visited by this override.
			if (sourceId != SourceId.SOURCEID_NONE) {
				operator.getThenChild().accept(this);
			}
			if (sourceId != SourceId.SOURCEID_NONE) {
				operator.getElseChild().accept(this);
			}
		}

		public
		void visit(XJoin operator)
			throws XQueryException
		{
			if (sourceId != SourceId.SOURCEID_NONE) {
				operator.getLeftChild().accept(this);
			}
			if (sourceId != SourceId.SOURCEID_NONE) {
				operator.getRightChild().accept(this);
			}
		}

		/*
		 * HINT:
		 *
		 * Below you see that XProject is treated as XFunction if
		 * the operator has an associated SourceInfo,
		 * otherwise as a sequence.
		 */

		public
		void visit(XProject operator)
			throws XQueryException
		{
			// A labeled XProject already has a source decided for its whole subtree, so that
			// source is used without descending.
			if (operator.getSourceInfo() != null) {
				final SourceId sourceId = operator.getSourceInfo().getSourceId();
				assert (sourceId != SourceId.SOURCEID_NONE);
				this.sourceId = SourceId.getCommonSourceId(this.sourceId, sourceId);
			}
			else {
				super.visit(operator);
			}
		}

		public
		void visit(XSequence operator)
			throws XQueryException
		{
			final int size = operator.size();
			// Same early stop on NONE as for XEvery.
			for (int i=0; i < size && sourceId != SourceId.SOURCEID_NONE; i++) {
				operator.getChild(i).accept(this);
			}
		}

		public
		void visit(XSome operator)
			throws XQueryException
		{
			final int size = operator.size();
			for (int i=0; i < size && sourceId != SourceId.SOURCEID_NONE; i++) {
				operator.getChild(i).accept(this);
			}
		}

		public
		void visit(XSource operator)
			throws XQueryException
		{
			// Source operators carry their own source, which is never NONE.
			final SourceId sourceId = operator.getSourceId();
			assert (sourceId != SourceId.SOURCEID_NONE);
			this.sourceId = SourceId.getCommonSourceId(this.sourceId, sourceId);
		}
	}

	/*
	 * Returns the common source of all input functions of the query.
	 */
	public
	static
	SourceId getCommonSourceId(AlgebraPrepareContext algebraPrepareContext)
		throws XQueryException
	{
		// Runs before any algebra exists (no algebras in the context) and folds the sources of all
		// input function calls in the static context, stopping at NONE. A call for which
		// getSourceId returns null is ignored, unless the fold is currently a file source, where
		// it turns the result into NONE.
		assert (algebraPrepareContext != null);
		assert (algebraPrepareContext.getStaticContext() != null);
		assert (algebraPrepareContext.getStaticContext().getInputFunctions() != null);
		assert (algebraPrepareContext.getNrOfAlgebras() == 0);

		SourceId sourceId = SOURCEID_BUILTIN_XQUERY;
		final Iterator i = algebraPrepareContext.getStaticContext().getInputFunctions();
		while (i.hasNext() && !sourceId.equals(SOURCEID_NONE)) {
			final FunctionCall f = (FunctionCall)i.next();
			final SourceId s = getSourceId(algebraPrepareContext, f);
			if (s != null) {
				sourceId = getCommonSourceId(sourceId, s);
			}
			else if (sourceId.isFile()) {
				assert (f.isSQLAdaptorExtension());
				sourceId = SOURCEID_NONE;
			}
		}
		return sourceId;
	}

	/*
	 * Returns the source of the input function, or null when the
	 * function is not an input function.
	 */
	public
	static
	SourceId getSourceId(AlgebraPrepareContext algebraPrepareContext,
						 FunctionCall expression)
		throws XQueryException
	{
		assert (algebraPrepareContext != null);
		assert (algebraPrepareContext.getSourceIdentifier() != null);
		assert (expression != null);

		// Each input function kind maps to a source; doc, file collections, node-type external
		// functions and the HTTP call all collapse to SOURCEID_FILE in single-XML-source mode.
		if (ExprUtil.isFnDoc(expression)) {
			if (algebraPrepareContext.getXMLSingleSource()) {
				return SOURCEID_FILE;
			}
			// Literal argument
			if (expression.getArguments().get(0).getExpressionKind() == Expression.LITERAL) {
				final String name = ((Literal)expression.getArguments().get(0)).getCharacters();
				assert (name != null);
				final String sourceName = algebraPrepareContext.getSourceIdentifier().getSourceNameDocument(name);
				assert (sourceName != null);
				return new SourceId(sourceName, FILE);
			}
			final String sourceName = "DDTEKXML" + (++DDTEKXML_ID);
			return new SourceId(sourceName, FILE);
		}
		else if (ExprUtil.isDatabaseCollection(expression)) {
			// The first argument is read as a Literal naming the collection, which the source
			// identifier resolves to an SQL source.
			final String name = ((Literal)expression.getArguments().get(0)).getCharacters();
			assert (name != null);
			final String sourceName = algebraPrepareContext.getSourceIdentifier().getSourceNameCollection(name);
			assert (sourceName != null);
			return new SourceId(sourceName, SQL);
		}
		else if (ExprUtil.isFileCollection(expression)) {
			if (algebraPrepareContext.getXMLSingleSource()) {
				return SOURCEID_FILE;
			}
			assert (expression.nrOfArguments() <= 1);
			// Without arguments every such call maps to one fixed source name, so they all share a
			// source.
			if (expression.nrOfArguments() == 0) {
				final String sourceName = "ellefen://default-dir";
				return new SourceId(sourceName, FILE);
			}
			// Literal argument
			if (expression.getArguments().get(0).getExpressionKind() == Expression.LITERAL) {
				// A literal directory name is resolved through the source identifier; otherwise a
				// fresh generated name is used, as for doc.
				final String name = ((Literal)expression.getArguments().get(0)).getCharacters();
				assert (name != null);
				final String sourceName = algebraPrepareContext.getSourceIdentifier().getSourceNameDirectory(name);
				assert (sourceName != null);
				return new SourceId(sourceName, FILE);
			}
			final String sourceName = "DDTEKXML" + (++DDTEKXML_ID);
			return new SourceId(sourceName, FILE);
		}
		else if (ExprUtil.isSqlTableFunction(expression, algebraPrepareContext)) {
			// The function's local name is resolved to the SQL source that holds the table
			// function.
			final String name = expression.getName().getLocalPart();
			assert (name != null);
			final String sourceName = algebraPrepareContext.getSourceIdentifier().getSourceNameSqlTableFunction(name);
			assert (sourceName != null);
			return new SourceId(sourceName, SQL);
		}
		else if (ExprUtil.isEJFNodeType(expression)) {
			if (algebraPrepareContext.getXMLSingleSource()) {
				return SOURCEID_FILE;
			}
			// The function's local name itself becomes the file source name, with no resolving
			// step.
			final String name = expression.getName().getLocalPart();
			assert (name != null);
			return new SourceId(name, FILE);
		}
		else if (ExprUtil.isSqlInsert(expression)) {
			// SQL insert, delete and update target the source of the table they change.
			final String name = getSourceFromInsert(expression, algebraPrepareContext);
			assert (name != null);
			return new SourceId(name, SQL);
		}
		else if (ExprUtil.isSqlDelete(expression)) {
			final String name = getSourceFromDelete(expression, algebraPrepareContext);
			assert (name != null);
			return new SourceId(name, SQL);
		}
		else if (ExprUtil.isSqlUpdate(expression)) {
			final String name = getSourceFromUpdate(expression, algebraPrepareContext);
			assert (name != null);
			return new SourceId(name, SQL);
		}
		else if (ExprUtil.isSqlAdapterExtension(expression)) {
			// With exactly one SQL adapter configuration the call belongs to that SQL source;
			// otherwise it is left to BUILTIN.
			final String name = getSourceFromSqlAdapterExtension(algebraPrepareContext);
			if (name != null) {
				return new SourceId(name, SQL);
			}
			return SOURCEID_BUILTIN_XQUERY;
		}
		else if (ExprUtil.isElleFenHttp(expression)) {
			if (algebraPrepareContext.getXMLSingleSource()) {
				return SOURCEID_FILE;
			}
			final String sourceName = "DDTEKXML" + (++DDTEKXML_ID);
			return new SourceId(sourceName, FILE);
		}
		// Null tells callers this call is not an input function.
		return null;
	}

	/*
	 * Returns the source of an external variable of node type.
	 */
	public
	static
	SourceId getSourceId(AlgebraPrepareContext algebraPrepareContext,
						 VarName expression)
		throws XQueryException
	{
		assert (algebraPrepareContext != null);
		assert (expression != null);
		assert (ExprUtil.isExtVarNodeType(expression));

		// Single-XML-source mode maps every node-typed external variable to SOURCEID_FILE;
		// otherwise the variable's local name is the file source name, so variables with the same
		// local name share one source.
		if (algebraPrepareContext.getXMLSingleSource()) {
			return SOURCEID_FILE;
		}
		final String name = expression.getName().getLocalPart();
		return new SourceId(name, FILE);
	}

	/*
	 * Returns the source name of the table targeted by a SQL
	 * insert, delete or update.
	 */
	public
	static
	String getSourceFromSqlUpdate(FunctionCall functionCall,
								  AlgebraPrepareContext algebraPrepareContext)
		throws XQueryException
	{
		assert (functionCall != null);
		assert (algebraPrepareContext != null);

		// Anything that is not an insert or delete is treated as an update.
		if (ExprUtil.isSqlInsert(functionCall)) {
			return getSourceFromInsert(functionCall, algebraPrepareContext);
		}
		else if (ExprUtil.isSqlDelete(functionCall)) {
			return getSourceFromDelete(functionCall, algebraPrepareContext);
		}
		else {
			assert (ExprUtil.isSqlUpdate(functionCall));
			return getSourceFromUpdate(functionCall, algebraPrepareContext);
		}
	}

	private
	static
	String getSourceFromInsert(FunctionCall functionCall,
							   AlgebraPrepareContext algebraPrepareContext)
		throws XQueryException
	{
		assert (functionCall != null);
		assert (ExprUtil.isSqlInsert(functionCall));
		assert (algebraPrepareContext != null);
		// Insert needs at least three arguments, and the first is the literal table name, which is
		// resolved like a collection name.
		final ExpressionList arguments = functionCall.getArguments();
		assert (arguments != null);
		assert (arguments.size() >= 3);
		final Expression table = arguments.get(0);
		final String name = ((Literal)table).getCharacters();
		assert (name != null);

		final String sourceName = algebraPrepareContext.getSourceIdentifier().getSourceNameCollection(name);
		assert (sourceName != null);
		return sourceName;
	}

	private
	static
	String getSourceFromDelete(FunctionCall functionCall,
							   AlgebraPrepareContext algebraPrepareContext)
		throws XQueryException
	{
		assert (functionCall != null);
		assert (ExprUtil.isSqlDelete(functionCall));
		assert (algebraPrepareContext != null);
		// Delete takes exactly one argument, a variable whose element type names the row type of
		// the target table.
		final ExpressionList arguments = functionCall.getArguments();
		assert (arguments != null);
		assert (arguments.size() == 1);
		final VarName arg = (VarName)arguments.get(0);

		final String sourceName = getSourceFromXQType(arg.getXQType(),
													  algebraPrepareContext);
		assert (sourceName != null);
		return sourceName;
	}

	private
	static
	String getSourceFromUpdate(FunctionCall functionCall,
							   AlgebraPrepareContext algebraPrepareContext)
		throws XQueryException
	{
		assert (functionCall != null);
		assert (ExprUtil.isSqlUpdate(functionCall));
		assert (algebraPrepareContext != null);
		// Update takes at least three arguments; the first is the variable whose type names the
		// row type.
		final ExpressionList arguments = functionCall.getArguments();
		assert (arguments != null);
		assert (arguments.size() >= 3);
		final VarName arg = (VarName)arguments.get(0);

		final String sourceName = getSourceFromXQType(arg.getXQType(),
													  algebraPrepareContext);
		assert (sourceName != null);
		return sourceName;
	}

	private
	static
	String getSourceFromXQType(XQType xqtype,
							   AlgebraPrepareContext algebraPrepareContext)
		throws XQueryException
	{
		assert (xqtype != null);
		assert (xqtype.isElement());
		assert (algebraPrepareContext != null);
		assert (algebraPrepareContext.getSourceIdentifier() != null);

		// The row type is the local part of the schema type name of the first element type in the
		// variable's type; the source identifier maps that row type to its source.
		final XQSchemaType xqSchemaType = TypeVisitor.getFirstElementType(xqtype).
			getSchemaType();
		final QName qname = xqSchemaType.getQName();
		final String rowTypeName = qname.getLocalPart();
		assert (rowTypeName != null);

		final String sourceName = algebraPrepareContext.getSourceIdentifier().getSourceNameRowType(rowTypeName);
		assert (sourceName != null);
		return sourceName;
	}

	/*
	 * When there is exactly one SQL adapter configuration, its name
	 * is returned, otherwise null.
	 */
	public
	static
	String getSourceFromSqlAdapterExtension(AlgebraPrepareContext algebraPrepareContext)
	{
		assert (algebraPrepareContext != null);
		assert (algebraPrepareContext.getSourceIdentifier() != null);

		String sourceName = null;

		// Null is returned both with no adapter configuration and with several, so callers cannot
		// tell these two cases apart.
		if (AlgebraUtil.isOneSqlAdapterConfig(algebraPrepareContext)) {
			SqlAdapterConfig sqlAdapterConfig =
				AlgebraUtil.getSqlAdapterConfig(algebraPrepareContext);
			sourceName = sqlAdapterConfig.getName();
			assert (sourceName != null);
		}

		return sourceName;
	}


	/**
	 *
	 * Calculates all algebra specific source information.
	 */
	public static
	void calculateAlgebraSourceIds(AlgebraPrepareContext algebraPrepareContext)
		throws XQueryException
	{
		// Computes every algebra's source id to a fixed point: all start at BUILTIN, then each
		// pass recomputes each algebra from its tree, which reads the current ids of other
		// algebras through function calls and prolog variables. Example: main reads global $v
		// whose algebra uses sql "a"; if main is visited first, pass one leaves it BUILTIN and
		// sets $v to sql "a", pass two sets main to sql "a", and pass three changes nothing and
		// ends the loop.
		assert (algebraPrepareContext != null);

		// We start by defintion without any dependencies
		Iterator iter = algebraPrepareContext.getAlgebras();
		while (iter.hasNext()) {
			Algebra algebra = algebraPrepareContext.getAlgebra((String)iter.next());
			algebra.setSourceId(SOURCEID_BUILTIN_XQUERY);
		}

		// Now we iterate until the sourceId no longer changes
		boolean stable;
		do {
			stable = true;

			iter = algebraPrepareContext.getAlgebras();
			while (iter.hasNext()) {
				Algebra algebra = algebraPrepareContext.getAlgebra((String)iter.next());

				SourceId before = algebra.getSourceId();
				SourceId after =
					SourceId.getCommonSourceId(algebraPrepareContext,
											   algebra.getRoot());

				// For singletons equals is identity, so BUILTIN staying BUILTIN counts as
				// unchanged; any change forces one more full pass.
				if (!before.equals(after)) {
					algebra.setSourceId(after);
					stable = false;
				}
			}
		} while(!stable);
	}

	/**
	 * Checks whether the source supports a value of the type <code>xqtype</code>.
	 * @param sourceId A source.
	 * @param xqtype The type to check if supported by the <code>sourceId</code>.
	 * @param algebraPrepareContext A valid algebra prepare context that holds everything we need
	 * to know about the environment for instance other algebras, expressions, binding
	 * source information and so on.
	 * @return True if supported, otherwise false.
	 * @throws XQueryException
	 */
	public static
	boolean supports(SourceId sourceId,
					 XQType xqtype,
					 AlgebraPrepareContext algebraPrepareContext)
		throws XQueryException
	{
		// Decides whether a value of the given type can be handed to the source. NONE never
		// accepts; BUILTIN, FILE, external file and stream always accept. An SQL source accepts a
		// single item (ONE or ZERO_OR_ONE) if its connection supports the type, and a sequence
		// only when sequences of external variables are enabled and the connection has temp tables
		// and supports the type. Example: xs:integer* with that option off gives false.
		assert (sourceId != null);
		assert (xqtype != null);
		assert (algebraPrepareContext != null);

		boolean sqlExternalVariableSequences =
			algebraPrepareContext.getSqlExternalVariableSequences();

		boolean support = false;

		switch (sourceId.internalId) {
			case INTERNAL_NONE:
				support = false;
				break;

			// BUILTIN falls through to the FILE case on purpose.
			case INTERNAL_BUILTIN_XQUERY:

			case INTERNAL_FILE:
				support = true;
				break;

			case INTERNAL_EXTERNAL:
				if (sourceId.isFile) {
					support = true;
				}
				else if (sourceId.isStream) {
					support = true;
				}
				else {
					assert (sourceId.isSql);
					final int quantifier = xqtype.quantifier();
					final XMLConnection xmlConnection =
						AlgebraUtil.getXMLConnection(algebraPrepareContext,
													 sourceId.externalId);
					if (quantifier == Quantifier.ONE || quantifier == Quantifier.ZERO_OR_ONE) {
						support = xmlConnection.supportsXqType(xqtype);
					}
					else if (sqlExternalVariableSequences) {
						support = xmlConnection.supportsTempTable() &&
							xmlConnection.supportsXqType(xqtype);
					}
				}
				break;

			default:
				assert (false);
				break;
		}

		return support;
	}

	/**
	 * Checks whether the <code>sourceId</code> supports the function <code>operator</code>.
	 */
	public static
	boolean supports(SourceId sourceId,
					 XFunction operator,
					 AlgebraPrepareContext algebraPrepareContext)
		throws XQueryException
	{
		// Each top-level check starts a fresh set of visited algebras, used to stop recursion
		// through mutually calling functions.
		return supports(sourceId, operator, algebraPrepareContext, new HashSet());
	}

	private static
	boolean supports(SourceId sourceId,
					 XFunction operator,
					 AlgebraPrepareContext algebraPrepareContext,
					 Set visitedAlgebras)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (operator != null);
		assert (algebraPrepareContext != null);
		assert (visitedAlgebras != null);

		// For a single non-stream source a result cached on the operator is returned at once.
		final boolean isSingleSource = AlgebraUtil.isSingleSource(sourceId);

		if (isSingleSource && !sourceId.isStream) {
			final Boolean isSupportedBySource =
				AlgebraUtil.getExpressionSupportedBySource(operator, sourceId);
			if (isSupportedBySource != null) {
				return isSupportedBySource.booleanValue();
			}
		}

		boolean isSupported = false;

		// The cases are tried in order: streams never support functions; SQL table functions only
		// on their own source; fn:put never; adapter extensions and SQL updates only on external
		// SQL; external functions on BUILTIN or any file source; pass-through functions by their
		// declaration; other functions by their algebra.
		if (sourceId.isStream) {
			// We do not check the expression in the function,
			// so we return false
			isSupported = false;
		}
		else if (ExprUtil.isSqlTableFunction(operator.getExpression(),
											 algebraPrepareContext)) {
			SourceId sourceIdSqlTableFunction =
				getSourceId(algebraPrepareContext, (FunctionCall)operator.getExpression());
			isSupported = sourceId.equals(sourceIdSqlTableFunction);
		}
		else if (ExprUtil.isFnPut(operator.getExpression())) {
			isSupported = false;
		}
		else if (operator.isSqlAdapterExtension()) {
			isSupported = (sourceId.internalId == INTERNAL_EXTERNAL && sourceId.isSql );
		}
		else if (operator.isSqlUpdate()) {
			isSupported = (sourceId.internalId == INTERNAL_EXTERNAL && sourceId.isSql );
		}
		else if (operator.isExternal()) {
			// isFile is true for both SOURCEID_FILE and external file sources.
			isSupported = (sourceId.internalId == INTERNAL_BUILTIN_XQUERY || sourceId.isFile);
		}
		else if (operator.isPassThrough()) {
			final PassThroughInfo passThroughInfo = operator.getPassThroughInfo();
			isSupported = supports(sourceId,
								   operator,
								   algebraPrepareContext,
								   passThroughInfo);
		}
		else {
			Algebra algebra = null;

			switch (sourceId.internalId) {
				case INTERNAL_NONE:
					isSupported = false;
					break;

				case INTERNAL_BUILTIN_XQUERY:
					algebra = (algebra == null) ? algebraPrepareContext.getAlgebra(operator.getName()) : algebra;
					isSupported = (!algebra.hasMediatorEvaluatePragma() &&
								   !operator.isUpdating());
					break;

				case INTERNAL_FILE:
				case INTERNAL_EXTERNAL:
				{
					final SourceId algebraId = algebraPrepareContext.getAlgebra(operator.getName()).getSourceId();
					assert (algebraId != null);
					isSupported = getCommonSourceId(sourceId, algebraId).equals(sourceId);
					break;
				}

				default:
					assert (false);
					break;
			}

			// Recurse down to the the root to see if it
			// is supported by the source
			if (isSupported) {
				algebra = (algebra == null) ? algebraPrepareContext.getAlgebra(operator.getName()) : algebra;
				isSupported = AlgebraSupportedBySource.isSupportedBySource(sourceId,
																		   algebra,
																		   visitedAlgebras);
			}
		}

		// Only cache the result, if we are sure that we have always the same
		// (technically narrower that trying to cache all), we only cache when
		// we only have one source believe
		if (isSingleSource && !sourceId.isStream &&
			AlgebraUtil.getExpressionSupportedBySource(operator, sourceId) == null) {
			AlgebraUtil.setExpressionSupportedBySource(operator, sourceId, isSupported);
		}

		return isSupported;
	}

	/**
	 * Checks whether the <code>sourceId</code>supports
	 * the pass through function.
	 * @param sourceId
	 * @param operator
	 * @param algebraPrepareContext
	 * @param passThroughInfo
	 * @return True if supported by the source
	 * @throws XQueryException
	 */
	private static
	boolean supports(SourceId sourceId,
					 XFunction operator,
					 AlgebraPrepareContext algebraPrepareContext,
					 PassThroughInfo passThroughInfo)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (operator != null);
		assert (operator.isPassThrough());
		assert (operator.getPassThroughInfo() != null);
		assert (operator.getPassThroughInfo() == passThroughInfo);
		assert (algebraPrepareContext != null);

		boolean isSupported = false;
		// Adapter extensions need an external SQL source; file and SQL sources check the
		// declaration; of the remaining sources only BUILTIN accepts.
		if (passThroughInfo.isSqlAdapterExtension()) {
			isSupported = (sourceId.internalId == INTERNAL_EXTERNAL && sourceId.isSql);
		}
		else if (sourceId.isFile || sourceId.isSql) {
			final FunctionCall functionCall = (FunctionCall)operator.getExpression();
			final FunctionDecl functionDecl = ExprUtil.getFunctionDecl(functionCall);
			isSupported = supports(sourceId,
								   functionDecl,
								   passThroughInfo,
								   algebraPrepareContext);
		}
		else {
			// External and other functions are not supported for
			// other source types.
			isSupported = (sourceId == SOURCEID_BUILTIN_XQUERY);
		}
		return isSupported;
	}


	/**
	 *
	 * Checks whether the <code>sourceId</code> supports all variables defined
	 * in <code>operator</code>.
	 *
	 * @param sourceId
	 * @param operator
	 * @param algebra
	 * @return all supported names of the variables.
	 * @throws XQueryException
	 */
	public static
	Set supports(SourceId sourceId,
				 XDeclare operator,
				 Algebra algebra)
		throws XQueryException
	{
		// No visited set is passed down; each variable's algebra check starts its own.
		return supports(sourceId, operator, algebra, null);
	}

	private static
	Set supports(SourceId sourceId,
				 XDeclare operator,
				 Algebra algebra,
				 Set visitedAlgebras)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (operator != null);
		assert (algebra != null);
		assert (algebra.getAlgebraPrepareContext() != null);

		// Returns the target names of the supported prolog variables; local variables are never
		// added, and an empty set means none is supported.
		final Set supportedVariables = new HashSet();
		final Iterator iter = operator.getVariables().values().iterator();

		while (iter.hasNext()) {
			final XDeclare.Var var = (XDeclare.Var)iter.next();

			if (var.isProlog()) {
				final VarDecl varDecl = var.getVarDecl();

				if (supportsGlobalVariable(sourceId, varDecl, algebra, visitedAlgebras)) {
					final String targetVariable = var.getTargetVariable();
					supportedVariables.add(targetVariable);
				}
			}
		}

		return supportedVariables;
	}

	/**
	 *
	 * Returns true when the source 'supports' the global variable
	 * <code>varDecl</code>.
	 * @param sourceId
	 * @param varDecl
	 * @param algebra
	 * @param visitedAlgebras
	 * @return
	 * @throws XQueryException
	 */
	private static
	boolean supportsGlobalVariable(SourceId sourceId,
								   VarDecl varDecl,
								   Algebra algebra,
								   Set visitedAlgebras)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (varDecl != null);
		assert (varDecl.isProlog());
		assert (algebra != null);
		assert (algebra.getAlgebraPrepareContext() != null);

		// External variables are checked by their declared type only. A variable without an
		// algebra is accepted at once. Otherwise its algebra must be scope-insensitive or called
		// once and also supported by the source; failing that, the type check is tried. As a last
		// step an SQL-update algebra accepts variables it writes back to its SQL source.
		final String name = varDecl.getName().getLocalPart();
		final AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();

		boolean support = true;

		if (varDecl.isExternal()) {
			// We only check the type of the variable
			final XQType varDeclType = varDecl.getXQTypeOrNone();
			support = supports(sourceId,
							   varDeclType,
							   algebraPrepareContext);
		}
		else {
			final Algebra algebraVarDecl =
				algebraPrepareContext.getAlgebra(name);

			// This early return also skips the SQL update step at the end.
			if (algebraVarDecl == null) {
				// No algebra for this variable, so we can safely
				// return true, all usage checks should be done elsewhere.
				return true;
			}
			else {
				// A scope-sensitive algebra evaluated more than once could depend on the place it
				// is used, so it is only pushed when called once.
				support = (
					!algebraVarDecl.isScopeSensitive() ||
					algebraVarDecl.isCalledOnce()
					) && supports(sourceId, algebraVarDecl);

				if (!support) {
					// Fall back to checking the type of the variable
					final XQType varDeclType = varDecl.getXQTypeOrNone();
					support = supports(sourceId,
									   varDeclType,
									   algebraPrepareContext);
				}
			}
		}

		// if SQL may not only check whether to be computed at the source,
		// but whether it may put back to the source
		if (!support && sourceId.isSql() && algebra.isSqlUpdate()) {
			final Set allVariablesSqlUpdate =
				AlgebraUtil.getAllVariablesSqlUpdate(algebra);
			assert (allVariablesSqlUpdate != null);
			support = allVariablesSqlUpdate.contains(name);
		}

		return support;
	}

	/**
	 *
	 * Checks whether <code>sourceId</code> supports all ancesterors of declarations.
	 * @param sourceId
	 * @param algebra
	 * @return true it the source supports the algebra
	 * @throws XQueryException
	 */
	public static
	boolean supports(SourceId sourceId,
					 Algebra algebra)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (algebra != null);
		// A fresh visited set per public call, as for functions.
		return supports(sourceId, algebra, new HashSet());
	}

	private static
	boolean supports(SourceId sourceId,
					 Algebra algebra,
					 Set visitedAlgebras)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (algebra != null);
		assert (visitedAlgebras != null);

		return AlgebraSupportedBySource.isSupportedBySource(sourceId,
															algebra,
															visitedAlgebras);
	}

	/**
	 * Checks whether the <code>sourceId</code> supports
	 * the <code>operator</code> evaluate.
	 *
	 * @param sourceId
	 * @param operator
	 * @param algebra
	 * @return return true if supported, otherwise false
	 * @throws XQueryException
	 */
	public static
	boolean supports(SourceId sourceId,
					 XEvaluate operator,
					 Algebra algebra)
		throws XQueryException
	{
		// Passing null lets the expression visitor create a visited set only when it reaches a
		// user function.
		return supports(sourceId, operator, algebra, null);
	}

	private static
	boolean supports(SourceId sourceId,
					 XEvaluate operator,
					 Algebra algebra,
					 Set visitedAlgebras)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (sourceId != SOURCEID_NONE);
		assert (operator != null);
		assert (algebra != null);

		final boolean isSingleSource = AlgebraUtil.isSingleSource(sourceId);

		if (isSingleSource && !sourceId.isStream) {
			final Boolean isSupportedBySource =
				AlgebraUtil.getExpressionSupportedBySource(operator, sourceId);
			if (isSupportedBySource != null) {
				return isSupportedBySource.booleanValue();
			}
		}

		boolean isSupported = true;
		if (operator.getExpression().hasMediatorEvaluatePragma()) {
			isSupported = false;
		}
		else {
			isSupported =
				ExpressionSupportedBySource.isSupportedBySource(sourceId,
																operator.getExpression(),
																operator.getOperatorKind(),
																operator.getAllDeclaredVariables(),
																algebra,
																visitedAlgebras);
		}

		// Only cache the result, if we are sure that we have always the same
		// (technically narrower that trying to cache all), we only cache when
		// we only have one source believe
		if (isSingleSource && !sourceId.isStream) {
			// Unlike the function check, the write is unconditional and replaces any earlier
			// cached value.
			AlgebraUtil.setExpressionSupportedBySource(operator, sourceId, isSupported);
		}

		return isSupported;
	}

	/*
	 * Returns true if supported, otherwise false.
	 */
	public static
	boolean supports(SourceId sourceId,
					 XEvery operator)
	{
		assert (sourceId != null);
		assert (operator != null);

		if (sourceId.isStream) {
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the source supports the operator. This means that
	 * we check the expression and the relationship.
	 *
	 * @param sourceId
	 * @param operator
	 * @param algebra
	 * @param allVariablesUsedOnce
	 * @return true if supported otherwise false
	 * @throws XQueryException
	 */
	public static
	boolean supports(SourceId sourceId,
					 XJoinOperator operator,
					 Algebra algebra,
					 Set allVariablesUsedOnce)
		throws XQueryException
	{
		// allVariablesUsedOnce must be given for stream sources; other sources do not read it.
		return supports(sourceId, operator, algebra, null, allVariablesUsedOnce);
	}

	private static
	boolean supports(SourceId sourceId,
					 XJoinOperator operator,
					 Algebra algebra,
					 Set visitedAlgebras,
					 Set allVariablesUsedOnce)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (operator != null);
		assert (algebra != null);
		assert (algebra.getAlgebraPrepareContext() != null);
		assert (!sourceId.isStream || allVariablesUsedOnce != null);

		// A join runs on a stream only if every rule below holds; each returns false at once.
		// Joins with an expression are rejected because the use count of the variables could be
		// lost.
		if (sourceId.isStream) {
			if (operator.getExpression() != null) {
				// We do not allow stream sequences rewrites with expressions
				// we may loose the usage count
				return false;
			}
			// Operators of kind XJOIN are rejected, so only other join operator kinds get through.
			if (operator.getOperatorKind() == XOperator.XJOIN) {
				return false;
			}

			// No variable used exactly once means nothing can be streamed.
			if (allVariablesUsedOnce.isEmpty()) {
				return false;
			}

			// Unless the right side is an XLet, a left side that is a select, or a project
			// directly over a select, is rejected.
			if (operator.getRightChild().getOperatorKind() != XOperator.XLET) {
				if (operator.getLeftChild().getOperatorKind() == XOperator.XPROJECT) {
					XProject xproject = (XProject)operator.getLeftChild();
					if (xproject.getChild().getOperatorKind() == XOperator.XSELECT) {
						return false;
					}
				}
				if (operator.getLeftChild().getOperatorKind() == XOperator.XSELECT) {
					return false;
				}
			}

			// A right-side let-evaluate with an aggregate function is rejected.
			if (AlgebraUtil.isXLetXEvaluateWithAggregateFunction(operator.getRightChild(), true)) {
				return false;
			}

			// The right side itself must stream, given the variables used once and those declared
			// on the left.
			if (!AlgebraIsStream.isStream(operator.getRightChild(),
										  allVariablesUsedOnce,
										  operator.getAllLeftDeclaredVariables()) ) {
				return false;
			}

			// A stream source binds an item and one positional variable. A for with a positional
			// variable over the item of a for that has one too would bind both positions.
			if (declaresPositionalVariable(operator.getLeftChild()) &&
				declaresPositionalVariable(operator.getRightChild())) {
				return false;
			}
		}

		boolean isSupported = true;

		// Without an expression the join is supported; stream joins never reach this point with an
		// expression, having returned at the first stream test.
		if (operator.getExpression() != null) {
			final boolean isSingleSource = AlgebraUtil.isSingleSource(sourceId);

			if (isSingleSource && !sourceId.isStream) {
				final Boolean isSupportedBySource =
					AlgebraUtil.getExpressionSupportedBySource(operator, sourceId);
				if (isSupportedBySource != null) {
					return isSupportedBySource.booleanValue();
				}
			}

			final AlgebraPrepareContext algebraPrepareContext =
				algebra.getAlgebraPrepareContext();

			// Only sources that need expression checks run the expression visitor; for the others
			// isSupported stays true.
			if (checkExpressionSupported(sourceId, algebraPrepareContext)) {
				isSupported =
					ExpressionSupportedBySource.isSupportedBySource(sourceId,
																	operator.getExpression(),
																	operator.getOperatorKind(),
																	operator.getAllDeclaredVariables(),
																	algebra,
																	null);
			}

			// Only cache the result, if we are sure that we have always the same
			// (technically narrower that trying to cache all), we only cache when
			// we only have one source believe
			if (isSingleSource && !sourceId.isStream) {
				AlgebraUtil.setExpressionSupportedBySource(operator, sourceId, isSupported);
			}
		}

		return isSupported;
	}

	/*
	 * Returns true when an XRename in the subtree declares a positional variable.
	 */
	private static
	boolean declaresPositionalVariable(XOperator root)
		throws XQueryException
	{
		// For each variable declared in the subtree, finds the operator that declares it and tests
		// whether it is an XRename whose positional variable is that name; false for a subtree
		// with no declared variables.
		final Iterator iter = root.getAllDeclaredVariables().iterator();
		while (iter.hasNext()) {
			final String variable = (String)iter.next();
			final XOperator operator =
				AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(root, variable);
			if (operator != null && operator.getOperatorKind() == XOperator.XRENAME &&
				variable.equals(((XRename)operator).getPositionalVariable())) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Returns true when supported, otherwise false
	 */
	public static
	boolean supports(SourceId sourceId,
					 XLet operator)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (operator != null);

		// Copying lets never run at any source. On a stream, a let with a declared type needs its
		// child to produce nodes.
		if (operator.isCopy()) {
			return false;
		}
		if (sourceId.isStream() && operator.hasTypeDeclaration()) {
			final XOperator child = operator.getChild();
			final XQType xqtype = AlgebraGetXQType.getXQType(child);
			assert (xqtype != null);
			if (!xqtype.isNode()) {
				return false;
			}
		}
		return true;
	}

	/*
	 * Returns true when supported, otherwise false
	 */
	public static
	boolean supports(SourceId sourceId,
					 XRename operator)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (operator != null);
		// SQL sources cannot number positions; streams cannot evaluate renames under a quantifier.
		if (sourceId.isSql && operator.hasPositionalVariable()) {
			return false;
		}
		if (sourceId.isStream && operator.isChildOfXQuantify()) {
			return false;
		}
		return true;
	}

	/*
	 * Returns true when supported, otherwise false
	 */
	public static
	boolean supports(SourceId sourceId,
					 XReturn operator)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (operator != null);
		// On a stream, a return whose target variable is also read from outside is rejected.
		if (sourceId.isStream &&
			operator.getAllExternalVariables().contains(operator.getTargetVariable())) {
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the <code>sourceId</code> supports the <code>operator</code>.
	 *
	 * @param sourceId
	 * @param operator
	 * @param algebra
	 * @return True if supported
	 * @throws XQueryException
	 */
	public static
	boolean supports(SourceId sourceId,
					 XIf operator,
					 Algebra algebra)
		throws XQueryException
	{
		return supports(sourceId, operator, algebra, null);
	}

	/**
	 * Like the XSelect check, but streams are always rejected here; that result is not cached,
	 * because only non-stream single sources are cached.
	 */
	private static
	boolean supports(SourceId sourceId,
					 XIf operator,
					 Algebra algebra,
					 Set visitedAlgebras)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (operator != null);
		assert (algebra != null);
		assert (algebra.getAlgebraPrepareContext() != null);

		final boolean isSingleSource = AlgebraUtil.isSingleSource(sourceId);

		if (isSingleSource && !sourceId.isStream) {
			final Boolean isSupportedBySource =
				AlgebraUtil.getExpressionSupportedBySource(operator, sourceId);
			if (isSupportedBySource != null) {
				return isSupportedBySource.booleanValue();
			}
		}

		boolean isSupported = true;
		final AlgebraPrepareContext algebraPrepareContext =
			algebra.getAlgebraPrepareContext();
		// Sources for which checkExpressionSupported is false accept the condition without a walk.
		if (sourceId.isStream) {
			isSupported = false;
		}
		else if (checkExpressionSupported(sourceId, algebraPrepareContext)) {
			isSupported =
				ExpressionSupportedBySource.isSupportedBySource(sourceId,
																operator.getExpression(),
																operator.getOperatorKind(),
																operator.getAllDeclaredVariables(),
																algebra,
																visitedAlgebras);
		}

		// Only cache the result, if we are sure that we have always the same
		// (technically narrower that trying to cache all), we only cache when
		// we only have one source believe
		if (isSingleSource && !sourceId.isStream) {
			AlgebraUtil.setExpressionSupportedBySource(operator, sourceId, isSupported);
		}

		return isSupported;
	}

	/**
	 *
	 * Checks whether the <code>sourceId</code> supports the <code>operator</code>.
	 * @param sourceId
	 * @param operator
	 * @param algebra
	 * @return True if supported
	 * @throws XQueryException
	 */
	public static
	boolean supports(SourceId sourceId,
					 XSelect operator,
					 Algebra algebra)
		throws XQueryException
	{
		return supports(sourceId, operator, algebra, null);
	}

	/**
	 * The select's predicate is walked only for sources that need expression checks; the result is
	 * cached for single non-stream sources.
	 */
	private static
	boolean supports(SourceId sourceId,
					 XSelect operator,
					 Algebra algebra,
					 Set visitedAlgebras)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (operator != null);
		assert (algebra != null);
		assert (algebra.getAlgebraPrepareContext() != null);

		final boolean isSingleSource = AlgebraUtil.isSingleSource(sourceId);

		if (isSingleSource && !sourceId.isStream) {
			final Boolean isSupportedBySource =
				AlgebraUtil.getExpressionSupportedBySource(operator, sourceId);
			if (isSupportedBySource != null) {
				return isSupportedBySource.booleanValue();
			}
		}

		boolean isSupported = true;
		final AlgebraPrepareContext algebraPrepareContext =
			algebra.getAlgebraPrepareContext();
		if (checkExpressionSupported(sourceId, algebraPrepareContext)) {
			isSupported =
				ExpressionSupportedBySource.isSupportedBySource(sourceId,
																operator.getExpression(),
																operator.getOperatorKind(),
																operator.getAllDeclaredVariables(),
																algebra,
																visitedAlgebras);
		}

		// Only cache the result, if we are sure that we have always the same
		// (technically narrower that trying to cache all), we only cache when
		// we only have one source believe
		if (isSingleSource && !sourceId.isStream) {
			AlgebraUtil.setExpressionSupportedBySource(operator, sourceId, isSupported);
		}

		return isSupported;
	}


	/**
	 * Checks whether it is supported by the source.
	 *
	 * @param sourceId
	 * @param operator
	 * @return true when supported, otherwise false.
	 */
	public static
	boolean supports(SourceId sourceId,
					 XSequence operator)
	{
		assert (sourceId != null);
		assert (operator != null);

		if (sourceId.isStream) {
			return false;
		}
		return true;
	}


	/**
	 * Checks whether the <code>sourceId</code> supports the <code>operator</code>.
	 *
	 * @param sourceId
	 * @param operator
	 * @param algebra
	 * @return True if supported
	 * @throws XQueryException
	 */
	public static
	boolean supports(SourceId sourceId,
					 XSort operator,
					 Algebra algebra)
		throws XQueryException
	{
		return supports(sourceId, operator, algebra, null);
	}

	/**
	 * Streams are rejected; the sort key is checked like other expressions, and this check never
	 * caches.
	 */
	public static
	boolean supports(SourceId sourceId,
					 XSort operator,
					 Algebra algebra,
					 Set visitedAlgebras)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (operator != null);
		assert (algebra != null);
		assert (algebra.getAlgebraPrepareContext() != null);

		if (sourceId.isStream) {
			return false;
		}

		boolean isSupported = true;
		final AlgebraPrepareContext algebraPrepareContext =
			algebra.getAlgebraPrepareContext();

		if (checkExpressionSupported(sourceId, algebraPrepareContext)) {
			isSupported =
				ExpressionSupportedBySource.isSupportedBySource(sourceId,
																operator.getExpression(),
																operator.getOperatorKind(),
																operator.getAllDeclaredVariables(),
																algebra,
																visitedAlgebras);
		}
		return isSupported;
	}

	/**
	 * Checks whether the <code>sourceId</code> supports the <code>operator</code>.
	 *
	 * @param sourceId
	 * @param operator
	 * @return
	 */
	public static
	boolean supports(SourceId sourceId,
					 XSome operator)
	{
		assert (sourceId != null);
		assert (operator != null);
		// Only streams reject quantified expressions.
		if (sourceId.isStream) {
			return false;
		}
		return true;
	}

	/**
	 *
	 * @param sourceId
	 * @param operator
	 * @param algebra
	 * @return
	 */
	public static
	boolean supports(SourceId sourceId,
					 XTag operator,
					 Algebra algebra)
	{
		assert (sourceId != null);
		assert (operator != null);
		assert (algebra != null);

		// Element constructors never run on streams. On SQL they are rejected when the constructed
		// result goes into a variable the algebra lists in getAllVariablesXuf.
		if (sourceId.isStream) {
			return false;
		}

		// We check that we are returning the constructor into another
		// variable
		if (sourceId.isSql) {
			final Set allVariablesXuf =
				algebra.getAllVariablesXuf();
			if (allVariablesXuf != null &&
				allVariablesXuf.contains(operator.getTargetVariable ())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Not yet supported.
	 *
	 * @param sourceId
	 * @param operator
	 * @return
	 */
	public static
	boolean supports(SourceId sourceId,
					 XTransform operator)
	{
		assert (sourceId != null);
		assert (operator != null);
		// Returns false for every source.
		return false;
	}

	/**
	 * Not yet supported
	 *
	 * @param sourceId
	 * @param operator
	 * @return
	 */
	public
	static
	boolean supports(SourceId sourceId,
					 XUpdate operator)
	{
		assert (sourceId != null);
		assert (operator != null);
		// Returns false for every source.
		return false;
	}

	/**
	 * Not yet supported.
	 *
	 * @param sourceId
	 * @param operator
	 * @return
	 */
	public static
	boolean supports(SourceId sourceId,
					 XWindow operator)
	{
		assert (sourceId != null);
		assert (operator != null);

		// Returns false for every source.
		return false;
	}
	/**
	 * Checks whether the <code>sourceId</code> supports the external
	 * function declaration <code>expression</code>.
	 *
	 * @param sourceId
	 * @param expression
	 * @param algebraPrepareContext
	 * @return
	 * @throws XQueryException
	 */
	public
	static
	boolean supports(SourceId sourceId,
					 FunctionDecl expression,
					 AlgebraPrepareContext algebraPrepareContext)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (expression != null);
		assert (algebraPrepareContext != null);
		assert (expression.isExternal());

		// SQL table functions are supported only by the SQL source their name resolves to; file
		// sources and BUILTIN never compare equal to it.
		if (ExprUtil.isSqlTableFunction(expression, algebraPrepareContext)) {
			if (sourceId.isFile()) {
				return false;
			}
			else {
				final String name = expression.getName().getLocalPart();
				final String sourceName = algebraPrepareContext.getSourceIdentifier().getSourceNameSqlTableFunction(name);
				return (new SourceId(sourceName, SQL)).equals(sourceId);
			}
		}

		if (sourceId == SOURCEID_BUILTIN_XQUERY) {
			return true;
		}

		// Adapter extensions go to any source that is neither file nor stream; other extension
		// functions only to file or stream sources.
		if (expression.isSQLAdaptorExtension()) {
			return (!sourceId.isFile() && !sourceId.isStream());
		}
		else { //XQueryExtension
			return (sourceId.isFile() || sourceId.isStream());
		}
	}

	/**
	 * Checks whether the source supports the expression.
	 *
	 * @param sourceId
	 * @param expr
	 * @param algebraPrepareContext
	 * @return
	 */
	public static
	boolean supports(SourceId sourceId,
					 Expression expr,
					 AlgebraPrepareContext algebraPrepareContext)
		throws XQueryException
	{
		// Not for streams. An external SQL source asks its connection; BUILTIN and file sources
		// reject a fixed list of expression kinds; any other source accepts.
		assert (!sourceId.isStream);

		final int expressionKind = expr.getExpressionKind();

		if (sourceId.internalId == INTERNAL_EXTERNAL && sourceId.isSql) {
			XMLConnection xmlConnection =
				AlgebraUtil.getXMLConnection(algebraPrepareContext, sourceId.externalId);
			return xmlConnection.supportsExpression(expr);
		}
		else if (sourceId.internalId == INTERNAL_BUILTIN_XQUERY || sourceId.isFile) {
			switch (expressionKind) {
				case Expression.FUNCTION_CALL:
				{
					final FunctionCall functionCall = (FunctionCall)expr;
					// Adapter extensions, primary-key node calls, the string-to-XML column call,
					// fn:put and the serialize extension cannot run in BUILTIN or file sources.
					return ( !functionCall.isSQLAdaptorExtension() &&
							 !functionCall.isPkNode() &&
							 !ExprUtil.isStr2XmlCol(functionCall) &&
							 !ExprUtil.isFnPut(functionCall) &&
							 !ExprUtil.isEllefenSerialize(functionCall) );
				}

				case Expression.VAR_DECL:
					final VarDecl varDecl = (VarDecl)expr;
					// Transform (copy) variable declarations are rejected; other variable
					// declarations pass.
					if (varDecl.getType() == VarDecl.TRANSFORM) {
						return false;
					}
					else {
						return true;
					}

				// Update expressions and window clauses are rejected here too.
				case Expression.INSERT_EXPR:
				case Expression.DELETE_EXPR:
				case Expression.RENAME_EXPR:
				case Expression.REPLACE_EXPR:
					return false;

				case Expression.WINDOW_CLAUSE:
					return false;

				default:
					return true;
			}
		}
		else {
			return true;
		}
		//NOT REACHED
	}

	/**
	 * Checks whether the <code>sourceId</code> supports the <code>expression</code>.
	 *
	 * @param sourceId
	 * @param expression Expression to check whether supported by the source
	 * @param operatorKind The associated algebra operator kind
	 * @param allDeclaredVariables All variables declared in the <code>expression</code> parameter
	 * @param algebra
	 * @return true when it is supported, otherwise false
	 * @throws XQueryException
	 */
	public
	static
	boolean supports(SourceId sourceId,
					 Expression expression,
					 int operatorKind,
					 Set allDeclaredVariables,
					 Algebra algebra)
		throws XQueryException
	{
		// Checks one expression node. Streams have two sets of rules, chosen by where the node
		// sits: inside a where clause (any node of an XSELECT operator, or an XSOURCE node below a
		// where clause) most things pass, and outside only a fixed list of node kinds passes. All
		// other sources fall through to the three-argument check at the end.
		assert (sourceId != null);
		assert (expression != null);
		assert (allDeclaredVariables != null);
		assert (algebra != null);
		assert (algebra.getAlgebraPrepareContext() != null);

		final AlgebraPrepareContext algebraPrepareContext =
			algebra.getAlgebraPrepareContext();

		if (sourceId.isStream) {
			final int expressionKind = expression.getExpressionKind();
			final boolean isDescendentOfWhereClause = ((operatorKind == XOperator.XSELECT) ||
													   ((operatorKind == XOperator.XSOURCE) &&
														ExprUtil.isDescendentOfWhereClause(expression) ));
			if (!isDescendentOfWhereClause) {
				switch (expressionKind) {
					case Expression.ANY_KIND_TEST:
					case Expression.ATTRIBUTE_TEST:
					case Expression.COMMENT_TEST:
					case Expression.DOCUMENT_TEST:
					case Expression.ELEMENT_TEST:
					case Expression.EXPR:
					case Expression.NAME_TEST:
					case Expression.PI_TEST:
					case Expression.QNAME:
					case Expression.SEQUENCE_TYPE:
					case Expression.TEXT_TEST:
					case Expression.VAR_NAME:
					case Expression.ANY_ITEM_TYPE:
						return true;

					// Only forward child, descendant, attribute, self and descendant-or-self axes
					// can be followed on a stream.
					case Expression.AXIS_STEP: {
						final AxisStep axisStep = (AxisStep)expression;
						switch (axisStep.getAxis()) {
							case AxisStep.CHILD:
							case AxisStep.DESCENDANT:
							case AxisStep.ATTRIBUTE:
							case AxisStep.SELF:
							case AxisStep.DESCENDANT_OR_SELF:
								return true;
							default:
								return false;
						}
					}
					case Expression.FLWOR_EXPR: {
						final FLWORExpr flworExpr = (FLWORExpr)expression;
						// An order by clause needs the whole sequence, so it is rejected.
						if (flworExpr.hasOrderByClause()) {
							return false;
						}
						else {
							return true;
						}
					}
					case Expression.FUNCTION_CALL: {
						final FunctionCall fc = (FunctionCall)expression;
						// Document and collection access, fn:data, aggregates, their collation
						// argument and fn:document-uri are allowed; every other call is rejected.
						if (ExprUtil.isFnDoc(fc) || ExprUtil.isFnData(fc) || ExprUtil.isEJFNodeType(fc) ||
							ExprUtil.isFileCollection(fc) || ExprUtil.isElleFenHttp(fc)) {
							return true;
						}
						if (ExprUtil.isAggregateFunction(fc)) {
							return true;
						}
						if (ExprUtil.isCollationArgumentOfAggregateFunction(fc)) {
							return true;
						}
						if (ExprUtil.isFnDocumentUri(fc)) {
							return true;
						}
						return false;
					}
					case Expression.PATH_EXPR: {
						final PathExpr pathExpr = (PathExpr)expression;
						// A path is allowed only when it starts from a variable or a function
						// call.
						final Expression step = pathExpr.getSteps().get(0);
						if (step.getExpressionKind() == Expression.VAR_NAME) {
							return true;
						}
						if (step.getExpressionKind() == Expression.FUNCTION_CALL) {
							return true;
						}
						return false;
					}
					case Expression.VAR_DECL: {
						final VarDecl varDecl = (VarDecl)expression;
						// For and let bindings pass when bound to a path, FLWOR, call or variable;
						// positional variables always pass; other declarations are rejected.
						if (varDecl.isFor() || varDecl.isLet()) {
							final int expressionKindVarDecl = varDecl.getExpression().getExpressionKind();
							if (expressionKindVarDecl == Expression.PATH_EXPR || expressionKindVarDecl == Expression.FLWOR_EXPR ||
								expressionKindVarDecl == Expression.FUNCTION_CALL || expressionKindVarDecl == Expression.VAR_NAME) {
								return true;
							}
						}
						else if (varDecl.isPositional()) {
							return true;
						}
						return false;
					}
					case Expression.LITERAL: {
						final Literal literal = (Literal)expression;
						// A literal passes only as the direct argument of a function call, such as
						// the name given to doc; a literal in a comparison is rejected.
						return (literal.getParent() != null &&
								literal.getParent().getExpressionKind() == Expression.FUNCTION_CALL);
					}
					default:
						return false;
				}
			}
			else {
				final StaticContext staticContext = algebraPrepareContext.getStaticContext();

				switch (expressionKind) {
					case Expression.FUNCTION_CALL: {
						final FunctionCall fc = (FunctionCall)expression;

						// In a where clause, document and node-type access cannot be opened again
						// on the stream.
						if (ExprUtil.isFnDoc(fc) || ExprUtil.isEJFNodeType(fc)) {
							return false;
						}

						return true;
					}

					case Expression.PATH_EXPR: {
						final PathExpr pathExpr = (PathExpr)expression;

						final Expression firstStep = pathExpr.getSteps().get(0);
						assert (firstStep != null);

						// A path from a declared variable, used inside another expression, must
						// yield at most one item. Example: $input/a/b/c compared with a value and
						// typed ZERO_OR_MORE is rejected, while the same path as the argument of
						// fn:exists or fn:empty, or a path ending in an attribute step, passes.
						if (firstStep.getExpressionKind() == Expression.VAR_NAME) {
							final VarName varName = (VarName)firstStep;
							final String variable = varName.getName().getLocalPart();
							if (allDeclaredVariables.contains(variable)) {
								// Check for the following usage
								// if (empty($input/a/b/c)) then
								// let $ans := $input/lll return
								final Expression parent = pathExpr.getParent();
								if (parent != null && //Not at root
									!ExprUtil.isExistentialTest(pathExpr)) { //fn empty|exists
									final int nrOfSteps = pathExpr.getSteps().size();
									final Expression lastStep = pathExpr.getSteps().get(nrOfSteps-1);
									final boolean isAttributeAxisStep = ExprUtil.isAttributeAxisStep(lastStep);
									if (!isAttributeAxisStep) {
										final XQType xqtype = pathExpr.getXQType();
										final int quantifier = AlgebraUtil.getQuantifierVariable(pathExpr,
																								 xqtype,
																								 staticContext);
										if (quantifier != Quantifier.ONE &&
											quantifier != Quantifier.ZERO_OR_ONE) {
											return false;
										}
									}
								}
							}
						}
						return true;
					}

					case Expression.VAR_NAME: {
						final VarName varName = (VarName)expression;
						final String variable = varName.getName().getLocalPart();
						// A declared variable used outside a path and not at the root, as in
						// $joinvar[1] + 1, must also be single-valued.
						if (allDeclaredVariables.contains(variable)) {
							final Expression parent = varName.getParent();
							if (!(parent == null || // At root
								  parent.getExpressionKind() == Expression.PATH_EXPR)) {
								// Check for usage such as: d_year[$joinvar[1] + 1 = $dd + 1]
								final XQType xqtype = varName.getXQType();
								final int quantifier = AlgebraUtil.getQuantifierVariable(varName,
																						 xqtype,
																						 staticContext);
								if (quantifier != Quantifier.ONE &&
									quantifier != Quantifier.ZERO_OR_ONE) {
									return false;
								}
							}
						}

						return true;
					}

					default:
						return true;
				}
			}
			// RETURNS ALWAYS
		}
		//NOT Stream Source Type

		return supports(sourceId, expression, algebraPrepareContext);
	}

	private
	static
	boolean supports(SourceId sourceId,
					 FunctionDecl functionDecl,
					 PassThroughInfo passThroughInfo,
					 AlgebraPrepareContext algebraPrepareContext)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (sourceId.isFile || sourceId.isSql);
		assert (functionDecl != null);
		assert (functionDecl.isPassThrough());
		assert (passThroughInfo != null);
		assert (passThroughInfo.getExprInfo() != null);
		assert (!passThroughInfo.isSqlAdapterExtension());
		assert (algebraPrepareContext != null);

		// Results are cached on the pass-through info for each source, so each declaration is
		// computed once per source. Nested pass-through functions are checked first, stopping at
		// the first failure, then the body; the outcome is stored whether true or false.
		boolean isSupported = false;
		// We try to avoid computing more than once
		final ExprInfo exprInfo = passThroughInfo.getExprInfo();
		final Boolean isSupportedBySource = exprInfo.getSupportedBySource(sourceId);
		if (isSupportedBySource != null) {
			isSupported = isSupportedBySource.booleanValue();
		}
		else {
			// We first check the caller functions which are parts of our function
			isSupported = true;
			Iterator it = passThroughInfo.getAllPassThroughFunctionDecl().iterator();
			while (it.hasNext() && isSupported) {
				FunctionDecl nextFunctionDecl = (FunctionDecl)it.next();
				PassThroughInfo nextPassThroughInfo = ExprUtil.getPassThroughInfo(nextFunctionDecl, algebraPrepareContext);
				isSupported = supports(sourceId,
									   nextFunctionDecl,
									   nextPassThroughInfo,
									   algebraPrepareContext);
			}

			if (isSupported) {
				isSupported = ExprIsSupportedBySource.isSupportedBySource(functionDecl,
																		  sourceId,
																		  algebraPrepareContext);
			}

			exprInfo.setSupportedBySource(isSupported, sourceId);
		}

		return isSupported;
	}
	/**
	 * Checks that the <code>sourceId</code> supports the algebra.
	 *
	 * @param sourceId The source
	 * @param startAt The operator where the check starts
	 * @param algebra Current algebra under investigation
	 * @return true if <code>sourceId</code> supports <code>algebra</code>, otherwise false.
	 */
	public static
	boolean isAlgebraSupportedBySource(SourceId sourceId,
									   XOperator startAt,
									   Algebra algebra)
		throws XQueryException
	{
		// If the prepare context already reports the source as supported, the answer is true with
		// no walk; otherwise the subtree from startAt is walked with a fresh visited set and no
		// algebra-level cache.
		assert (sourceId != null);
		assert (sourceId != SOURCEID_NONE);
		assert (startAt != null);
		assert (algebra != null);
		assert (algebra.getRoot() != null);
		assert (algebra.getAlgebraPrepareContext() != null);

		// Check that the source is supported by the algebra
		if (AlgebraUtil.isSupportedBySource(algebra.getAlgebraPrepareContext(),
											sourceId)) {
			return true;
		}

		return AlgebraSupportedBySource.isSupportedBySource(sourceId,
															startAt,
															algebra);
	}

	/**
	 * Checks if the source supports the atomic expression at hand.
	 * The expression MUST NOT be more than an atomic type.
	 *
	 * @param sourceId The source
	 * @param expression The path expression or function type expression possible with a SQL source
	 * @param algebra Current algebra under investigation
	 * @return true if <code>source</code> supports the <code>expression</code>, otherwise false.
	 */
	public static
	boolean isExpressionSupportedBySource(SourceId sourceId,
										  Expression expression,
										  Algebra algebra)
		throws XQueryException
	{
		// The walk gets the constant 14 as its operator kind and an empty set of declared
		// variables, so the stream rules that depend on declared variables find none.
		assert (sourceId != null);
		assert (sourceId != SOURCEID_NONE);
		assert (expression != null);
		assert (algebra != null);
		assert (algebra.getAlgebraPrepareContext() != null);

		// Check that the source is supported by the algebra
		if (AlgebraUtil.isSupportedBySource(algebra.getAlgebraPrepareContext(),
											sourceId)) {
			return true;
		}

		// We have to check the entire expression
		return ExpressionSupportedBySource.isSupportedBySource(sourceId,
															   expression,
															   14,
															   Collections.EMPTY_SET,
															   algebra,
															   null);
	}

	/**
	 * Checks that the <code>sourceId</code> supports the expression of the operator.
	 *
	 * @param sourceId The source
	 * @param operator The operator to check if supported by source
	 * @param algebra Current algebra under investigation
	 * @return true if <code>sourceId</code> supports the expression, otherwise false.
	 */
	public static
	boolean isExpressionSupportedBySource(SourceId sourceId,
										  XOperator operator,
										  Algebra algebra)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (sourceId != SOURCEID_NONE);
		assert (operator != null);
		assert (algebra != null);
		assert (algebra.getAlgebraPrepareContext() != null);

		// If the source is supported, we MUST support the expression

		// Check that the source is supported by the algebra
		if (AlgebraUtil.isSupportedBySource(algebra.getAlgebraPrepareContext(),
											sourceId)) {
			return true;
		}

		// The operator's expression is walked with the operator's real kind and declared
		// variables.
		final Expression expression = AlgebraUtil.getExpression(operator);
		assert (expression != null);

		return ExpressionSupportedBySource.isSupportedBySource(sourceId,
															   expression,
															   operator.getOperatorKind(),
															   operator.getAllDeclaredVariables(),
															   algebra,
															   null);
	}

	/*
	 * True if dependent on one source, otherwise false.
	 */
	public static
	boolean isSingleSourceQuery(AlgebraPrepareContext algebraPrepareContext)
	{
		assert (algebraPrepareContext != null);
		// Reads the main algebra's source, so calculateAlgebraSourceIds must already have run and
		// an algebra named ":main:" must exist; any source but NONE means one source can run the
		// whole query.
		SourceId sourceId = algebraPrepareContext.getAlgebra(":main:").getSourceId();
		assert (sourceId != null);
		return !sourceId.equals(SOURCEID_NONE);
	}

	/*
	 * Returns true if supports temp tables, otherwise false.
	 */
	public
	static
	boolean isTempTableSupported(SourceId sourceId,
								 AlgebraPrepareContext algebraPrepareContext)
		throws XQueryException
	{
		assert (sourceId != null);
		assert (sourceId.isSql);
		assert (algebraPrepareContext != null);
		// Only for SQL sources; the answer comes from the connection found by the source name.
		return (AlgebraUtil.getXMLConnection(algebraPrepareContext,
											 sourceId.externalId)).supportsTempTable();
	}

	/**
	 * External IDs must be identical if you want them
	 * to return 'true'.
	 */
	public
	boolean equals(Object anObject)
	{
		// Singletons equal only themselves. Externals must match in kind and name, so sql "a"
		// differs from file "a"; StreamInfo is not compared.
		if (this == anObject) {
			return true;
		}

		if (this.internalId != INTERNAL_EXTERNAL) {
			return false;
		}

		if (anObject instanceof SourceId) {
			SourceId anotherSourceId = (SourceId)anObject;
			return (this.internalId == anotherSourceId.internalId &&
					this.isSql == anotherSourceId.isSql &&
					this.isFile == anotherSourceId.isFile &&
					this.isStream == anotherSourceId.isStream &&
					this.externalId.equals(anotherSourceId.externalId));
		}

		return false;
	}

	public
	int hashCode()
	{
		// Matches equals: singletons use identity hashes and externals the name's hash, so sql "a"
		// and file "a" share a hash but are unequal.
		if (this.internalId != INTERNAL_EXTERNAL) {
			return super.hashCode();
		}
		else {
			return this.externalId.hashCode();
		}
	}

	public
	String toString()
	{
		// Stream sources all print as STREAM rather than by name.
		switch (internalId) {
			case INTERNAL_NONE:
				return "NONE";
			case INTERNAL_BUILTIN_XQUERY:
				return "BUILTIN";
			case INTERNAL_FILE:
				return "FILE";
			case INTERNAL_EXTERNAL:
				if (isStream) {
					return "STREAM";
				}
				else {
					return externalId;
				}
			default:
				assert (false);
				return null;
		}
	}

	/**
	 * Walks an expression tree with ExprAllVisitor. A pre hook checks every node with the
	 * five-argument supports. Overrides for variable references and function calls also check
	 * global variables and called XQuery functions. The first failure clears supported and later
	 * visits return early.
	 */
	private
	static
	class ExpressionSupportedBySource
	{
		private
		static
		boolean isSupportedBySource(SourceId sourceId,
									Expression expression,
									int operatorKind,
									Set allDeclaredVariables,
									Algebra algebra,
									Set visitedAlgebras)
			throws XQueryException
		{
			assert (sourceId != null);
			assert (sourceId != SourceId.SOURCEID_NONE);
			assert (expression != null);
			assert (allDeclaredVariables != null);
			assert (algebra != null);

			ExpressionSupportedBySourceVisitor exprVisitor =
				new ExpressionSupportedBySourceVisitor(sourceId,
													   operatorKind,
													   allDeclaredVariables,
													   algebra,
													   visitedAlgebras);

			// The result is whatever supported holds after the walk.
			expression.accept(exprVisitor);
			return exprVisitor.supported;
		}

		private
		static
		class ExpressionSupportedBySourceVisitor extends ExprAllVisitor
		{
			private SourceId sourceId;
			private AlgebraPrepareContext algebraPrepareContext;
			private Set visitedAlgebras;
			private boolean supported;
			private Algebra algebra;
			private int operatorKind;
			private Set allDeclaredVariables;

			private
			ExpressionSupportedBySourceVisitor(SourceId sourceId,
											   int operatorKind,
											   Set allDeclaredVariables,
											   Algebra algebra,
											   Set visitedAlgebras)
			{
				assert (sourceId != null);
				assert (allDeclaredVariables != null);
				assert (algebra != null);
				assert (algebra.getAlgebraPrepareContext() != null);

				// supported starts true; visitedAlgebras may be null until a user function is
				// reached.
				this.supported = true;
				this.sourceId = sourceId;
				this.algebra = algebra;
				this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
				this.visitedAlgebras = visitedAlgebras;
				// The functor's fPre runs the per-node check on each expression the visitor
				// reaches.
				setPrePostFunction(new SupportFunctor());

				this.operatorKind = operatorKind;
				this.allDeclaredVariables = allDeclaredVariables;
			}

			public
			void visit(VarName expression)
				throws XQueryException
			{
				// We stop, there is no need to continue
				// because it is not supported
				if (!this.supported) {
					return;
				}

				// Children are visited first; then a prolog variable, if that is what the name
				// refers to, must be supported by the source.
				super.visit(expression);

				final VarDecl varDecl =
					algebraPrepareContext.getStaticContext().getVariable(expression.getName());

				if (varDecl != null && varDecl.isProlog()) {
					// Check if we support for the sourceId the global variable
					if (!SourceId.supportsGlobalVariable(this.sourceId,
														 varDecl,
														 this.algebra,
														 this.visitedAlgebras)) {
						this.supported = false;
					}
				}
			}

			public
			void visit(FunctionCall expression)
				throws XQueryException
			{
				// We stop, there is no need to continue
				// because it is not supported
				if (!this.supported) {
					return;
				}

				super.visit(expression);
				// For a user-defined function, only the first declaration is looked at. External
				// ones need nothing more here, and a call with no algebra is accepted. An XQuery
				// function needs its algebra supported by the source.
				if(this.supported && !expression.isBuiltInFunction()) {

					final boolean isExternal =
						expression.getFunctionDeclarations()[0].isExternal();

					if (isExternal) { //external functions
						return;
					}
					else { // XQuery function
						final String algebraName = XFunction.getAlgebraName(expression);
						final Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
						if (algebra == null) {
							return;
						}

						// The set is created lazily and kept in the field, so later calls in the
						// same walk share it and recursion stops.
						visitedAlgebras = (visitedAlgebras == null) ? new HashSet() : visitedAlgebras;

						if (!SourceId.supports(this.sourceId,
											   algebra,
											   visitedAlgebras)) {
							this.supported = false;
						}
					}
				}
			}

			/**
			 * QName nodes are handled by this empty override instead of the inherited visit.
			 */
			public
			void visit(QName expression)
				throws XQueryException
			{
			}

			private
			class SupportFunctor extends AllExpressionVisitor.DefaultFunctor
			{
				public
				void fPre(Expression expression)
					throws XQueryException
				{
					// Any single unsupported node marks the whole expression unsupported.
					if (!SourceId.supports(ExpressionSupportedBySourceVisitor.this.sourceId,
										   expression,
										   ExpressionSupportedBySourceVisitor.this.operatorKind,
										   ExpressionSupportedBySourceVisitor.this.allDeclaredVariables,
										   ExpressionSupportedBySourceVisitor.this.algebra)) {
						ExpressionSupportedBySourceVisitor.this.supported = false;
					}
				}
			}
		}
	}

	/**
	 * Algebra-level checks, cached on each algebra per source, with a visited set that guards
	 * against recursion through function calls.
	 */
	private
	static
	class AlgebraSupportedBySource
	{
		/*
		 * @param algebra Algebra checked for being supported by the source
		 * @param visitedAlgebras Names of the algebras already checked
		 */
		private
		static
		boolean isSupportedBySource(SourceId sourceId,
									Algebra algebra,
									Set visitedAlgebras)
			throws XQueryException
		{
			assert (sourceId != null);
			assert (sourceId != SourceId.SOURCEID_NONE);
			assert (algebra != null);
			assert (algebra.getRoot() != null);
			assert (visitedAlgebras != null);

			// An algebra already on the visited path is treated as supported, so a recursive call
			// does not loop; the final answer comes from the outermost check.
			if (visitedAlgebras.contains(algebra.getName())) {
				// We stop, it have already been done for productive termination
				return true;
			}
			visitedAlgebras.add(algebra.getName());

			// An algebra tied to a source that cannot combine with this one can never be
			// supported.
			if (SourceId.getCommonSourceId(sourceId, algebra.getSourceId()) == SourceId.SOURCEID_NONE) {
				return false;
			}

			// We may evaluate built in only XQuery functions in the mediator
			if (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY &&
				algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) {
				return false;
			}

			// We can never push a recursive algebra to an external
			// source that is not a file
			if (sourceId.internalId == INTERNAL_EXTERNAL &&
				!sourceId.isFile && algebra.isRecursive()) {
					return false;
			}

			// Use the cached result when available
			boolean isSupportedBySource = false;
			if (sourceId.isFile() || sourceId.isSql() || sourceId.isStream() ||
				sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
				// A cached true or false on the algebra for this source ends the check at once.
				final Boolean isSupported = algebra.getSupportedBySource(sourceId);
				if (isSupported != null && isSupported.booleanValue()) {
					return true;
				}
				else if (isSupported != null && !isSupported.booleanValue()) {
					return false;
				}
			}

			// With no cached value the whole algebra is walked from its root and the outcome is
			// stored on it.
			final AlgebraSupportedBySourceVisitor visitor = new AlgebraSupportedBySourceVisitor();
			final XOperator root = algebra.getRoot();
			isSupportedBySource =
				visitor.isSupportedBySource(sourceId,
											visitedAlgebras,
											root,
											algebra);

			if (sourceId.isFile || sourceId.isSql || sourceId.isStream ||
				sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
				algebra.setSupportedBySource(isSupportedBySource, sourceId);
			}
			return isSupportedBySource;
		}

		/*
		 * @param startAt Operator that must be checked if supported by source
		 */
		private
		static
		boolean isSupportedBySource(SourceId sourceId,
									XOperator startAt,
									Algebra algebra)
			throws XQueryException

		{
			assert (sourceId != null);
			assert (sourceId != SourceId.SOURCEID_NONE);
			assert (startAt != null);
			assert (algebra != null);

			// Walks only from startAt with a fresh visited set; nothing is read from or written to
			// the algebra cache.
			AlgebraSupportedBySourceVisitor visitor = new AlgebraSupportedBySourceVisitor();
			return visitor.isSupportedBySource(sourceId,
											   new HashSet(),
											   startAt,
											   algebra);
		}

		/**
		 * Pre-order visitor over the operator tree. Each operator kind visits its children first
		 * and then runs the matching supports overload. Subtrees labeled with a non-BUILTIN source
		 * are skipped as already supported, and the supported flag stops further checks after the
		 * first failure.
		 */
		private
		static
		class AlgebraSupportedBySourceVisitor extends AlgebraPreOrderVisitor
		{
			private SourceId sourceId;
			private AlgebraPrepareContext algebraPrepareContext;
			private Set visitedAlgebras;
			private boolean supported;
			private Set allVariablesUsedOnce;
			private Algebra algebra;

			private
			boolean isSupportedBySource(SourceId sourceId,
										Set visitedAlgebras,
										XOperator startAt,
										Algebra algebra)
				throws XQueryException
			{
				assert (sourceId != null);
				assert (sourceId != SourceId.SOURCEID_NONE);
				assert (visitedAlgebras != null);
				assert (startAt != null);
				assert (algebra != null);
				assert (algebra.getRoot() != null);
				assert (algebra.getAlgebraPrepareContext() != null);

				this.supported = true;
				this.sourceId = sourceId;
				this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
				this.algebra = algebra;
				this.visitedAlgebras = visitedAlgebras;
				// Variables used exactly once in the algebra, needed by the stream rules for
				// joins.
				this.allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();

				// Start at the the node to be checked if supported
				startAt.accept(this);

				return this.supported;
			}

			public
			void visit(XDeclare operator)
				throws XQueryException
			{
				// We stop, there is no need to continue
				// because it is not supported
				if (!this.supported) {
					return;
				}

				// Children are checked before the prolog variables, and the loop stops at the
				// first unsupported one.
				super.visit(operator);

				final Iterator iter = operator.getVariables().values().iterator();

				while (iter.hasNext()) {
					final XDeclare.Var var = (XDeclare.Var)iter.next();

					if (var.isProlog()) {
						if (!SourceId.supportsGlobalVariable(this.sourceId,
															 var.getVarDecl(),
															 this.algebra,
															 this.visitedAlgebras)) {
							this.supported = false;
							break;
						}
					}
				}
			}

			public
			void visit(XDJoin operator)
				throws XQueryException
			{
				// We stop, there is no need to continue
				// because it is not supported
				if (!this.supported) {
					return;
				}

				// A labeled subtree was already assigned to this source, so it is not checked
				// again.
				if (isLabeled(operator)) {
					// In case we are labeled we stop
					// and consider it to be supported
					return;
				}

				// The right child is visited only while the left one is still supported.
				operator.getLeftChild().accept(this);

				if (this.supported) {
					operator.getRightChild().accept(this);
				}

				if (this.supported) {

					// Support unique usuage

					if (!SourceId.supports(sourceId,
										   operator,
										   algebra,
										   allVariablesUsedOnce)) {
						this.supported = false;
					}
				}
			}

			public
			void visit(XEvaluate operator)
				throws XQueryException
			{
				assert (this.supported);

				// Children first; then the evaluate expression is checked with the shared visited
				// set.
				super.visit(operator);

				if (!SourceId.supports(this.sourceId,
									   operator,
									   algebra,
									   visitedAlgebras)) {
					this.supported = false;
				}
			}

			public
			void visit(XEvery operator)
				throws XQueryException
			{
				assert (this.supported);

				if (isLabeled(operator)) {
					return;
				}

				// Children first, then the stream rule for every.
				super.visit(operator);

				if (this.supported) {
					if (!SourceId.supports(this.sourceId, operator)) {
						this.supported = false;
					}
				}
			}

			public
			void visit(XFunction operator)
				throws XQueryException
			{
				assert (this.supported);

				// The called function is checked through the four-argument overload, which shares
				// the visited set.
				super.visit(operator);

				if (!SourceId.supports(this.sourceId,
									   operator,
									   algebraPrepareContext,
									   visitedAlgebras)) {
					this.supported = false;
				}
			}

			public
			void visit(XIf operator)
				throws XQueryException
			{
				assert (this.supported);

				if (isLabeled(operator)) {
					return;
				}

				// Only the then and else children are visited here; the condition is checked
				// through the XIf's own expression.
				operator.getThenChild().accept(this);

				if (this.supported) {
					operator.getElseChild().accept(this);
				}

				if (this.supported) {
					if (!SourceId.supports(this.sourceId,
										   operator,
										   algebra,
										   visitedAlgebras)) {
						this.supported = false;
					}
				}
			}

			public
			void visit(XJoin operator)
				throws XQueryException
			{
				assert (this.supported);

				if (isLabeled(operator)) {
					return;
				}

				operator.getLeftChild().accept(this);

				if (this.supported) {
					operator.getRightChild().accept(this);
				}

				if (this.supported) {
					// Join rules with the shared visited set and the used-once variables.
					if (!SourceId.supports(this.sourceId,
										   operator,
										   algebra,
										   visitedAlgebras,
										   allVariablesUsedOnce)) {
						this.supported = false;
					}
				}
			}

			public
			void visit(XLet operator)
				throws XQueryException
			{
				assert (this.supported);

				if (isLabeled(operator)) {
					return;
				}

				// Children first, then the let rules.
				super.visit(operator);

				if (this.supported) {
					if (!SourceId.supports(this.sourceId, operator)) {
						this.supported = false;
					}
				}
			}

			public
			void visit(XProject operator)
				throws XQueryException
			{
				assert (this.supported);

				// Projects have no rule of their own beyond the label test and their children.
				if (isLabeled(operator)) {
					return;
				}
				super.visit(operator);
			}

			public
			void visit(XRename operator)
				throws XQueryException
			{
				assert (this.supported);

				if (isLabeled(operator)) {
					return;
				}

				// Children first, then the positional and quantifier rules.
				super.visit(operator);

				if (this.supported) {
					if (!SourceId.supports(this.sourceId, operator)) {
						this.supported = false;
					}
				}
			}

			public
			void visit(XReturn operator)
				throws XQueryException
			{
				assert (this.supported);

				if (isLabeled(operator)) {
					return;
				}

				// Children first, then the stream rule on the return's target variable.
				super.visit(operator);

				if (this.supported) {
					if (!SourceId.supports(this.sourceId, operator)) {
						this.supported = false;
					}
				}
			}

			public
			void visit(XSelect operator)
				throws XQueryException
			{
				assert (this.supported);

				if (isLabeled(operator)) {
					return;
				}

				// Children first, then the predicate.
				super.visit(operator);

				if (this.supported) {
					if (!SourceId.supports(this.sourceId,
										   operator,
										   algebra,
										   visitedAlgebras)) {
						this.supported = false;
					}
				}
			}

			public
			void visit(XSequence operator)
				throws XQueryException
			{
				assert (this.supported);

				if (isLabeled(operator)) {
					return;
				}

				// OVERLOAD of the super.visit(operator);
				final int size = operator.size();

				for (int i=0; (i < size) && this.supported; i++) {
					operator.getChild(i).accept(this);
				}

				if (this.supported) {
					if (!SourceId.supports(this.sourceId, operator)) {
						this.supported = false;
					}
				}
			}

			public
			void visit(XSome operator)
				throws XQueryException
			{
				assert (this.supported);

				if (isLabeled(operator)) {
					return;
				}

				// Children first, then the stream rule for some.
				super.visit(operator);

				if (this.supported) {
					if (!SourceId.supports(this.sourceId, operator)) {
						this.supported = false;
					}
				}
			}

			public
			void visit(XSort operator)
				throws XQueryException
			{
				assert (this.supported);

				if (isLabeled(operator)) {
					return;
				}

				// Children first, then the sort keys.
				super.visit(operator);

				if (this.supported) {
					if (!SourceId.supports(this.sourceId,
										   operator,
										   algebra,
										   visitedAlgebras)) {
						this.supported = false;
					}
				}
			}

			public
			void visit(XTag operator)
				throws XQueryException
			{
				assert (this.supported);

				super.visit(operator);

				// Children first, then the constructor rule.
				if (!SourceId.supports(this.sourceId,
									   operator,
									   algebra)) {
					this.supported = false;
				}
			}

			public
			void visit(XTransform operator)
				throws XQueryException
			{assert (this.supported);

				// Always ends the walk as unsupported.
				assert (!SourceId.supports(this.sourceId, operator));
				// We are currently not supporting transform expressions
				this.supported = false;
			}
			public
			void visit(XUpdate operator)
				throws XQueryException
			{
				assert (this.supported);

				assert (!SourceId.supports(this.sourceId, operator));
				// Always ends the walk as unsupported.
				this.supported = false;
			}

			public
			void visit(XWindow operator)
				throws XQueryException
			{
				assert (this.supported);

				assert (!SourceId.supports(this.sourceId, operator));
				// Always ends the walk as unsupported.
				this.supported = false;
			}

			public
			void visit(XSource operator)
				throws XQueryException
			{
				assert (SourceId.getCommonSourceId(sourceId, operator.getSourceId()) != SOURCEID_NONE);
				assert (this.supported);

				super.visit(operator);

				// Only source operators left to BUILTIN have their expression walked; a source
				// operator with its own source was made compatible with this one when the source
				// ids were computed.
				if (operator.getSourceId() == SourceId.SOURCEID_BUILTIN_XQUERY) {
					if (!ExpressionSupportedBySource.isSupportedBySource(this.sourceId,
																		 operator.getExpression(),
																		 operator.getOperatorKind(),
																		 operator.getAllDeclaredVariables(),
																		 algebra,
																		 visitedAlgebras)) {
						this.supported = false;
					}
				}
			}

			private
			boolean isLabeled(XOperator operator)
			{
				assert (operator != null);

				// An operator is labeled when its SourceInfo names a source other than BUILTIN;
				// that source is expected to equal the one under test.
				final SourceInfo sourceInfo = operator.getSourceInfo();

				if (sourceInfo != null) {
					assert (SourceId.getCommonSourceId(sourceId,
													   sourceInfo.getSourceId()) != SOURCEID_NONE);

					if (sourceInfo.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) {
						// Stop; considered as independently processed (optimized)
						assert (sourceInfo.getSourceId().equals(sourceId));
						return true;
					}
				}

				return false;
			}
		}
	}

	/*
	 * True when the expressions of an operator have to be checked
	 * against the source.
	 */
	private static
	boolean checkExpressionSupported(SourceId sourceId,
									 AlgebraPrepareContext algebraPrepareContext)
	{
		// Expression walks are needed for external non-file sources (SQL and stream), for streams,
		// and whenever the context has SQL extension functions. Example: BUILTIN or a file source
		// in a query without SQL extension functions gets false, so the callers accept the
		// operator's expressions without a walk.
		return ( ( ( sourceId.internalId == INTERNAL_EXTERNAL) && !sourceId.isFile ) ||
				 sourceId.isStream ||
				 algebraPrepareContext.hasSQLExtensionFunctions()
			   );
	}

}
