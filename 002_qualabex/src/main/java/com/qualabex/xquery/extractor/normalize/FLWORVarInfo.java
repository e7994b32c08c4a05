/*
 * Records how often one FLWOR variable declaration is used in each part of its FLWOR: later
 * variable declarations (overall and per variable number), predicates, order by and the return
 * clause. A count of -1 marks it as not known. Each getter then calls the owning normalizer's
 * getUseCounts() and asserts the value is known afterwards. initVarUseCounts zeroes the counts
 * before counting, and removeVarUseCounts marks them all unknown again. The object also caches
 * whether the declared expression needs an expression id, and holds quantifier codes.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.util.XQueryException;

/**
 * XQueryEngine variable information.
 *
 */
class FLWORVarInfo extends AllExpressionVisitor {

	/**
	 * Codes for the four places where uses of the variable are counted: later variable
	 * declarations, predicates, order by and the return clause.
	 */
	static final int NXTVAR = 1;

	static final int PREDICATE = 2;

	static final int ORDERBY = 3;

	static final int RETCLAUSE = 4;

	private final NormalizeFlworExpr normalizeFLWOR;

	final VarDecl varDecl;

	/**
	 * Number of variables in the FLWOR; it sizes the per-variable array, so variable numbers 0 to
	 * _totalvarcount-1 can be stored.
	 */
	private final int _totalvarcount;

	/**
	 * Starts at 0, which equals QUANT_NOTCALCULATED, until setQuantifier is called.
	 */
	private int quantifier;

	/**
	 * -1 here makes the getters ask the normalizer for a recount.
	 */
	private int nxtVarUseCount;

	/**
	 * Null after removeVarUseCounts and before the first initVarUseCounts, so
	 * setNxtVarUseCountPerVarno must come after initVarUseCounts.
	 */
	private int[] nxtVarUseCountPerVar;

	private int predicateUseCount;

	private int orderByUseCount;

	private int retClauseUseCount;

	/**
	 * Does the content of the variable declaration contain a call to
	 * generate-expr-id()?
	 */
	protected boolean needsExprId = false; // TODO get from varDecl?

	/**
	 * Null until hasExprId() first runs; removeVarUseCounts leaves it alone.
	 */
	private Boolean hasExprId;

	static final int QUANT_NOTCALCULATED = 0;

	static final int QUANT_ZERO_OR_ONE = 1;

	static final int QUANT_EXACTLY_ONE = 2;

	static final int QUANT_N = 3;

	/**
	 * Quantifier indicated from DBMS metadata.
	 */
	public int quantifierFromDBMSMetadata = 0;

	/**
	 * Quantifier indicated from the type declaration.
	 */
	public int quantifierFromTypeDeclaration = 0;

	/**
	 * Normalized XQuery engine variable information.
	 * 
	 * @param nf
	 * @param _totalvarcount
	 * @param vd
	 */
	FLWORVarInfo(NormalizeFlworExpr nf, int _totalvarcount, VarDecl vd) {
		this.normalizeFLWOR = nf;
		this.varDecl = vd;
		this._totalvarcount = _totalvarcount;
	}

	/**
	 * After this, the next call to any count getter triggers a recount.
	 */
	public void removeVarUseCounts() {
		nxtVarUseCountPerVar = null;
		this.setNxtVarUseCount(-1);
		this.setPredicateUseCount(-1);
		this.setOrderByUseCount(-1);
		this.setRetClauseUseCount(-1);
	}

	/**
	 * Must run before counting: it allocates a fresh per-variable array and zeroes all four
	 * totals.
	 */
	public void initVarUseCounts() {
		nxtVarUseCountPerVar = new int[_totalvarcount];
		this.setNxtVarUseCount(0);
		this.setPredicateUseCount(0);
		this.setOrderByUseCount(0);
		this.setRetClauseUseCount(0);
	}

