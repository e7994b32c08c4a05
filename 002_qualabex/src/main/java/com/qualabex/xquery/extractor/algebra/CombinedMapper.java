package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;

/**
 * A Combined Mapper is a Mapper that contains the MapItems of several Mappers
 */

public class CombinedMapper extends Mapper {
    private static final String THIS_CLASS_NAME = "CombinedMapper";
    private final Logger _logger = LogManager.getInstance().comEllefenXqueryExtractor;

    //hold the position of the partAttribute in the mapItemList
    protected int _partAttributePos = -1;

    // Contains the attribute used for partitioning
    protected MapItem _partAttrMapItem = null;

    //A list to keep all the single Mapper that formed this Combined Mapper
    protected java.util.List _mapperList = null;
    
    /**
     * mapperList must be non-empty; the first mapper supplies the qdb number and the starting
     * items.
     */
    public CombinedMapper(java.util.List mapperList, int type) throws XQueryException {
        super(((Mapper) mapperList.get(0)).getQdbNr());
        _type = type;

        assert mapperList.size() > 0;
        _mapperList = mapperList;

        // Copy the first mapper
        Mapper mapper = (Mapper) mapperList.get(0);
        if (null != mapper._mapItemList) {
            // Items are cloned so that merging never changes the first mapper's own items.
            _mapItemList = AlgebraTools.CreateList(mapper._mapItemList.size()); // Small list


            Iterator iter = mapper._mapItemList.iterator();
            while (iter.hasNext()) {
                MapItem mapItem = (MapItem) iter.next();
                _mapItemList.add(mapItem.cloneMapItem());
            }
        }
        if (null != mapper._fakeKeyList) {
            _fakeKeyList = AlgebraTools.CreateList(mapper._fakeKeyList);
        }


        // Mapper i (0-based) owns bit 2^i: 1, 2, 4, 8. A long gives distinct bits for at most 64
        // mappers; the 65th doubling reaches 0.
        long queryNr = 1;     // ith query = 2^(i-1)
        // Every item of the first mapper gets bitmap 1 and first query 1.
        setPart(queryNr, 1);
        // Positions are set on each source mapper before its items are matched and merged.
        mapper.setPos();
        setPos();

        if (_logger.isLoggable() && mapperList.size() > 1) {
            _logger.log(THIS_CLASS_NAME, "CombinedMapper()", "mapper 1" + "\n" + this.toString());
        }

        int maxI = mapperList.size();
        for (int i = 1; i < maxI; ++i) {
            queryNr = queryNr + queryNr; // ith query = 2^(i-1)
            ((Mapper) mapperList.get(i)).setPos();

            if (_logger.isLoggable()) {
                _logger.log(THIS_CLASS_NAME, "CombinedMapper()",
                            "mapper " + (i + 1) + "\n" + mapperList.get(i));
            }

            // queryNr here is 1-based, i + 1, while the bitmap bit is 2^i.
            merge((Mapper) mapperList.get(i), queryNr, i + 1);
        }

        // Reset the positions if needed
        setPos();

        //Update the part Attribute position in the Combined Mapper tree
        if ((type != 4) &&
            (type != 5)) {
            updatePartAttrPos(mapperList);
        }

        if (_logger.isLoggable()) {
            _logger.log(THIS_CLASS_NAME, "CombinedMapper()", "Merged mapper\n" + this.toString());
        }
    }

    /**
     * Recurses into nested combined mappers and rewrites their partition positions to the matching
     * item's position in this merged list, found by XQName and part.
     */
    public void updatePartAttrPos(java.util.List mapperList) {
        int maxI = mapperList.size();
        for (int i = 0; i < maxI; ++i) {
            Mapper mapper = (Mapper) mapperList.get(i);
            if (mapper instanceof CombinedMapper) {
                CombinedMapper combMapper = (CombinedMapper) mapper;
                updatePartAttrPos(combMapper.getMapperList());

                MapItem partAttr = combMapper._partAttrMapItem;
                if (partAttr != null) {
                    MapItem mergedPartAttr = findXQName(partAttr.getXQName(), partAttr.getXQNamePart());
                    assert mergedPartAttr != null;
                    combMapper._partAttributePos = mergedPartAttr.getPos();
                }
            }
        }
    }

    /**
     * Get the absolute position of the partition attribute in the SQL resultset
     */
    public int getPartAttributePos() {
        // -1 means no partition attribute was added; it then becomes one past the last 1-based
        // column, for example 5 items give 6.
        if (_partAttributePos == -1) {
            // Special case where the passed attribute was not in the select list
            _partAttributePos = _mapItemList.size() + 1;
        }
        return _partAttributePos;
    }

