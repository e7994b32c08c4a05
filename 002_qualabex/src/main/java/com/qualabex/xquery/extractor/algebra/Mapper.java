package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.Table;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.List;

/**
 * This class represent the XML table structure, the <-> mapping
 * of the XML value columns and key columns.
 */
public class Mapper 
{
  protected final int _qdbNr;

  /** The map items of this mapper */
  protected List _mapItemList = null;
  /** Default, one query for all mapItems */
  public static final int DEFAULT_QUERY = 1;
  /** SortedOuterUnion,  a Union has a own structure */
  public static final int SORTED_OUTER_UNION = 2;
  /** one query for all mapItems, where a extra column set the group */
  public static final int SORTGROUP = 3;
  /** mulitple query belongs to the mapper, their content must grouped/merged */
  public static final int MERGE_QUERIES = 4;
  /** the relational query is a left outer join */
  public static final int LEFT_OUTER_JOIN = 5;
  /** n query belongs to the mapper, their content are equal as long as list items are child xml nodes */
  public static final int CHILD_UNION = 6;

  protected int _type = 0;

  /** table names used as fake keys when an identifier is missing,
   * filled by {@link #addIdentifier(QName, List, Table)}; may be null
   */
  protected List _fakeKeyList = null;

  /** the XQueryExpr and the position inside this expresion, may be null
		* @see ExpressionLocation
		*/
  protected ExpressionLocation _expressionLocation = null;

	/** all kind of informations which belongs to the generation */
	private GenerationContext _generationContext;

  /** Create a mapper with a mapper number */
  public Mapper(int qdbNr)
  {
    // The item list is never null after construction, so the null checks in the other methods only
    // guard subclasses that reset it.
    _mapItemList = AlgebraTools.CreateList();
    _type = DEFAULT_QUERY;
    _qdbNr = qdbNr;
  }
  
  /**
   * CreateMap inserts a mapItem for every expression of the list,
   * see also {@link #createMapItem(Expression)}.
   * @param itemList <code>List</code> of <code>Expression</code>, may be null
   */
  public void createMap(List itemList)
  {
    if (itemList != null)
    {
      Expression item;
      Iterator iter = itemList.iterator();
      while (iter.hasNext())
      {
        item = (Expression) iter.next();
        createMapItem(item);
      }
    }
  }

  /**
	 * create a new mapItem for an expression and add it to this mapper
	 *
	 * @param expression the expression to create a mapItem for <br>
	 * @return the created mapItem
	 */
  public MapItem createMapItem(Expression expression)
	{
		assert expression != null;
		assert expression.getExpressionKind() == Expression.RENAME_ITEM
			|| expression.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION :
			"Unexpected expression " + expression;

    MapItem mapItem = 
			new MapItem
			(expression.getOriginalQName(), 
			 expression.getOriginalQNamePart(),
			 expression.getName() /* itemName */);
    // set id
    if (expression.getOriginalIdQName() != null)
    {
      mapItem.setXIdQName
        (expression.getOriginalIdQName().getLocalPart(),
         expression.getIdPart());
    }

    // Adding before setPos makes positions 1-based: the first item gets 1, the third gets 3,
    // matching the numbering that setPos() produces.
    addMapItem(mapItem);
    
    // give the position to the mapItem
    mapItem.setPos(_mapItemList.size());
    
    // set ExpressionRef 
    mapItem.setRelatedExpression(expression);

    return mapItem;
  }

  /**
   * createIdItem find or create a mapItem for an expression
   * @param expression the expression to create a mapItem for 
   * @return the found or created mapItem
   */
  public MapItem createIdMapItem(Expression expression)
	{
    MapItem retVal = null;
    // Without an original QName nothing is looked up and a new item is always created.
    if (expression.getOriginalQName() != null)
    {
      retVal = findXQName
        (expression.getOriginalQName().getLocalPart(), 
         expression.getOriginalQNamePart());
      // An identifier on the expression is copied onto the found item, replacing any it already
      // had.
      if (retVal != null && expression.getOriginalIdQName() != null)
      {
        retVal.setXIdQName
          (expression.getOriginalIdQName().getLocalPart(),
           expression.getIdPart());
      }
    }

    // A new item is created either when no QName was given or when no item has this QName and
    // part.
    if (retVal == null)
    {
      retVal = createMapItem(expression);
    }

    return retVal;
  }

