/*
 * Builds sortable identities for nodes in the event stream and orders them. The constructor turns
 * an expression id and a chain of I2N invocations into a tree id, ordering-key descriptors and a
 * fixed-id array, and caches a short string. doRuntimeStuff then clones this template for each row
 * and fills the key values from the generator's single-row cache or from a global counter.
 * compareTo, and equals through it, orders ids by execution number when both tree ids are
 * positive, then by tree id, then by key values while the original keys match, then by fixed ids.
 * Copies share the keys, fixed ids and orders with the template; only the value buffers belong to
 * each copy.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.normalize.ExprId;
import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/** 
 * Id of a node inside the event stream.<br>
 * <br>
 * It consists of a tree id, the values of the ordering keys of the
 * expression and a list of fixed ids (fixed id and unique counter of
 * every I2N invocation, followed by the fixed id of the expression itself).
 */
public class NodeId implements java.lang.Comparable, Cloneable {

	/**
	 * Compared before the keys; when the first id's tree id is zero or negative, key values are
	 * compared even if the original keys differ.
	 */
	private int 	_treeId;
	/**
	 * Counts the ordering keys, including the extra unique-number key of an XMLQuery id; it stays
	 * 0 when the expression has no keys, and the key arrays then stay null.
	 */
	private int 	_nrOfKeys = 0,
			_keysValuePositions[][], // position in the rows passed from the database
			_keysValueHashCodes[], // hash of the original key expressions, keys are only compared if these match
			_keysOrder[], // ascending=1400 descending=1401
			_keysEmptyOrder[]; // results are sorted according the empty order empty greatest=1500 empty least=1501

	/**
	 * Set by cacheToString at the end of the constructor and returned unchanged by toStringShort;
	 * clones share it.
	 */
	private String	_cachedToString = null;

	/**
	 * Layout: for each I2N invocation, its fixed id at an even position followed by its unique
	 * counter, then the expression's own fixed id if one was passed; with no I2N list it holds
	 * only the own fixed id.
	 */
	private int 	_fixedIds[] = null;
 	/**
 	 * Points at the own fixed id when there is one, otherwise at the last I2N fixed id;
 	 * compareFixedIds falls back to it.
 	 */
 	private int 	_deepestFixedId = 0; // position of the deepest fixed id

	private int	_executeNr; // execution number, compared first when both tree ids are positive
	/**
	 * One buffer per key with one slot per value position; only copies made by doRuntimeStuff fill
	 * it, so on the template every slot is null.
	 */
	private Object	_keysValues[][];
	