    /**
   * Get the position of the partition attribute in the list,
   * one less than its absolute position in the SQL resultset
   */
    public int getPartAttributeListPos() {
        return getPartAttributePos() - 1;
    }

    public void addPartAttribute(Expression partAttr) {
        // Mapperpos starts from 0, so the number of attributes is exactly the next position to allocate for the
        // partition attribute
        _partAttributePos = _mapItemList.size();
        _partAttrMapItem  = createMapItem(partAttr);

        // Get the pos of the mapitem and use that as pos for the partattribute
        _partAttributePos = _partAttrMapItem.getPos();
    }

    private void setPart(long part, int queryNr) {
        int maxI = _mapItemList.size();
        for (int i = 0; i < maxI; i++) {
            MapItem mapItem = (MapItem) _mapItemList.get(i);
            // This overwrites any existing bitmap rather than adding bits.
            mapItem.setQueryBitmap(part);
            mapItem.setFirstQuery(queryNr);
        }
    }

    /**
   * Pre: existingMapItem == null || *list.get(pos) == existingMapItem
   * pos=-1 appends the new item to the list
   **/
    private int updateOrAddItem(MapItem existingMapItem,
                                MapItem mapItemToBeMerged,
                                java.util.List list,
                                int queryNr, int pos, long newPart) throws XQueryException {
        if (null != existingMapItem) {
            // A shared item gains this query's bit. The returned position becomes the existing
            // item's list position, so later new items are inserted after it.
            existingMapItem.addPart(newPart);
            mapItemToBeMerged.setGlobalInfo(existingMapItem);
            pos = existingMapItem.getListPos();
            // First query 0 marks that the item was merged into an earlier one.
            mapItemToBeMerged.setFirstQuery(0);
        }
        else { // item was not found, clone and add it to the list
            MapItem newMapItem = mapItemToBeMerged.cloneMapItem();

            // Update its position (new list)
            if (pos == -1) {
              list.add(newMapItem);
            } else {
              list.add(pos, newMapItem);
            }
            // Positions are recomputed after every insertion because later items shift.
            setPos();
            newMapItem.setQueryBitmap(newPart);
            newMapItem.setFirstQuery(queryNr);
        }
        // For an inserted item the returned position is the insertion point, unchanged.
        return pos;
    }

    /**
   * Merges a mapper into this mapper.
   **/
    public void merge(Mapper mapper, long part, int queryNr) throws XQueryException {

        // A null mapper is ignored.
        if (mapper == null) {
            return;
        }

        if (mapper.hasFakeKeys()) {
            if (_fakeKeyList == null) {
                // The fake key list is created on demand; keys are appended, never deduplicated.
                _fakeKeyList = AlgebraTools.CreateList();
            }
            _fakeKeyList.addAll(mapper.getFakeKeyList());
        }


        // globalPos keeps new items in source order. For example, with this list [a,b] and merged
        // list [a,c,b], a matches at 0, c is inserted at 1, and b matches at 2.
        int globalPos = 0;

        java.util.List mapItemListToBeMerged = mapper.getMapItemList();

        int maxI = mapItemListToBeMerged.size();
        for (int i = 0; i < maxI; ++i) {
            MapItem mapItemToBeMerged = (MapItem) mapItemListToBeMerged.get(i);
            MapItem existingMapItem = findMapItem(mapItemToBeMerged);
            globalPos = updateOrAddItem(existingMapItem,
                                        mapItemToBeMerged,
                                        _mapItemList, queryNr,
                                        globalPos, part);
            globalPos++; // next for next iteration
        }

    }

    public java.util.List getMapperList() {
        return _mapperList;
    }

    public void clear() throws XQueryException {
        // Sub-mappers are cleared before this mapper's own state.
        if (_mapperList != null) {
            int maxI = _mapperList.size();
            for (int i = 0; i < maxI; ++i) {
                Mapper mapItem = (Mapper) _mapperList.get(i);
                mapItem.clear();
            }
        }
        super.clear();
    }

    public int getNrOfMergedQueries() {
        // Counts direct sub-mappers only; nested combined mappers count as one.
        return _mapperList.size();
    }

    public Mapper getSubMapper(int qdbNr) {
        int maxI = _mapperList.size();
        for (int i = 0; i < maxI; ++i) {
            // The first sub-mapper with the given qdb number wins; null if none matches.
            if (((Mapper) _mapperList.get(i)).getQdbNr() == qdbNr) {
                return (Mapper) _mapperList.get(i);
            }
        }
        return null;
    }

    public java.lang.String toString() {
        String text = super.toString();
        if (_partAttrMapItem != null) {
            text += "PartAttribute:" + _partAttrMapItem.getItemName() +
                    ";Position in resultSet:" + _partAttributePos;
            text += "\n=========================================================================";
        }

        return text;
    }
}