  /**
	 * Finds or creates mapItems for the given identifier attributes and
	 * marks them as identifier of xQName. <br>
	 * @param xQName the identified QName
	 * @param idAttributeList the list contains all identifier attributes
	 * @param fakeKeyTable table used as fake key, may be null
	 * @see #createMap(List)
	 */
  public void addIdentifier
    (QName xQName, List idAttributeList, Table fakeKeyTable)
	{
    assert xQName != null;
		// An empty identifier list breaks this precondition.
		assert idAttributeList != null && idAttributeList.size() > 0;

    MapItem mapItem;
    Expression attribute;
    int maxI = idAttributeList.size();
    for (int i = 0; i < maxI; i++) 
    {
      attribute = (Expression) idAttributeList.get(i);
      mapItem = findItemName(attribute.getName());
      // Matching is by item name, not QName: an existing value item with the same name becomes the
      // identifier column instead of a second item.
      if (null == mapItem)
      {
        // create a new item
        mapItem = new MapItem
					(null, 0 /* Xqname, QnamePart */,
					 xQName /* idQName */, 
					 attribute.getIdPart(), attribute.getName());
        mapItem.setRelatedExpression(attribute);
        // add without the checks of addMapItem
        _mapItemList.add(mapItem);
      }
      else
      {
        // complete the old, the column must not be an identifier yet
        assert mapItem.getXIdQName() == null :
          "Attribute is already an identifier:" + mapItem
          + "; New key: " + xQName;
        // copy new attributes
        mapItem.setXIdQName
          (xQName.getLocalPart(), attribute.getIdPart());
      }
    }

    if (fakeKeyTable != null)
    {
      // The list is created on first use; the same table name can be added more than once.
      if (_fakeKeyList == null)
      {
        _fakeKeyList = AlgebraTools.CreateList();
      }
      _fakeKeyList.add(fakeKeyTable.getTableNameErrorLogging());
    }
  }

  /** 
	 * get the List of MapItems 
	 */
  public List getMapItemList()
	{
    return _mapItemList;
  }

  /**
	 * find is a mapItem already in the List
	 * @param mapItem the instance must have not null on xQName or idQName
	 * @return Internal item with the same xQName and part, else with the same idQName and idPart
   **/
  public MapItem findMapItem(MapItem mapItem)
	{
    assert mapItem != null;

    MapItem retVal = null;
    // A QName match takes precedence; the identifier is only tried when that fails or the QName is
    // null.
    if (mapItem.getXQName() != null)
    {
      retVal = findXQName
        (mapItem.getXQName(), mapItem.getXQNamePart());
    }
    if (retVal == null && mapItem.getXIdQName() != null)
    {
      retVal = findIdXQName
        (mapItem.getXIdQName(), mapItem.getIdPart());
    }

    return retVal;
  }
  
  /**
	 * @param xQName without documentname or "*"
	 * @return the first map item with this id QName and idPart, or null
   **/
  public MapItem findIdXQName(String xQName, int idPart)
	{
		assert xQName != null : "This" + this + ";\nxQName " + xQName;

    MapItem retVal = null;
    MapItem mapItem;
    if (_mapItemList != null)
    {
      int maxI = _mapItemList.size();
      for (int i = 0; i < maxI; i++ )
      {
        mapItem = (MapItem) _mapItemList.get(i);
        // Returns the first match in list order; later items with the same id QName and part are
        // ignored.
        if (mapItem.getXIdQName() != null &&
            xQName.equals(mapItem.getXIdQName()) &&
						idPart == mapItem.getIdPart())
        {
          retVal = mapItem;
          break;
        }
      }
    }
    return retVal;
  }

  /**
   * return the mapper MapItems related to the id localPart
   */
  public List findAllIdXQName(String xQName)
	{
    assert xQName != null;

    List retVal = AlgebraTools.CreateList();
    MapItem mapItem;
    if (_mapItemList != null)
    {
      int maxI = _mapItemList.size();
      for (int i = 0; i < maxI; i++)
      {
        mapItem = (MapItem) _mapItemList.get(i);
        if (mapItem.getXIdQName() != null &&
            xQName.equals(mapItem.getXIdQName()))
        {
          retVal.add(mapItem);
        }
      }
    }
    return retVal;
  }

  /**
   * return the mapper MapItems related to the localPart
   */
  public List findAllXQName(String xQName)
	{
    assert xQName != null;
    List retVal = AlgebraTools.CreateList();
    MapItem mapItem;
    if (_mapItemList != null)
    {
      int maxI = _mapItemList.size();
      for (int i = 0; i < maxI; i++)
      {
        mapItem = (MapItem) _mapItemList.get(i);
        if (mapItem.getXQName() != null &&
            xQName.equals(mapItem.getXQName()))
        {
					retVal.add(mapItem);
        }
      }
    }
    return retVal;
  }

