package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.algebra.CombinedMapper;
import com.qualabex.xquery.extractor.algebra.MapItem;
import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for all implementing result sets of TreeResultSet.
 */
public abstract class TreeResultSetImpl implements TreeResultSet {

  // cursor status for first access
  protected static final int CURSOR_BEFORE_EXECUTE = 1;

  // cursor status after fetch prepare
  protected static final int CURSOR_BEFORE_FIRST_ROW = 2;

  // cursor status after first next() before last next() returned false
  protected static final int CURSOR_ON_CURRENT_ROW = 3;

  // result set was last used nested and has a row waiting for processing
  protected static final int CURSOR_ON_NEXT_ROW = 4;

  // empty result set used nested
  protected static final int CURSOR_ON_NEXT_ROW_EMPTY = 5;

  // cursor after last next returned false
  protected static final int CURSOR_EMPTY = 6;

  /**
   * Our specific Mapper
   */
  protected CombinedMapper _mapper = null;

  /**
   * Father BlockResultSet
   */
  protected TreeResultSetImpl _father = null;

  /**
   * One Valuearray Global for one Execute global for all nested Father result sets
   */
  protected Object[] _globalValueArray;

  /**
   * Creates the result set for the given mapper and resets its state.
   * 
   * @param mapper - specific mapper
   * @throws XQueryException if unable to reset result set
   */
  public TreeResultSetImpl(CombinedMapper mapper) throws XQueryException {
    super();
    _mapper = mapper;
    // resetResultSet is called from the constructor, so a subclass override runs before that
    // subclass's own field initializers have run.
    resetResultSet();
  }

  /**
   * Creates the result set without a mapper.
   */
  public TreeResultSetImpl() {
    // This constructor leaves _mapper null, so the mapper-based lookups below need a mapper
    // assigned before they are used.
    super();
  }

  /**
   * Freeze the resultsets in preparation for execution.
   * 
   * @param rootResultSet Root result set
   * @throws XQueryException when building the state fails
   */
  @Override
  public void freeze(TreeResultSetImpl rootResultSet) throws XQueryException {
    // do nothing by default
  }

  /**
   * get the ResultArray of the Resultset, to extract the last values of a nested result set if you
   * don't use a return function
   * 
   * @return complete Object[] valueArray of the resultset
   */
  @Override
  public Object[] getValueArray() {
    // Callers receive the shared array itself, so values written for later rows show through in
    // the returned array.
    return this._globalValueArray;
  }

  /**
   * find in each BWK the table name, this is an expensive operation that should be called only for
   * caching
   * 
   * @param qname unified column name BWK.COLUMNPART or BKL.COLUMNPART
   * @return the ValuesArray positions of this COLUMNPART, or null if none found
   * @throws XQueryException if the mapper lookup fails
   */
  @Override
  public int[] getValuePos(String qname) throws XQueryException {
    int[] valuePos = null;
    // A null list and an empty list are treated alike, and both make this method return null.
    List mapItems = _mapper.findAllXQName(qname);
    if (mapItems != null && !mapItems.isEmpty()) {
      // There is one position per matching MapItem, in the order the mapper returned them.
      valuePos = new int[mapItems.size()];
      int maxI = mapItems.size();
      for (int i = 0; i < maxI; i++) {
        valuePos[i] = ((MapItem) mapItems.get(i)).getValueArrPos();
      } // for i
    } // if mapItems
    return valuePos;
  } // getValuePos

  /**
   * find in each BWK the table name and set the override column type more than once, this is an
   * expensive operation
   * 
   * @param qname unified column name BWK.COLUMNPART or BKL.COLUMNPART
   * @param xType atomic data type
   * @return true if column found
   * @throws XQueryException if the mapper lookup fails
   */
  public boolean setFetchType(String qname, int xType) throws XQueryException {
    boolean found = false;
    // Every matching MapItem gets the override, not just the first one.
    List mapItems = _mapper.findAllXQName(qname);
    if (mapItems != null && !mapItems.isEmpty()) {
      found = true;
      int maxI = mapItems.size();
      for (int i = 0; i < maxI; i++) {
        ((MapItem) mapItems.get(i)).setFetchJdbcType(SqlUtil.MapAtomic2JDBCType(xType));
      } // for i
    } // if mapItems
    return found;
  } // setFetchType


