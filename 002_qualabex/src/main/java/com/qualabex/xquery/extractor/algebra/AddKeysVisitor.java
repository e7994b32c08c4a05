/*
 * Collects the key expressions of the operand beneath a RenameRelation, wrapping each in an
 * AttributeExpression bound to that relation. getKeys resets the list, remembers the relation and
 * dispatches the operand to the matching visit overload, which appends keys. A table with declared
 * keys contributes them, while a table without keys contributes every sortable attribute and is
 * recorded for addedFakeKey. Distinct projects and merges contribute their first attribute.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.algebra.nodes.Attribute;
import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.Table;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunction;
import com.qualabex.xquery.extractor.algebra.nodes.TempTable;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class AddKeysVisitor
    extends DefaultAlgebraVisitor
{
  private List _keyList = null;
  /**
   * Set only when a Table had no declared keys; addedFakeKey reports it after getKeys, and null
   * means every key was declared.
   */
  private Table _tableWithoutKey = null;
  private RenameRelation _currentRenameRelation = null;

  //----------------------------------------------------------------------
  public AddKeysVisitor()
  {
  }

  //----------------------------------------------------------------------
  public Table addedFakeKey()
  {
    return _tableWithoutKey;
  }

  //----------------------------------------------------------------------
  public List getKeys(RenameRelation arg)
      throws XQueryException
  {
    // All three fields are reset here, so results from an earlier call must be read before the
    // next call.
    _keyList = AlgebraTools.CreateList();
    _tableWithoutKey = null;
    _currentRenameRelation = arg;
    arg.getOperand().accept(this);
    return _keyList;
  }

  //----------------------------------------------------------------------
  public void visit(TempTable arg)
    throws XQueryException
  {
    List keys = arg.getKeys();
    if (keys != null && keys.isEmpty() == false)
    {
      addAttributeExpression(keys);
    }
  }

  //----------------------------------------------------------------------
  public void visit(TableFunction arg)
      throws XQueryException
  {
    List keys = arg.getKeys();
    if (keys != null && keys.isEmpty() == false)
    {
      addAttributeExpression(keys);
    }
  }
  
  //----------------------------------------------------------------------
  public void visit(XMLQueryTable arg)
      throws XQueryException
  {
    // No keys
  }
  
  //----------------------------------------------------------------------
  public void visit(Table arg)
      throws XQueryException
  {
    List keys = arg.getKeys();
    if (keys != null && keys.isEmpty() == false)
    {
      addAttributeExpression(keys);
    }
    else
    {
      // At most one keyless table may appear beneath one relation.
      assert _tableWithoutKey == null;
      List allAttr = arg.getAllAttributes();
      int maxI = allAttr.size();
      for (int i = 0; i < maxI; i++)
      {
        Attribute currAttr = (Attribute)allAttr.get(i);
        // Attributes whose type is not sortable are skipped, so a table with no sortable attribute
        // adds no keys yet is still recorded.
        if (currAttr.getAttributeMetaData().getType().getSortable())
        {
          // Type is sortable
          addAttributeExpression(currAttr);
        }
      }
      _tableWithoutKey = arg;
    }
  }

  //----------------------------------------------------------------------
  public void visit(UnOpProject arg)
    throws XQueryException
  {
    assert arg.getDistinct() : "Can only give keys for project with distinct-flag is on";
    // Only the first projected attribute becomes the key, and only for a distinct project.
    addAttributeExpression(arg.getFirstAttribute());
  }

  //----------------------------------------------------------------------
  public void visit(BinOpMerge arg)
    throws XQueryException
  {
    assert arg.getDistinct() : "Can only give keys for binOpMerge with distinct-flag is on";
    // The merge takes the keys of its first project, which must itself be distinct.
    arg.getFirstUnOpProject().accept(this);
  }

  //----------------------------------------------------------------------
  private void addAttributeExpression(List exprList)
  {
    if (exprList != null) 
    {
      int maxI = exprList.size();
      for (int i = 0; i < maxI; i++)
      {
        addAttributeExpression((Expression)exprList.get(i));
      }
    }
  }

  //----------------------------------------------------------------------
  private void addAttributeExpression(Expression expr)
  {
    // Every key is tied to the relation passed to getKeys, not to the node where it was found.
    _keyList.add(new AttributeExpression(_currentRenameRelation, expr));
  }

  //----------------------------------------------------------------------
  public void visit(Expression arg)
    throws XQueryException
  {
    // An Expression reaching this general overload raises EX0006 with its text.
    throw new XQueryException(
        "EX0006",
        ExtractorMessage.Messages,
        "AddKeys.visit() not implemented for " + arg.toString());
  }
  
}