  /**
	 * @param xQName without documentname or "*"
	 * @return the first map item with this QName and part, or null
   **/
  public MapItem findXQName(String xQName, int part)
	{
    assert xQName != null;
    MapItem retVal = null;
    MapItem mapItem;
    if (_mapItemList != null)
    {
      int maxI = _mapItemList.size();
      for (int i = 0; i < maxI; i++)
      {
        mapItem = (MapItem) _mapItemList.get(i);
        // Items without a QName, such as those created by addIdentifier, never match here.
        if (mapItem.getXQName() != null &&
            xQName.equals(mapItem.getXQName()) &&
            mapItem.getXQNamePart() == part)
        {
          retVal = mapItem;
          break;
        }
      }
    }
    return retVal;
  }

  /** 
	 * find by item name
	 * @param itemName the name of the map item<br>
   */
  protected MapItem findItemName(String itemName)
	{
    assert itemName != null;
    MapItem retVal = null;
    MapItem mapItem;
    if (_mapItemList != null)
    {
      int maxI = _mapItemList.size();
      for (int i = 0; i < maxI; i++)
      {
        mapItem = (MapItem) _mapItemList.get(i);
        if (itemName.equals(mapItem.getItemName()))
        {
          retVal = mapItem;
          break;
        }
      }
    }
    return retVal;
  }

  /**
   * Add Mapitem to the mapper<br>
	 * preconditions: the QName and the id QName of the MapItem
	 * are not yet in this mapper
   * @param mapItem the added MapItem
   */
  private void addMapItem(MapItem mapItem)
	{
    assert mapItem != null;
		// The duplicate checks exist only as assertions; with assertions off, duplicates are added
		// silently.
		assert mapItem.getXQName() == null ||	
      findXQName(mapItem.getXQName(), mapItem.getXQNamePart()) == null :
			"Current mapper " + this +
			"\nAdding mapItem which is already in mapper " +
			mapItem.getXQName();
		
		assert mapItem.getXIdQName() == null ||	
			findIdXQName
      (mapItem.getXIdQName(), mapItem.getIdPart()) == null :
			"Current mapper " + this + "\nAdding mapItem which "
			+ "is already in mapper " + mapItem + " " +
			mapItem.getXIdQName() + " " + mapItem.getIdPart();
    
    _mapItemList.add(mapItem);
  }

  /**
	 * setPos all mapitems and create the Positions new
	 */
  public void setPos()
	{
    // Renumbers all items from 1 in list order, overwriting the positions set by createMapItem.
    int i, maxI = _mapItemList.size();
    for (i = 0; i < maxI; i++) 
		{
      (( MapItem) _mapItemList.get(i)).setPos(i + 1);
    }
  }

  /** 
	 * get gives the type of the Mapper
	 * @return one of the type constants, e.g. {@link #DEFAULT_QUERY}
	 */
  public int getType()
	{
    return _type;
  }

  /**
	 * return the Name of the Mapper, 
	 * @return The type name depends on the {@link #_type}
	 */
  public String getTypeName()
	{
    switch(_type)
    {
    case DEFAULT_QUERY:
      return "Default Query";
    case SORTED_OUTER_UNION:
      return "SortedOuterUnion";
    case SORTGROUP:
      return "SortGroup";
    case MERGE_QUERIES:
      return "Merge query";
    case LEFT_OUTER_JOIN:
      return "LeftOuterJoin";
    case CHILD_UNION:
      return "ChildUnion";
    default:
      // An unknown type fails here when assertions are on; with them off the method returns null.
      assert false;
    }
    return null;
  }
  
  /**
   * @return the fakeKeyList
   */
  public List getFakeKeyList()
	{
    // Null until addIdentifier is called with a fake key table.
    return _fakeKeyList;
  }

  /**
   * is true if fake keys for some range are set
   */
  public boolean hasFakeKeys()
	{
    return _fakeKeyList != null && ! _fakeKeyList.isEmpty();
  }  

  /**
	 * freeze the value and identifier mapItems
	 * @param freePos next position 
	 * @return the next free position
	 */
  public int prepareToFetchValuesAndIds(int freePos) throws XQueryException
	{
    return freeze(true, true, false, freePos);
  }
  
  /**
	 * freeze the value mapItems, the identifiers only if fake keys exist
	 * @param freePos next position 
	 * @return the next free position
	 */
  public int prepareToFetchValuesAndFakeIds(int freePos) 
    throws XQueryException
	{
    // The identifiers are frozen as soon as the list exists, even when it is empty, whereas
    // hasFakeKeys() also needs at least one entry.
    return freeze(true, _fakeKeyList != null, false, freePos);
  }