	/**
	 * The per-variable counts must add up to the overall count, e.g. {1,0,2} with a total of 3;
	 * the check runs only when assertions are enabled.
	 */
	public void CheckVarUseCounts() throws XQueryException {
		int total = 0;
		for (int i = 0; i < _totalvarcount; i++) {
			total += nxtVarUseCountPerVar[i];
		}
		assert total == this.getNxtVarUseCount();
	}

	private boolean hasNxtVarUseCount() {
		return nxtVarUseCount != -1;
	}

	private boolean hasPredicateUseCount() {
		return predicateUseCount != -1;
	}

	private boolean hasOrderByUseCount() throws XQueryException {
		return orderByUseCount != -1;
	}

	private boolean hasRetClauseUseCount() throws XQueryException {
		return retClauseUseCount != -1;
	}

	/**
	 * Adds the four counts, e.g. 1+0+2+1 = 4; each getter may itself trigger a recount.
	 */
	int getTotalUseCount() throws XQueryException {
		if (!hasNxtVarUseCount()) {
			normalizeFLWOR.getUseCounts();
		}
		assert nxtVarUseCount != -1;
		return this.getNxtVarUseCount() + this.getPredicateUseCount()
				+ this.getOrderByUseCount() + this.getRetClauseUseCount();
	}

	public int getNxtVarUseCount() throws XQueryException {
		if (!hasNxtVarUseCount()) {
			normalizeFLWOR.getUseCounts();
		}
		assert nxtVarUseCount != -1;
		return nxtVarUseCount;
	}

	/**
	 * A variable number at or beyond the array length gives 0 instead of an index error.
	 */
	public int getNxtVarUseCountPerVar(int nextvarno) throws XQueryException {
		if (!hasNxtVarUseCount()) {
			normalizeFLWOR.getUseCounts();
		}

		assert nxtVarUseCountPerVar != null;

		// the variable number may lie outside the variables counted here
		if (nextvarno >= nxtVarUseCountPerVar.length) {
			return 0;
		}

		return nxtVarUseCountPerVar[nextvarno];
	}

	public int getPredicateUseCount() throws XQueryException {
		if (!hasPredicateUseCount()) {
			normalizeFLWOR.getUseCounts();
		}
		assert predicateUseCount != -1;
		return predicateUseCount;
	}

	public int getOrderByUseCount() throws XQueryException {
		if (!hasOrderByUseCount()) {
			normalizeFLWOR.getUseCounts();
		}
		assert orderByUseCount != -1;
		return orderByUseCount;
	}

	public int getRetClauseUseCount() throws XQueryException {
		if (!hasRetClauseUseCount()) {
			normalizeFLWOR.getUseCounts();
		}
		assert retClauseUseCount != -1;
		return retClauseUseCount;
	}

	/**
	 * Asks the normalizer once about the declared expression and reuses the answer afterwards.
	 */
	public boolean hasExprId() throws XQueryException {
		if (this.hasExprId == null) {
			this.hasExprId = normalizeFLWOR.hasExprId(varDecl.getExpression()) ? Boolean.TRUE
					: Boolean.FALSE;
		}

		return hasExprId;

	}

	int getQuantifier() {
		return this.quantifier;
	}

	void setQuantifier(int quantifier) {
		this.quantifier = quantifier;
	}

	void setNxtVarUseCount(int nxtVarUseCount) {
		this.nxtVarUseCount = nxtVarUseCount;
	}

	void setNxtVarUseCountPerVarno(int varno, int nxtVarUseCount) {
		this.nxtVarUseCountPerVar[varno] = nxtVarUseCount;
	}

	void setOrderByUseCount(int orderByUseCount) {
		this.orderByUseCount = orderByUseCount;
	}

	void setPredicateUseCount(int predicateUseCount) {
		this.predicateUseCount = predicateUseCount;
	}

	void setRetClauseUseCount(int retClauseUseCount) {
		this.retClauseUseCount = retClauseUseCount;
	}

}