	public NodeId (ExtractorSession extrSession,
		       ExprId exprIdParam,
		       List i2nExprList, List i2nUniqueCounterList,
		       EventChain ec)
		throws XQueryException
	{
		assert extrSession != null;
		assert exprIdParam != null || ((i2nExprList != null && i2nExprList.size() > 0));
		assert i2nExprList == null || i2nExprList.size() == i2nUniqueCounterList.size();
		
		boolean hasOwnExprId = false;

		if (exprIdParam != null) {
			setExprId(extrSession, exprIdParam, ec);
			hasOwnExprId = true;
		}
		if (i2nExprList != null && i2nExprList.size() > 0) {
			// Two slots for each I2N invocation plus one for the own fixed id; for example, two
			// invocations and an own id give five slots.
			int       nrOfFixedIds = i2nExprList.size() * 2;
			if (hasOwnExprId)
				nrOfFixedIds++;
			
			_fixedIds = new int[nrOfFixedIds];
			int i2nUniqueCounterListLen = i2nUniqueCounterList.size();
			int fixedIdPlace;
			int uniqueCounterPlace;
			Integer uniqueCounter;
			
			// Runs from the innermost invocation outwards, so the deeper counter checked below has
			// already been written.
			for (int index = i2nUniqueCounterListLen - 1; index >= 0; index--) {
				fixedIdPlace = index * 2;
				uniqueCounterPlace = fixedIdPlace + 1;
				ExprId currExprId = (ExprId)((FunctionCall)i2nExprList.get(index)).getNormalizationContext();
				_fixedIds[fixedIdPlace] = currExprId.getFixedId();
				uniqueCounter = (Integer)i2nUniqueCounterList.get(index);
				// Only the last two invocations can get an incremented counter, which is also
				// written back to the shared counter list; the second-to-last keeps its counter
				// when the last one's new counter is above 1. Example: counters [4,0] give index 1
				// → 1, then index 0 → 5; counters [4,1] give index 1 → 2, and index 0 stays 4.
				if (index >= i2nUniqueCounterListLen - 2 &&
			            !(index == i2nUniqueCounterListLen - 2 &&
				    _fixedIds[uniqueCounterPlace + 2] > 1))
				{
					_fixedIds[uniqueCounterPlace] = uniqueCounter.intValue() + 1;
					i2nUniqueCounterList.set(index, new Integer(_fixedIds[uniqueCounterPlace]));
				} else {
					_fixedIds[uniqueCounterPlace] = uniqueCounter.intValue();
				}
			}
			
			// Without an own expression id, the tree id and keys come from the last I2N call, and
			// the deepest fixed id is that call's fixed id at length minus 2.
			if (!hasOwnExprId) {
				Expression i2nExpr = (Expression)i2nExprList.get(i2nExprList.size() - 1);
				ExprId i2nExprId = (ExprId)i2nExpr.getNormalizationContext();
				setExprId(extrSession, i2nExprId, ec);
				_deepestFixedId = _fixedIds.length - 2;
			} else {
				_deepestFixedId = _fixedIds.length - 1;
				_fixedIds[_deepestFixedId] = exprIdParam.getFixedId();
			} 
		} else {
			// With no I2N chain, exprIdParam is non-null by the entry assertion, and its fixed id
			// is the only entry.
			_fixedIds = new int[1];
			_fixedIds[0] = exprIdParam.getFixedId();
			_deepestFixedId = 0;
		}

		// Runs after _fixedIds is set, so the cached short string contains the I2N part.
		cacheToString(exprIdParam);
	}

	// initializes the tree id and the ordering keys from the expression id
	private void setExprId(ExtractorSession extrSession, ExprId exprIdParam, EventChain ec)
		throws XQueryException
	{
		_treeId = exprIdParam.getTreeId();
		
		// setup ordering keys
		List keys = exprIdParam.getKeys();
		// Key values are located through the normalized keys, but the hash codes come from the
		// keys on the expression's own ExprId, so compareExpression can tell whether two ids share
		// an original key.
		List origKeys = ((ExprId)exprIdParam.getExpression().getNormalizationContext()).getKeys();
		if (keys != null && keys.isEmpty() == false) {
			_nrOfKeys = keys.size();
			assert _nrOfKeys == origKeys.size();
			int uniqueNumber = 0;
			if (exprIdParam.isXMLQueryId()) uniqueNumber = 1; // guards the order of xmlquery items
			// The arrays get one extra slot for the XMLQuery case; that slot's order, empty order
			// and hash all stay 0.
			_keysValueHashCodes = new int[_nrOfKeys + uniqueNumber];
			_keysValuePositions = new int[_nrOfKeys + uniqueNumber][];
			_keysOrder = new int[_nrOfKeys + uniqueNumber];
			_keysEmptyOrder = new int[_nrOfKeys + uniqueNumber];
			Expression lastExpr = null;
			
			for (int index = 0; index < _nrOfKeys; index++) {
				Expression keyExpr = (Expression)keys.get(index);
				
				switch (keyExpr.getExpressionKind()) {
				case Expression.ORDER_SPEC: // order spec
					// An order spec must wrap a variable reference; its local name is looked up in
					// the event chain to get the row positions.
					lastExpr = ((OrderSpec)keyExpr).getExpression();
					_keysValuePositions[index] = ec.getVarPositions(
							((VarName)lastExpr).getName().getLocalPart());
					_keysOrder[index] = ((OrderSpec)keyExpr).getOrder();
					_keysEmptyOrder[index] = ((OrderSpec)keyExpr).getEmptyOrder();
					break;
				case Expression.VAR_NAME: // variable name
					_keysValuePositions[index] = ec.getVarPositions(
							((VarName)keyExpr).getName().getLocalPart());
					// A bare variable compares ascending because its order is -1; its -1 empty
					// order is replaced just below from the session metadata.
					_keysOrder[index] = incorrectOrderSpec;
					_keysEmptyOrder[index] = incorrectOrderSpec;
					break;
				default:
					assert false : "Unexpected key " + keyExpr;
				}

				Expression orgKeyExpr = (Expression)origKeys.get(index);
				_keysValueHashCodes[index] = orgKeyExpr.hashCode();
				
				// -1 means no empty order was given; the metadata then picks empty greatest (1500)
				// or empty least (1501).
				if (_keysEmptyOrder[index] == -1) {
					_keysEmptyOrder[index] = extrSession.metadata.emptyIsGreatest()
						? 1500 : 1501; 
				}
		
				// A variable with no row positions gets a fresh unique number at runtime instead.
				if (_keysValuePositions[index] == null) {
					_keysValuePositions[index] = new int[] { GET_UNIQUE_NUMBER };
				}
			}
			
			// guards the order of xmlquery items
			if (uniqueNumber == 1) {
				// The extra key's positions are set after the loop, and _nrOfKeys grows by one to
				// count it.
				_keysValuePositions[_nrOfKeys] =  new int[] { GET_UNIQUE_NUMBER };
				_nrOfKeys++;
			}
		}

		// Runs even when there are no keys, giving an empty buffer array.
		_keysValues = allocateBuffers();
	}
	