  /**
   * query resultsets override this method to provide the functionality
   */
  public void resetResultSet() throws XQueryException {
    // overridden
    return;
  }

  /**
   * this method get the name of a table (BWK/BKL) and find the correct MapItem
   * 
   * @param mapper the mapper for the result set ( _mapper or specific Mapper.getFatherMap() )
   * @param xQName the unique XQueryTableName xxxxalias_ptptpt
   * @param xQNamePart the TextPart part(aka. the table name)
   * @return the MapItem
   * @throws XQueryException if unable to find the MapItem
   */
  protected final MapItem getMapItem(final Mapper mapper, final String xQName,
      final int xQNamePart) throws XQueryException {
    MapItem mapItem = mapper.findXQName(xQName, xQNamePart);
    if (mapItem == null) {
      // A missing MapItem is reported as EX0005 naming xQName, so callers never receive null.
      throw new XQueryException("EX0005", ExtractorMessage.Messages, xQName);
    }
    return mapItem;
  }


  /**
   * THE mapper gives you the datatype for any column of a SQL based result set. This is a JdbcType,
   * not java.sql.Type. Throws XQueryException if the column is not found.
   * 
   * @param mapper the mapper for the result set ( _mapper or specific Mapper.getFatherMap() )
   * @param sqlResultSet the SQL result set
   * @param xQTfName the unique XQueryTableName xxxxalias_ptptpt
   * @param xQNamePart the TextPart part(aka. the table name)
   * @return the JdbcType for the column
   * @throws XQueryException if database error
   */
  protected final JdbcType getJdbcType(final Mapper mapper, final JdbcStatement sqlResultSet,
      String xQTfName, final int xQNamePart) throws XQueryException {


    MapItem mapItem = this.getMapItem(mapper, xQTfName, xQNamePart);
    // an overriding fetch type takes precedence over the statement's column type
    int jdbcType = mapItem.getFetchJdbcType();
    // Types.OTHER marks "no override". A fetch type of OTHER itself therefore falls through to the
    // statement's type.
    if (jdbcType != java.sql.Types.OTHER) {
      return new JdbcType(jdbcType);
    }
    // getPos is the column position in the SQL statement, which is distinct from the value array
    // position used elsewhere.
    return sqlResultSet.getSqlType(mapItem.getPos());
  }


  /**
   * set the mapItemList
   * 
   * @param idList containing the idList as MapItem
   * @throws XQueryException if unable to set the id list
   */
  protected abstract void setIdList(MapItem[] idList) throws XQueryException;

  /**
   * get the mapItemList
   * 
   * @return MapItem[] containing the idList
   * @throws XQueryException if unable to determine the id list
   */
  protected abstract MapItem[] getIdList() throws XQueryException;



  /**
   * fill the valueArray of an IDs
   * 
   * @return Object[] containing the idValues
   * @throws XQueryException if unable to determine the id values
   */
  protected abstract Object[] getIdValues() throws XQueryException;


  /**
   * Activates the cached variables; each result set is responsible for itself.
   */
  protected abstract void setCachedVariables() throws XQueryException;

  /**
   * unpacked generic nested SQL: compares values of IDs of the father result set and this result
   * set.
   * 
   * @param idValues MapItem[] with all ID columns in this result set (XQTF name and tf part)
   * @param fatherId Object[] with id from the fatherResultSet
   * @param thisId Object[] with id from this result set
   * @return true if no id or if the ids of this result set match their counterparts of the father
   *         result set
   */
  protected static boolean IdsMatch(MapItem[] idValues, Object[] fatherId, Object[] thisId) {
    // An empty idValues array leaves this true, so a result set without ids always matches.
    boolean retVal = true;
    assert fatherId != null;
    assert thisId != null;
    for (int i = 0; i < idValues.length; i++) {
      // The same position indexes both arrays, so both must be at least that long.
      int pos = idValues[i].getValueArrPos();
      // 'null' in fatherId as well as 'null' in thisId result in a match
      if (fatherId[pos] != null) {
        // This uses equals, so values of different classes never match; for example, Integer 1 and
        // Long 1 differ.
        retVal = fatherId[pos].equals(thisId[pos]);
      } else if (thisId[pos] != null) {
        retVal = false;
      } // else retVal = true
      if (!retVal) {
        // Stop at the first mismatching id; later ids cannot change the result.
        break;
      } // if
    } // for i
    return retVal;
  } // IdsMatch

