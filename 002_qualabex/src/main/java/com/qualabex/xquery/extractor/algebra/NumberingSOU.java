package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.SortSpecification;
import com.qualabex.xquery.extractor.normalize.Qdb;
import com.qualabex.xquery.extractor.util.SqlConstants;

import java.util.List;

/**
 * Holds one row of level counters per query and one column per level of the Qdb tree. createSortBy
 * turns the rows into ordering keys, and getNumbersForQuery returns a single row.
 */
public final class NumberingSOU {

    private int[][] _matrix;
    private int _maxRow      = 0;
    private int _maxCol      = 0;



    /**
     * Constructor
     * @param nrOfQueries the number of queries
     * @param qdbTree the qdb-tree (combined)
     */
    public NumberingSOU(int nrOfQueries, Qdb qdbTree){
        _maxRow = nrOfQueries;

        // Calculate the number of columns
        _maxCol = calculateMaxDepth(qdbTree, -1, 0);

        // Initialize the matrix with the right dimensions
        _matrix = new int[_maxRow][_maxCol];

        // Populate the matrix
        populateMatrix(qdbTree);
    }



    /**
     * Calculates the number of columns of the matrix
     * @param qdbTree the qdb-tree (combined)
     * @param maxDepth the maximum depth found so far
     * @param depth the depth of the parent of qdbTree
     * @return the number of columns (=max depth)
     */
    private int calculateMaxDepth(Qdb qdbTree, int maxDepth, int depth){
        // The constructor passes -1 and 0, so a root with no children still yields one column.
        if(++depth > maxDepth){
            maxDepth = depth;
        }

        List children = qdbTree.getChildren();
        if(children != null && !children.isEmpty()){
            int maxI = children.size();
            for(int i=0; i<maxI; i++){
                final Qdb qdb = (Qdb)children.get(i);
                int maxDepthForThisChild = 0;

                // Children marked 1 or 2 add one level, but their subtrees are never walked,
                // because populateMatrix never recurses into them either.
                if(qdb.partOfSortGroup() != 1 && qdb.partOfSortGroup() != 2){
                    // Not part of a sort group: go deeper down the tree
                    maxDepthForThisChild = calculateMaxDepth(qdb, maxDepth, depth);
                }else{
                    // depth+1 as you don't actually walk down the tree
                    maxDepthForThisChild = depth + 1;
                }

                if(maxDepthForThisChild > maxDepth){
                    maxDepth = maxDepthForThisChild;
                }
            }
        }

        return maxDepth;
    }



    /**
     * Populates the matrix
     * @param qdbTree the qdb-tree (combined)
     */
    private void populateMatrix(Qdb qdbTree){
        // Needs at least one query; with nrOfQueries 0 this index is out of range.
        _matrix[0][0] = 1; // Starting point of the matrix
        populateMatrix(qdbTree, 0, 0);
    }



    /**
     * Populates the matrix
     * @param qdbTree the qdb-tree (combined)
     * @param nestedLevel the nesting level of qdbTree
     * @param query the row of the previous query
     * @return the row of the last populated query
     */
    private int populateMatrix(Qdb qdbTree, int nestedLevel, int query){
        // On entry, query is the row last filled. After this increment it is the next free row,
        // and that value is what is returned.
        query++;
        List children = qdbTree.getChildren();
        if(children != null && !children.isEmpty()){
            nestedLevel++;
            int maxI = children.size();
            for(int i=0; i<maxI; i++){
                final Qdb qdb = (Qdb)children.get(i);
                // Mark 1 takes a row without recursion, and mark 2 takes none. Other children take
                // a row and recurse only when their rewrite algorithm is 1; otherwise they and
                // their subtrees are skipped.
                switch(qdb.partOfSortGroup()){
                    case 1:
                        next(query, nestedLevel);
                        query++;
                        break;
                    case 2:
                        break;
                    default:
                        if (qdb.getRewriteAlgorithm() == 1) {
                            next(query, nestedLevel);
                            query = populateMatrix(qdb, nestedLevel, query);
                        }
                        break;
                }
            }
        }
        return query;
    }



    /**
     * Copies a row and updates the levels in it.
     * @param query the new qdb
     * @param level the new level in the qdb tree (0 := the top of the tree)
     */
    private void next(int query, int level){
        // These bounds are checked only when assertions are enabled.
        assert query>=1 && query < _maxRow;
        assert level >=1 && level < _maxCol;

        // Copies the previous row up to the parent level, bumps that level and starts the new
        // level at 1. For example, previous row [1,0,0] with level 1 gives [2,1,0].
        copyRow(query, level-1);
        _matrix[query][level-1]++;
        _matrix[query][level  ] = 1;
    }



    /**
     * Copies a row in the matrix
     * @param row the row to update
     * @param maxColumn the maximum number of columns to copy to
     */
    private void copyRow(int row, int maxColumn){
        assert row >=1 && row < _maxRow;
        assert maxColumn >=0 && maxColumn < _maxCol;

        for(int i=0; i<=maxColumn; i++){
            _matrix[row][i] = _matrix[row-1][i];
        }
    }



    /**
     * Creates sort by expressions from the matrix
     * @param sortParameterListList contains List -> the sort criteria for each query
     * @param mapper the mapper holding the number columns
     * @return Collection containing SortSpecification instances
     */
    public List createSortBy(List sortParameterListList, CombinedMapper mapper){
        List retVal        = AlgebraTools.CreateList();
        List mapItemList   = mapper._mapItemList;

        // For each level, appends the criteria of every query whose counter at that level is 1,
        // then that level's number column. sortParameterListList needs an entry for every row;
        // null entries are skipped.
        for(int i=0; i<_maxCol; i++){
            for(int j=0; j<_maxRow; j++){
                if(_matrix[j][i] == 1){
                    final List sortParameterList = (List)sortParameterListList.get(j);
                    if(sortParameterList != null){
                        retVal.addAll((List)sortParameterListList.get(j));
                    }
                }
            }
            // No number column follows the last level. With 3 columns, the map items at
            // getPartAttributeListPos()+1 and +2 are used.
            if(i < _maxCol-1){
                MapItem mapItem = (MapItem)mapItemList.get(mapper.getPartAttributeListPos()+i+1);
                AttributeExpression numberColumn = new AttributeExpression(null, mapItem.getRelatedExpression());
                SortSpecification sortSpec = new SortSpecification(numberColumn, Constants.ASCENDING_ORDER);
                retVal.add(sortSpec);
            }
        }

        return retVal;
    }



    /**
     * Returns an array with the numbers for a specific query
     * @param query the location of the query to populate
     */
    public int[] getNumbersForQuery(int query){
        // Returns a copy, so callers can change it without touching the matrix.
        int[] retVal = new int[_maxCol];
        for(int col=0; col<_maxCol; col++){
            retVal[col] = _matrix[query][col];
        }
        return retVal;
    }



    /**
     * Dumps the contents of this matrix
     */
    @Override
    public String toString(){
        StringBuffer retVal = new StringBuffer();
        String newLine = SqlConstants.EOL;

        for(int row=0; row<_maxRow; row++){
            for(int col=0; col<_maxCol; col++){
                retVal.append(_matrix[row][col]);
                retVal.append("\t");
            }
            retVal.append(newLine);
        }
        return retVal.toString();
    }



}