	/**
	 * Makes empty value buffers shaped like _keysValuePositions; _nrOfKeys must already include
	 * the extra key.
	 */
	private Object[][] allocateBuffers() {
		Object[][] ret = new Object[_nrOfKeys][];
		
		for (int i=0; i<_nrOfKeys; i++){
			ret[i]=new Object[_keysValuePositions[i].length];
		}
		return ret;
	}
	
	/**
	 * super.clone copies fields shallowly, so the position, order and fixed-id arrays stay shared;
	 * only the value buffers are replaced, so a copy's values never overwrite the template's.
	 */
	public Object clone() throws CloneNotSupportedException {
		NodeId nodeId = (NodeId)super.clone();
		
		nodeId._keysValues=allocateBuffers();
		
		return nodeId;
	}

	/**
	 * Returns -1, 0 or 1 without subtracting, so large values cannot overflow.
	 */
	private static int intCompare(int value1Param, int value2Param) {
		int value1 = value1Param;
		int value2 = value2Param;
		int ret = 0;
		
		if (value1 < value2) ret=-1;
		else if (value1 > value2) ret=1;
		
		return ret;
	}
	
	private static int min(int v1, int v2) {
		if (v1 < v2) 
			return v1;
		else
			return v2;
	}

	/**
	 * Compares key values slot by slot over the keys both ids have. A key pair is compared only
	 * while the first id's tree id is not positive or compareExpression matches; the first
	 * non-matching key stops the scan.
	 */
	private static int compareKeysNodeId(NodeId nodeId1, NodeId nodeId2) {
		int ret=0;

		int commonKeys = min(nodeId1._nrOfKeys, nodeId2._nrOfKeys);
		boolean doCompare = true;

		for (int i = 0; i < commonKeys && ret == 0 && doCompare; i++) {
			if (nodeId1._treeId <= 0 || compareExpression(nodeId1, nodeId2, i)) {
				// key values are only compared while the keys stem from the same original key
	
				int keysValuesLen = nodeId1._keysValuePositions[i].length;
				for (int k = 0; k < keysValuesLen && ret == 0; k++) {
				    
					// check if some of the values is empty (null)
					if (nodeId1._keysValues[i][k] == null) {
						if (nodeId2._keysValues[i][k] != null) {
							ret = compareNullAndNotNull(nodeId1._keysEmptyOrder[i]);
						}
					} else if (nodeId2._keysValues[i][k] == null) {
						ret = -compareNullAndNotNull(nodeId1._keysEmptyOrder[i]);
					} else {
						// Booleans order false before true; the second value must be of the same
						// type.
						if (nodeId1._keysValues[i][k] instanceof Boolean) {
							boolean b=((Boolean)nodeId1._keysValues[i][k]).booleanValue();
							boolean b2=((Boolean)nodeId2._keysValues[i][k]).booleanValue();
							if (b==false){
								ret=0;
								if (b2==true)
									ret=-1;
							} else {
								ret=0;
								if (b2==false)
									ret=1;
							}
						} else if (nodeId1._keysValues[i][k] instanceof byte[]) {
						    // Byte strings compare byte by byte as signed values and then by
						    // length, so {1,2} sorts before {1,2,3}.
						    byte[] byteStr1 = (byte[])nodeId1._keysValues[i][k];
						    byte[] byteStr2 = (byte[])nodeId2._keysValues[i][k];
						    int maxJ = byteStr1.length < byteStr2.length ? byteStr1.length : byteStr2.length;
						    int j = 0;

						    for (; j < maxJ && ret == 0; j++) {
							    ret = byteStr1[j] < byteStr2[j] ? -1 : (byteStr1[j] > byteStr2[j] ? 1 : 0);
						    }
						    if (ret == 0) { // check if one of the byteStrings is shorter (doesn't match then it is smaller)
							ret = intCompare(byteStr1.length, byteStr2.length);
						    }
						} else {
							ret = ((Comparable)nodeId1._keysValues[i][k]).compareTo(nodeId2._keysValues[i][k]);
						}
					}
				}
			} else {
				doCompare = false;
			}
			// A descending key flips the sign after its values are compared; the first id's order
			// decides.
			if (nodeId1._keysOrder[i] == 1401) {
				ret = -ret;
			}
		}

		// Comparable results can be any int, so the result is clamped to -1, 0 or 1.
		ret = (ret>0) ? 1 : (ret<0) ? -1 : 0;
		
		return ret;
	}
	