  /**
   * unpacked generic nested SQL: copies values with given positions from source to target.
   * 
   * @param mapItemList MapItem[] with all ID columns in this result set (XQTF name and tf part)
   * @param source Object[] with data (from this result set)
   * @param target Object[] these data go here
   */
  protected static void CopyValues(MapItem[] mapItemList, Object[] source, Object[] target) {
    assert mapItemList != null;
    assert source != null;
    assert target != null;
    int maxI = mapItemList.length;
    for (int i = 0; i < maxI; i++) {
      MapItem mapItem = mapItemList[i];
      // A position of -1 marks an item without a value array slot, and indexing with it would
      // fail.
      assert mapItem.getValueArrPos() != -1;
      int arrayPos = mapItem.getValueArrPos();
      // Only the listed positions are copied; all other target slots keep their values.
      target[arrayPos] = source[arrayPos];
    } // for i
  } // CopyValues

  /**
   * unpacked generic nested SQL: clears an array.
   * 
   * @param arr array to be cleared
   */
  protected static void ClearArray(Object[] arr) {
    if (arr != null) {
      // A null array is ignored.
      Arrays.fill(arr, null);
    } // if
  } // ClearArray

  /**
   * unpacked generic nested SQL: clears an array.
   * 
   * @param arr array to be cleared
   */
  protected static void ClearArray(int[] arr) {
    if (arr != null) {
      // int arrays are reset to 0, not to a marker value.
      Arrays.fill(arr, 0);
    } // if
  } // ClearArray


  /**
   * unpacked generic nested SQL: creates a list that contains 'size' lists.
   * 
   * @param size the number of lists
   * @return a list that contains size lists
   */
  protected static List CreateListOfLists(int size) {
    List retVal = new ArrayList(size);
    for (int i = 0; i < size; i++) {
      // Each slot gets its own list, so adding to one leaves the others unchanged.
      retVal.add(new ArrayList());
    } // for i
    return retVal;
  } // CreateListOfLists

  /**
   * unpacked generic nested SQL: the provided MapItem list is transformed to a MapItem array
   * (statically defined).
   * 
   * @param mapItemList list with MapItem objects
   * @return array with MapItems
   */
  protected static MapItem[] MapItemListToArray(List mapItemList) {
    assert mapItemList != null;
    // A list element that is not a MapItem makes toArray throw ArrayStoreException.
    return ( (MapItem[]) mapItemList.toArray(new MapItem[] {}));
  } // MapItemListToArray

  /**
   * Throws the duplicate row exception naming the involved tables.
   * 
   * @param mapper the mapper of the created ResultSet
   * @throws XQueryException every time
   */
  protected void createDuplicateRowException(Mapper mapper) throws XQueryException {
    // This method never returns normally; it always ends in EX0063.
    List tableList = mapper.getFakeKeyList();
    assert tableList != null && tableList.size() > 0;
    String name = "";
    int maxI = tableList.size();
    for (int i = 0; i < maxI; i++) {
      String table = (String) tableList.get(i);
      // For one table A this builds "table A"; for tables A and B it builds "join A, B".
      name += (i > 0 ? ", " : maxI == 1 ? "table " : "join ");
      name += table;
    }
    throw new XQueryException("EX0063", ExtractorMessage.Messages, name);
  }


  /**
   * Appends a header line with the qdb number and type name of this result set.
   * 
   * @param strBuff buffer to append to
   */
  public void toStringResultSetStructure(StringBuffer strBuff) {
    // Only the header text is appended, with no line end, so callers add their own separator.
    strBuff.append("=============================== QDB " + this._mapper.getQdbNr() + " "
        + this._mapper.getTypeName() + " ===============================");
    return;
  } // toStringResultSetStructure


  protected void printMapItems(StringBuffer strBuff, String descr, MapItem[] mapItemArr) {
    // Nothing is appended for a null or empty array, not even the heading.
    if (mapItemArr != null && mapItemArr.length > 0) {
      strBuff.append(SqlConstants.EOL);
      strBuff.append("=== ");
      strBuff.append(descr);
      strBuff.append(" ===");
      for (int i = 0; i < mapItemArr.length; i++) {
        strBuff.append(SqlConstants.EOL);
        strBuff.append(mapItemArr[i]);
      } // for
    } // if
    return;
  } // printMapItems
} // TreeResultSetImpl
