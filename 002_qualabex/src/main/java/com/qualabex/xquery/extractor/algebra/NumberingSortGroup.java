/*
 * Builds a numbering matrix with one row per query, where each query has its own list of sort
 * specifications, and uses it to merge those lists into a single order-by list. The constructor
 * sizes the matrix from the deepest run of sort groups. populateMatrix then walks the queries in
 * order, comparing each query's chain of sort groups with the chain seen so far, and next records
 * in that query's row the level where the chains diverge. createSortBy must be given the same list
 * after construction. It reads the matrix to decide which group specs to emit, adds sorts on
 * numbering columns where _needsNumbering is set, and marks every emitted spec as
 * sortgroup-created.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.SortSpecification;
import com.qualabex.xquery.extractor.util.SqlConstants;

import java.util.Iterator;
import java.util.List;

public final class NumberingSortGroup {
	/**
	 * Has one row per query, and one column per group level plus a leading column. Row 0 starts
	 * with 1 in its used columns; each later row copies the shared prefix from the row above and
	 * bumps the counter at the column where it diverges.
	 */
	private int[][] _matrix = null;

	private int _maxRow = 0;

	private int _maxCol = 0;

	/**
	 * Holds one flag per matrix column, set to 1 when some query bumps that column's counter;
	 * createSortBy then adds an ascending sort on a numbering column for that column.
	 */
	private int[] _needsNumbering = null;

	public NumberingSortGroup(int nrOfQueries, List sortParameterListList) {
		_maxRow = nrOfQueries;
		// Passing true leaves out specs already flagged as sortgroup-created, which matches what
		// populateMatrix counts.
		_maxCol = getMaxSortGroupsInAQuery(sortParameterListList, true);
		// The extra column is the leading one, so group level k is kept in column k+1.
		_matrix = new int[_maxRow][_maxCol + 1];
		_needsNumbering = new int[_maxCol + 1];
		populateMatrix(sortParameterListList);
	}

	/**
	 * Returns the maximum number of sortgroups in a single query
	 */
	private int getMaxSortGroupsInAQuery(List sortParameterListList,
			boolean onlyNewSortGroups) {
		int maxDepth = 0;
		if (sortParameterListList == null || sortParameterListList.isEmpty()) {
			return maxDepth;
		}
		int maxI = sortParameterListList.size();
		for (int i = 0; i < maxI; i++) {
			String prevSortGroup = null;
			List sortParameterList = (List) sortParameterListList.get(i);
			int depth = 0;
			if (sortParameterList != null && !sortParameterList.isEmpty()) {
				int maxJ = sortParameterList.size();
				for (int j = 0; j < maxJ; j++) {
					SortSpecification sortSpec = (SortSpecification) sortParameterList
							.get(j);
					String sortGroup = sortSpec.getOriginalSortGroup();
					if (sortGroup != null
							&& (!onlyNewSortGroups || !sortSpec
									.isSortgroupCreated())) {
						// Only a change of group counts. Groups [A, A, B, null, A] give a depth of
						// 3: the null is ignored, and the A after B counts again.
						if (prevSortGroup == null
								|| !prevSortGroup.equals(sortGroup)) {
							prevSortGroup = sortGroup;
							depth++;
						}
					}
				}
			}
			if (depth > maxDepth) {
				maxDepth = depth;
			}
		}
		return maxDepth;
	}

	private void populateMatrix(List sortParameterListList) {
		if (sortParameterListList == null || sortParameterListList.isEmpty()) {
			return;
		}
		// create a list of nested OrderBy clauses
		// -1 is used for empty
		int globalSortGroupIter = -1;
		// Holds the chain of group names at levels 0..globalSortGroupIter taken from earlier
		// queries; the list index equals the level.
		List sortGroupList = AlgebraTools.CreateList();
		// step one: create a matrix with a composition of levels as rows and
		// nested OrderBy clauses as columns
		int localSortGroupIter = -1;
		int maxI = sortParameterListList.size();
		for (int i = 0; i < maxI; i++) {
			// first step is to find the depth on which to put a 1 in the
			// matrix
			assert (globalSortGroupIter > -1 || i == 0);
			List sortParameterList = (List) sortParameterListList.get(i);
			String prevSortGroup = null;
			// Starts as the previous query's deepest level, so with no divergence the whole shared
			// chain is kept. It is lowered below to the level before the first mismatch, then
			// clamped to this query's depth.
			int breakLevel = localSortGroupIter;
			localSortGroupIter = -1;
			if (sortParameterList != null && !sortParameterList.isEmpty()) {
				int maxJ = sortParameterList.size();
				for (int j = 0; j < maxJ; j++) {
					SortSpecification sortSpec = (SortSpecification) sortParameterList
							.get(j);
					String sortGroup = sortSpec.getOriginalSortGroup();
					if (sortGroup != null && !sortSpec.isSortgroupCreated()) {
						if (prevSortGroup == null
								|| !prevSortGroup.equals(sortGroup)) {
							// proceed with the listed level values
							if (globalSortGroupIter >= ++localSortGroupIter) {
								String globalSortGroup = (String) sortGroupList
										.get(localSortGroupIter);
								if (!globalSortGroup.equals(sortGroup)) {
									// On a mismatch the deeper entries no longer apply, so they
									// are dropped and the chain ends at the new group.
									for (int k = sortGroupList.size() - 1; k > localSortGroupIter; k--) {
										sortGroupList.remove(k);
									}
									breakLevel = localSortGroupIter - 1;
									sortGroupList.set(localSortGroupIter,
											sortGroup);
									globalSortGroupIter = localSortGroupIter;
								}
							} else {
								assert (localSortGroupIter == globalSortGroupIter + 1);
								sortGroupList.add(sortGroup);
								globalSortGroupIter++;
							}
							prevSortGroup = sortGroup;
						}
					}
				}
			} else {
				assert (false);
			}
			// A query with fewer levels than the previous one can share at most its own depth.
			if (breakLevel > localSortGroupIter) {
				breakLevel = localSortGroupIter;
			}
			// now we know the position to put a 1
			assert (localSortGroupIter > -1);
			// Trace: groups [A,B], then [A,C], then [D] give the rows [1,1,1], then [1,2,1] with
			// breakLevel 0, then [2,1,0] with breakLevel -1.
			next(i, breakLevel, localSortGroupIter);
		}
	}

	/**
	 * make next row with a one in localSortGroupIter
	 */
	private void next(int query, int breakLevel, int level) {
		assert (query >= 0 && query < _maxRow);
		assert (level >= 0 && level < _maxCol);
		if (query == 0) { // first query
			// Row 0 marks columns 0 through level+1 with 1; deeper columns stay 0.
			for (int i = 0; i <= level + 1; i++) {
				_matrix[query][i] = 1;
			}
		} else {
			assert (breakLevel >= -1);
			// Later rows copy the prefix up to the divergence column and increment that column.
			// For [A,C] after [A,B], breakLevel 0 copies [1,1] and bumps column 1 to 2.
			copyRow(query, breakLevel + 1);
			_matrix[query][breakLevel + 1]++;
			_needsNumbering[breakLevel + 1] = 1; // may be used later as some
			// queries need counting
			if (breakLevel + 1 != level + 1) {
				_matrix[query][level + 1] = 1;
			}
		}
	}

	private void copyRow(int row, int maxColumn) {
		assert (row >= 1 && row < _maxRow);
		assert (maxColumn >= 0 && maxColumn < _maxCol + 1);
		// Copies columns 0..maxColumn inclusive from the row above, so row must be at least 1.
		for (int i = 0; i <= maxColumn; i++) {
			_matrix[row][i] = _matrix[row - 1][i];
		}
	}

	/**
	 * adds SortSpecs to the sortSpec from sortParameterList starting at
	 * indexSortParameterList returns the index to continue with
	 */
	private int addSortSpecs(List sortSpecList, List sortParameterList,
			int indexSortParameterList, boolean addSortGroups, boolean skip) {
		// -1 means the list is empty or already used up, and it is returned unchanged.
		if (indexSortParameterList != -1) { // we are adding
			String prevSortGroup = null;
			int maxIndex = sortParameterList.size();
			for (; indexSortParameterList < maxIndex; indexSortParameterList++) {
				SortSpecification sortSpec = (SortSpecification) sortParameterList
						.get(indexSortParameterList);
				String sortGroup = sortSpec.getOriginalSortGroup();
				// In group mode, a run of specs with the same group is consumed, stopping at a
				// null group or a different group. Otherwise, ungrouped specs are consumed up to
				// the first grouped one. skip advances without adding.
				if (addSortGroups) {
					if (sortGroup == null) {
						return indexSortParameterList;
					}
					if (prevSortGroup != null
							&& !prevSortGroup.equals(sortGroup)) {
						return indexSortParameterList;
					} else { // new or equal
						prevSortGroup = sortGroup;
						if (!skip) {
							sortSpecList.add(sortSpec);
						}
					}
				} else {
					if (sortGroup != null) {
						return indexSortParameterList;
					}
					if (!skip) {
						sortSpecList.add(sortSpec);
					}
				}
			}
		}
		// Reaching the end of the list also yields -1.
		return -1;
	}

	/**
	 * return a correct order by clause based on sortParameterListList and the
	 * matrix
	 */
	public List createSortBy(List sortParameterListList, CombinedMapper mapper) {
		List retVal = AlgebraTools.CreateList();
		List mapItemList = mapper._mapItemList;
		int levelsAdded = 0;
		// int[] for iterators in sortParameterList
		int[] iters = new int[sortParameterListList.size()];
		for (int query = 0; query < _maxRow; query++) {
			List sortParameterList = (List) sortParameterListList.get(query);
			if (sortParameterList != null && !sortParameterList.isEmpty()) {
				iters[query] = 0;
			} else {
				iters[query] = -1;
			}
		}

		// at level -1, add sort specs without a sortgroup
		for (int query = 0; query < _maxRow; query++) {
			// Leading specs without a group come first, query by query.
			iters[query] = addSortSpecs(retVal, (List) sortParameterListList
					.get(query), iters[query], false, false);
		}
		// levelsAdded counts the numbering columns emitted so far; the n-th one is read at
		// getPartAttributeListPos()+n in the mapper's item list.
		if (_needsNumbering[0] == 1) {
			// add sort on the sortgroup number column
			levelsAdded++;
			MapItem mapItemSortGroupNumber = (MapItem) mapItemList
					.get(mapper.getPartAttributeListPos() + levelsAdded);

			AttributeExpression numberColumn = new AttributeExpression(null,
					mapItemSortGroupNumber.getRelatedExpression());
			SortSpecification sortSpec = new SortSpecification(numberColumn, Constants.ASCENDING_ORDER);
			retVal.add(sortSpec);
		}
		// at level 0... n-1, add sortgroups 1... n
		for (int level = 0; level < _maxCol; level++) {
			for (int query = 0; query < _maxRow; query++) {
				// Query 0 emits its group where its cell is 1. A later query emits only where its
				// counter is exactly one above the previous row's, that is, where it starts a new
				// group. With rows [1,1,1], [1,2,1] and [2,1,0], at level 0 query 1 skips the
				// shared A while query 2 emits D. Skipped specs are still consumed, which keeps
				// the cursors aligned.
				boolean skip = (_matrix[query][level] != 1 || query != 0)
						&& !(query != 0
								&& _matrix[query - 1][level] == _matrix[query][level] - 1);
				iters[query] = addSortSpecs(retVal, (List) sortParameterListList
						.get(query), iters[query], true, skip);
			}
			if (_needsNumbering[level + 1] == 1) {
				// add sort on the sortgroup number column
				levelsAdded++;
				MapItem mapItemSortGroupNumber = (MapItem) mapItemList
						.get(mapper.getPartAttributeListPos() + levelsAdded);
				AttributeExpression numberColumn = new AttributeExpression(null,
						mapItemSortGroupNumber.getRelatedExpression());
				SortSpecification sortSpec = new SortSpecification(
						numberColumn, Constants.ASCENDING_ORDER);
				retVal.add(sortSpec);
			}
			// then add the following sort specs without a sortgroup
			for (int query = 0; query < _maxRow; query++) {
				iters[query] = addSortSpecs(retVal, (List) sortParameterListList
						.get(query), iters[query], false, false);
			}
		}

		// Anything left over is appended as is; the assertion expects only ungrouped or
		// already-created specs here.
		for (int query = 0; query < _maxRow; query++) {
			List sortParameterList = (List) sortParameterListList.get(query);
			// add ending parameters
			if (iters[query] != -1) {
				for (int indexSortParameterList = iters[query], maxIndex = sortParameterList
						.size(); indexSortParameterList < maxIndex; indexSortParameterList++) {
					SortSpecification sortSpec = (SortSpecification) sortParameterList
							.get(indexSortParameterList);
					assert (sortSpec.getOriginalSortGroup() == null || sortSpec
							.isSortgroupCreated());
					retVal.add(sortSpec);
				}
			}
		}
		Iterator iter = retVal.iterator();
		// Once every emitted spec is marked created, a later count or populateMatrix ignores their
		// groups.
		while (iter.hasNext()) {
			SortSpecification sortSpec = (SortSpecification) iter.next();
			sortSpec.setSortgroupCreated(true);
		}
		return retVal;
	}

	/**
	 * Returns the internal flag array itself, so changes made by the caller affect this object.
	 */
	public int[] needsNumbering() {
		return _needsNumbering;
	}

	public int[] getNumberForQuery(int query) {
		return _matrix[query];
	}

	@Override
	public String toString() {
		// Prints one matrix row per line, with tab-separated cells.
		StringBuffer retVal = new StringBuffer();
		String newLine = SqlConstants.EOL;

		for (int row = 0; row < _maxRow; row++) {
			for (int col = 0; col < _maxCol + 1; col++) {
				retVal.append(_matrix[row][col]);
				retVal.append("\t");
			}
			retVal.append(newLine);
		}
		return retVal.toString();
	}
}