	/**
	 * Scans the even positions of the first id against those of the second for the first fixed id
	 * both share. From that point it compares fixed id and counter pairwise over the invocations
	 * both have left. If nothing matches, or either id holds a single fixed id, the deepest fixed
	 * ids decide. Example: [7,1,9,2,12] and [9,3,15] meet at 9 (invocations 1 and 0), which leaves
	 * one common invocation; counters 2 and 3 then give -1.
	 */
	private static int compareFixedIds(NodeId nodeId1, NodeId nodeId2) {
		assert nodeId1._treeId == nodeId2._treeId;

		int ret = 0, startI2NInvocation1 = -1, startI2NInvocation2 = -1;
	
		if (nodeId1._fixedIds.length > 1 && nodeId2._fixedIds.length > 1) {
			int maxIndex = nodeId1._fixedIds.length;
			
			for (int index1 = 0; index1 < maxIndex && startI2NInvocation1 == -1; index1 += 2) {
				int maxIndex2 = nodeId2._fixedIds.length;

				for (int index2 = 0; index2 < maxIndex2 && startI2NInvocation2 == -1; index2 += 2) {
					if (intCompare(nodeId1._fixedIds[index1], nodeId2._fixedIds[index2]) == 0) {
						startI2NInvocation1 = index1 / 2;
						startI2NInvocation2 = index2 / 2;
					}
				}
			}
			
			if (startI2NInvocation1 > -1) {
				int commonI2NInvocations = min(nodeId1._fixedIds.length / 2 - startI2NInvocation1, 
							       nodeId2._fixedIds.length / 2 - startI2NInvocation2);

				maxIndex =  commonI2NInvocations;
				for (int index = 0; index < maxIndex && ret == 0; index++) {
					int currI2NInvocationID1 = startI2NInvocation1 + index,
					    currI2NInvocationID2 = startI2NInvocation2 + index;
					
					ret = intCompare(nodeId1._fixedIds[currI2NInvocationID1 * 2], 
							 nodeId2._fixedIds[currI2NInvocationID2 * 2]);

					if (ret == 0) ret = intCompare(nodeId1._fixedIds[currI2NInvocationID1 * 2 + 1],
								       nodeId2._fixedIds[currI2NInvocationID2 * 2 + 1]);
				}
			}
		}
		
		// Also reached when every common invocation is equal.
		if (ret == 0) 
			ret = intCompare(nodeId1._fixedIds[nodeId1._deepestFixedId], nodeId2._fixedIds[nodeId2._deepestFixedId]);

		return ret;
	}