  /** 
   * freeze all mapItems
   *
   * @param pos next position<br>
   * @return the next free position
   */
  public int prepareToFetchAll(int pos) 
    throws XQueryException
	{
    return freeze(true, true, true, pos);
  }

  /**
	 * the selected mapItems will be frozen, afterwards the mapper is cleared
	 * @param addValues freeze the value mapItems
	 * @param addIds freeze the identifier mapItems
	 * @param addAll freeze all mapItems with a QName
	 * @param freePos next position 
	 * @return the next free position<br>
	 */
  private int freeze(boolean addValues, boolean addIds, boolean addAll, int freePos) 
    throws XQueryException
	{
    MapItem mapItem;
    int maxI;
    if (_mapItemList != null)
    {
      maxI = _mapItemList.size();
      for (int i = 0; i < maxI; i++) 
      {
        mapItem = (MapItem) _mapItemList.get(i); 
        // addAll freezes every item with a QName, value column or not; items that carry only an
        // identifier are frozen through addIds alone.
        if (addAll && mapItem.getXQName() != null)
        {
          // freePos is threaded through each call, so list order decides which positions the
          // frozen items receive.
          freePos = mapItem.freeze(freePos);
        }
        else if (addValues && mapItem.getXQName() != null &&
                 mapItem.isValueColumn())
        {
          freePos = mapItem.freeze(freePos);
        }
        else if (addIds && mapItem.getXIdQName() != null)
        {
          freePos = mapItem.freeze(freePos);
        }
      }
    }

    // Runs after every freeze, so the related expressions are gone once any prepareToFetch method
    // returns.
    clear();

    return freePos;
  }

  /** 
	 * clear all mapitems and expression 
	 */
  public void clear()
		throws XQueryException  
	{
    if (_mapItemList != null)
		{
			MapItem mapItem;
			int maxI = _mapItemList.size();
			for (int i = 0; i < maxI ; i++)
			{
				mapItem = (MapItem) _mapItemList.get(i);
				// Dropping the expression link stops map items from holding the expressions once
				// the mapper is frozen.
				mapItem.setRelatedExpression(null);
				
				if (mapItem.getXQName() != null) 
				{
					// replace by a new QName built from the name
					mapItem.setXQName
						(new QName(mapItem.getXQName()), mapItem.getXQNamePart());
				}
			}
		}
  }


  /** 
	 * the QDB instace number 
	 */
  public int getQdbNr()
	{
    return _qdbNr;
  }

  /** 
	 * set the generationContext
	 */
  public void setGenerationContext(GenerationContext generationContext)
	{
		_generationContext = generationContext;
  }

  /** 
	 * @return get the generationContext
	 */
  public GenerationContext getGenerationContext()
	{
    return _generationContext;
  }
	
	
  /**
	 * @return the expressionLocation
	 */
  public ExpressionLocation getExpressionLocation()
	{
    return _expressionLocation;
  }

  /**
	 * @param expressionLocation the expressionLocation to set
	 */
  public void setExpressionLocation(ExpressionLocation expressionLocation)
	{
    _expressionLocation = expressionLocation;
  }

	/** convert MapItemlist to string
	 */
	public static String ToStringMapItemList(List mapIemList)
	{
		StringBuffer retVal = new StringBuffer();
    // A null list gives an empty string rather than an exception.
    if (null != mapIemList)
		{
			MapItem mapItem;
			for (int i = 0; i < mapIemList.size(); i++)
			{
				mapItem = (MapItem) mapIemList.get(i);
				retVal.append(mapItem.toString());
				retVal.append("\n");
			}
    }

		return retVal.toString();
	}


  /** 
	 * dump of the mapper with its map items and fake keys
	 */
	@Override
	public String toString()
	{
    StringBuffer retVal = new StringBuffer();

    retVal.append("=====================      mapper " + _qdbNr + "  ======================================\n");
	  retVal.append(MapItem.GetToStringHeader());
		retVal.append(ToStringMapItemList(_mapItemList));
    if (null != _fakeKeyList)
    {
      retVal.append("_fakeKeyList------------------------------------------------------------------\n");
      for (int i = 0; i < _fakeKeyList.size(); i++)
      {
        retVal.append(_fakeKeyList.get(i));
        retVal.append(", ");
      }
      retVal.append("\n");
    }

		retVal.append("==============================================================================\n");

		return retVal.toString();
	}
}