	/**
	 * Execution numbers count only when both tree ids are positive. Fixed ids are the last
	 * tie-breaker and are reached only with equal tree ids, as compareFixedIds asserts.
	 */
	private static int compareNodeId(NodeId nodeId1, NodeId nodeId2)
	{
		int id1TreeId = nodeId1._treeId,
		    id2TreeId = nodeId2._treeId;
		int ret = 0;

		if (id1TreeId > 0 && id2TreeId > 0) {
			// both tree ids are positive: the execution number decides first
			ret = intCompare(nodeId1._executeNr, nodeId2._executeNr);
		}
		
		if (ret == 0) {
			ret = intCompare(id1TreeId, id2TreeId);
			
			if (ret == 0) {
				/* compare the keys */
				ret = compareKeysNodeId(nodeId1, nodeId2);
			}
		}
		
		if (ret == 0) {
			ret = compareFixedIds(nodeId1, nodeId2);
		}
		
		return ret;
	}
	
	// checks that key ix stems from the same original key with the same ordering
	private static boolean compareExpression(NodeId expr1, NodeId expr2, int ix) {
		boolean ret = ((expr1._keysValueHashCodes[ix] == expr2._keysValueHashCodes[ix]) &&
			       (expr1._keysEmptyOrder[ix] == expr2._keysEmptyOrder[ix]) &&
			       (expr1._keysOrder[ix] == expr2._keysOrder[ix]));

		return ret;
	}
	
	/**
	 * Gives the result for a null value against a non-null one: 1 for empty greatest, -1 for empty
	 * least or -1; any other code, such as the 0 of the XMLQuery key, keeps 1.
	 */
	private static int compareNullAndNotNull(int emptyOrder) {
		int ret = 1;
		
		switch (emptyOrder) {
		case 1500: ret = 1; break;
		case 1501: case _incorrectOrderSpec: ret = -1; break;
		}
		
		return ret;
	}

	/**
	 * Equality means the same ordering position, so ids that differ in fields the comparison skips
	 * are still equal.
	 */
	public boolean equals(Object o) {
		return compareTo(o) == 0;
	}

	/**
	 * Compares Node Ids by execution number (if both tree ids are positive),
	 * tree id, ordering key values and fixed ids.
	 */
	public int compareTo(Object o) {
		int ret=0;
		assert o instanceof NodeId : "Only supported with instances of NodeId";
		NodeId nodeId2 = (NodeId) o;

		ret=compareNodeId(this,nodeId2);

		return ret;
	}
	
	/**
	 * Returns a filled copy and leaves the template unchanged except for the global counter. The
	 * copy gets the generator's current execution number and, for each value position, either a
	 * new unique number or the value cached at that row position.
	 */
	public NodeId doRuntimeStuff(EventGenerator eventGen) throws XQueryException{
		NodeId ret;
		
		try {
			ret=(NodeId)clone();
		} catch (CloneNotSupportedException e){
			throw new XQueryException("EX0006",ExtractorMessage.Messages,e);
		}
		ret._executeNr=eventGen.nrOfExcute;
		

		for (int arrayIx=0; arrayIx<_nrOfKeys; arrayIx++){
			int valueLen=_keysValuePositions[arrayIx].length;
			
			for (int valueIx=0; valueIx<valueLen; valueIx++){
				
				// The unique number rises with each call, so values created later sort after
				// earlier ones.
				if (_keysValuePositions[arrayIx][valueIx]==GET_UNIQUE_NUMBER){
					ret._keysValues[arrayIx][valueIx]=new Integer(_uniqueNumber());
				} else {
					// Obtain from the cache
					ret._keysValues[arrayIx][valueIx]=eventGen.getFromSingleRowCache(
							_keysValuePositions[arrayIx][valueIx]);
				}
			}
		}
		return ret;
	}
	
	public Object[][] getKeysValues() {
		return _keysValues;
	}
	
	public int getTreeId() {
		return _treeId;
	}
	
	/**
	 * Marks a slot in _keysValuePositions whose value comes from _uniqueNumber() rather than from
	 * the row.
	 */
	private static int GET_UNIQUE_NUMBER = -1;

	/**
	 * One counter for all NodeIds; _uniqueNumber() returns the current value and then increments
	 * it, starting at 0.
	 */
	private static int _uniqueNumber=0;
	public static int _uniqueNumber(){
		return _uniqueNumber++;
	}
	
	/**
	 * Writes the tree id, each key's values with D after descending keys, then the fixed ids, e.g.
	 * [3,[a,1]D,[x],i2n=7.1,i2n=9.2,f=12].
	 */
	private String dumpValues() {
		StringBuffer strBuff = new StringBuffer();

		strBuff.append("[");
		strBuff.append(_treeId);
		strBuff.append(",");
		
		for (int i = 0; i < _nrOfKeys; i++) {
			strBuff.append("[");
			
			int maxK = _keysValuePositions[i].length;
			
			for (int k = 0; k < maxK; k++) {
				strBuff.append(_keysValues[i][k]);
				
				if (k < maxK - 1) {
					strBuff.append(",");
				}
			}
			
			strBuff.append("]");
			strBuff.append(getOrderAsString(_keysOrder[i]));
			
			if (i < _nrOfKeys - 1)
				strBuff.append(",");
		}

		appendFixedIds(strBuff, true);
		
		strBuff.append("]");
		return strBuff.toString();
	}
	
	/**
	 * Odd positions are counters, printed as .n after their fixed id; an even position prints f=
	 * when it is the last entry and i2n= otherwise. The prefix is a comma in the full dump and "
	 * I2N:" in the short form.
	 */
	private void appendFixedIds(StringBuffer strBuff, boolean dumpValues) {
		if (_fixedIds != null) {
			strBuff.append(dumpValues ? "," : " I2N:");
			for (int i = 0; i < _fixedIds.length; i++) {
				if (i % 2 != 0)
					strBuff.append("." + _fixedIds[i]);
				else {
					if (i > 0)
						strBuff.append(",");
					if (i == _fixedIds.length - 1)
						strBuff.append("f=" + _fixedIds[i]);
					else
						strBuff.append("i2n=" + _fixedIds[i]);
				}
			}
		}
	}
	
	/**
	 * -1 (no order spec), 0 (XMLQuery unique-number key) and ascending print nothing; descending
	 * prints D.
	 */
	private String getOrderAsString(int order) {
		String ret = "";
		
		switch (order) {
		case 0:
		case incorrectOrderSpec:
		case 1400:
			break;
		case 1401:
			ret = "D";
			break;
		default:
			assert false;
		}
		
		return ret;
	}

	public String toStringShort() {
		return _cachedToString;
	}

	/**
	 * Short form: the expression id, its original keys in parentheses and the fixed ids; with a
	 * null expression id, only the fixed ids. Calling it again replaces the cached string.
	 */
	public void cacheToString(ExprId exprIdParam) {
		StringBuffer strBuff = new StringBuffer();

		if (exprIdParam != null) {
			strBuff.append(exprIdParam.toString());
				
			strBuff.append(" origKeys:");
			
			List origKeys = ((ExprId)exprIdParam.getExpression().getNormalizationContext()).getKeys();
			strBuff.append("(");
			if (origKeys != null && origKeys.size() > 0) {
				for (int i = 0; i < origKeys.size(); i++) {
					if (i != 0) {
						strBuff.append(",");
					}
					strBuff.append(origKeys.get(i));
				}
			}
			strBuff.append(")");
		}
			
		appendFixedIds(strBuff, false);
		_cachedToString = strBuff.toString();
	}

	public String toString() {
		return dumpValues();
	}

	/**
	 * Code for a missing order or empty order; _incorrectOrderSpec holds the same value for use as
	 * a case label.
	 */
	private final static int incorrectOrderSpec = -1;
	private final static int _incorrectOrderSpec = incorrectOrderSpec;
}
