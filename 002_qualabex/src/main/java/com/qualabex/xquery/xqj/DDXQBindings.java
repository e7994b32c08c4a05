/*
 * Holds the external variable values bound through XQJ and hands them to a query's execution
 * context. A value can be a single item, a JAXP Source or an XQSequence. Each value is wrapped in
 * a Variable subclass that checks it against the variable's declared type and turns it into an
 * internal Sequence. bindToExecutionContext walks the declared variables, calls bind on each
 * stored Variable and passes its Sequence to the context. In deferred binding mode, values are
 * read lazily, only when a query runs, and postExecution drops them so every execution needs fresh
 * bindings.
 */
package com.qualabex.xquery.xqj;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.StAXSource;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.mediator.conversion.ExternalVariableBindings;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.projection.ProjectionFactory;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.SourceSequence;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.transform.Source;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;

class DDXQBindings extends ExternalVariableBindings {

  /**
   * Base for one bound value; _declaredType stays null until an execution context is known, either
   * at construction or on bind.
   */
  private abstract class Variable {
    
    protected QName           _variableName;
    protected XQType          _declaredType; // declared (not actual) type
    
    protected Sequence        _sequence;
    
    /**
     * When the bindings already have an execution context, the declared type is looked up at once,
     * so binding an undeclared name fails here with XQJ0036 rather than at execution.
     */
    Variable(QName variableName) throws XQException {
      _variableName = variableName;
  
        if (DDXQBindings.this._executionContext != null) {
          _declaredType = getDeclaredTypeForExecutionContext(_executionContext);
        }
    }
    
    /**
     * Subclasses must have set _sequence, either in their constructor or in bind, before this is
     * called.
     */
    Sequence getSequence() {
      assert _sequence != null;
      return _sequence;
    }
    
    void bind (ExecutionContext executionContext) throws XQException {
      _declaredType = getDeclaredTypeForExecutionContext(executionContext);
    }
    
    private XQType getDeclaredTypeForExecutionContext(ExecutionContext executionContext) throws XQException {
      final Map vds = executionContext.getVariableDeclarations();
      // Declarations are keyed by the QName value key, the same key the bindings map uses.
      final VarDecl vd = (VarDecl)vds.get(_variableName.getValueKey());
      if (vd == null) {
        throw Util.createXQException("XQJ0036", new Object[] {_variableName.toString()});
      } else {
        return vd.getXQType();
      }
    }
    
    void close() {
      _variableName = null;
      _declaredType = null;
      _sequence     = null;
    }
  }
  
  /**
   * A variable holding exactly one item, whose instance type comes from the XQItemType given when
   * it was bound.
   */
  private abstract class ItemVariable extends Variable {
    
    protected XQType _instanceType;
    
    ItemVariable(QName variableName, XQType instanceType) throws XQException {
      super(variableName);
      
      _instanceType = instanceType;
    }
    
    void close() {
      super.close();
      
      _instanceType = null;
    }
    
    /**
     * Fails with XQJ0089 when the item's kind or type does not fit the declaration; the message
     * shows the variable name from its value key and both types.
     */
    protected void matchVariableDeclaration(QName variableName, XQType declaredType, XQType instanceType) throws XQException {
      if (matchTypeOfItem(declaredType, instanceType)) {
        // ok
        
      } else {
        throw Util.createXQException("XQJ0089",
            new Object[] {KeyValue2VarName((String)variableName.getValueKey()),
                          declaredType.toString(),
                          instanceType.toString()});
      }
    }
  }
  
  private class SaxonVariable extends ItemVariable {
    
    SaxonVariable(QName variableName, Item item, XQType instanceType) throws XQException {
      super(variableName, instanceType);
      
      // Without a prepared context the declared type is still null, so the check waits until bind.
      if (isPrepared()) {
        matchVariableDeclaration(_variableName, _declaredType, _instanceType);
      }
      
      Value val = Value.asValue(item);
      // The single item becomes a one-item internal Sequence straight away; no lazy reading is
      // needed.
      _sequence = new Sequence(val, false);
    }
    
    void bind (ExecutionContext executionContext) throws XQException {
      super.bind(executionContext);
      
      // The check is repeated on bind because the declared type may have just been found, or may
      // differ for this context.
      matchVariableDeclaration(_variableName, _declaredType, _instanceType);
    }
  }
  
  private class SourceVariable extends ItemVariable {
    
    SourceVariable(QName variableName, Source src, XQType instanceType) throws XQException {
      super(variableName, instanceType);
      
      try {
        if (isPrepared()) {
          matchVariableDeclaration(_variableName, _declaredType, _instanceType);
        }
        
        // In immediate mode the Source is read now, with projection set up when a context exists.
        // In deferred mode it stays unread until bind supplies the context.
        SourceSequence seq = new SourceSequence(src, false);

        if (isImmediate()) {
          if (_executionContext != null) {
            seq.setExecutionContext(_executionContext);
            seq.setProjectionIdentifier(ProjectionFactory.identifierFor(variableName));
          }
          seq.materialize();
        }

        _sequence = seq;
        
      } catch (XQueryException e) {
        // Query-side failures, for example while materializing, are turned into XQException for
        // the XQJ caller.
        throw Util.createXQException(e, _executionContext);
      }
    }
    
    void bind (ExecutionContext executionContext) throws XQException {
      super.bind(executionContext);
      
      matchVariableDeclaration(_variableName, _declaredType, _instanceType);
      
      // Only a deferred source still needs the context and projection id; an immediate one was
      // already materialized in the constructor.
      if (isDeferred()) {
        ((SourceSequence)_sequence).setExecutionContext(executionContext);
        ((SourceSequence)_sequence).setProjectionIdentifier(ProjectionFactory.identifierFor(_variableName));
      }
    }
  }
  
  /**
   * A variable bound to a whole XQSequence. It checks each item's type and the total item count
   * against the declared quantifier, either while copying eagerly or while a lazy iterator reads
   * items.
   */
  private class SequenceVariable extends Variable {
    
    /**
     * Number of items seen so far; -1 until counting starts. Both the iterator and materialize
     * reset it to 0.
     */
    private int _count = -1;
    
    private XQSequence _xqSequence = null;
    
    /**
     * Lazy view over the XQSequence that yields each item as a StAXSource. At most one item is
     * read ahead of what next has returned.
     */
    private class SequenceIterator implements Iterator {
      
      private boolean   _atEnd    = false;
      private int       _position = 0;
      private StAXSource _current  = null;
      
      public SequenceIterator() throws XQException {
        _count = 0;
        
        // A sequence already positioned on an item yields that item first; otherwise it is
        // advanced once, and an empty sequence ends at once with the final count check.
        if (_xqSequence.isOnItem() || _xqSequence.next()) {
          nextInSequence(_xqSequence.getItemType());
          _current = new StAXSource(_xqSequence.getItemAsStream());
          
        } else {
          _atEnd = true;
          finalQuantifierCheck(_xqSequence);
        }
      }
      
      public boolean hasNext() {
        // _position < _count means the item read ahead has not yet been handed out, so no further
        // read is needed.
        if (_position < _count) {
          assert _count - _position == 1 : "Difference between position and count should not be greater then 1";
          
          return true;
          
        } else {
          if (_atEnd) {
            return false;
            
          } else {
            try {
              if (_xqSequence.next()) {
                nextInSequence(_xqSequence.getItemType());
                
                _current = new StAXSource(_xqSequence.getItemAsStream());
                
                return true;
                
              } else {
                _atEnd = true;
                
                finalQuantifierCheck(_xqSequence);
                
                return false;
              }
            } catch (XQException e) {
              // Iterator methods cannot throw checked exceptions, so type or count errors from the
              // XQSequence are wrapped in RuntimeException.
              throw new RuntimeException(e.getMessage(), e);
            }
          }
        }
      }
      
      public Object next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
          
        } else {
          _position++;
          return _current;
        }
      }
      
      public void remove() {
        throw new UnsupportedOperationException();
      }
    }
    
    /**
     * Runs once the end is reached. It fails with XQJ0088 only when no items were seen but the
     * declared quantifier needs at least one, such as ONE or ONE_OR_MORE. A hint is added when the
     * sequence object still reports a positive length.
     */
    private void finalQuantifierCheck(XQSequence xqSequence) throws XQException {
      if (_count == 0) {
        if (! _declaredType.isEmpty()) {
          switch (_declaredType.quantifier()) {
            case Quantifier.ONE:
            case Quantifier.ONE_OR_MORE: {
              String addInfo = "";
              if (xqSequence instanceof DDXQAbstractSequence) {
                int sequenceLength = ((DDXQAbstractSequence)xqSequence).getLength();
                assert sequenceLength != -1 : "Length should be known at this point";

                if (sequenceLength > 0) {
                  addInfo = " " + Util.getHint("HINT0001");
                }
              }
              
              throw Util.createXQException("XQJ0088",
                                           new Object[] {_variableName.toString(), _declaredType.toString(), addInfo});
            }
          }
        } else {
          // nothing to do
        }
      } else {
        // nothing to do
      }
    }
    
    /**
     * Counts the new item and checks its type. E.g. for a declaration with ZERO_OR_ONE, the second
     * item brings _count to 2 and raises XQJ0086. For an empty declared type, the first item
     * raises XQJ0087.
     */
    void nextInSequence(XQItemType xqItemType) throws XQException {
      _count++;
      
      DDXQItemType itemType = DDXQItemType.createDDXQItemType(xqItemType);
      XQType instanceType = null;
      if (itemType != null) {
        instanceType = itemType.getXQType();
      }
      if (!matchTypeOfItem(_declaredType, instanceType)) {
        throw Util.createXQException("XQJ0085",
                                     new Object[] {_variableName.toString(), _declaredType.toString(), String.valueOf(itemType != null ? itemType : xqItemType)});
      }
      // Checking only at counts 1 and 2 is enough, because later items cannot newly break a
      // quantifier.
      if (_count == 2) {
        switch (_declaredType.quantifier()) {
          case Quantifier.ONE:
          case Quantifier.ZERO_OR_ONE:
            throw Util.createXQException("XQJ0086",
                                         new Object[] {_variableName.toString(), _declaredType.toString()});
        }
      } else if (_count == 1) {
        if (_declaredType.isEmpty()) {
          throw Util.createXQException("XQJ0087",
                                       new Object[] {_variableName.toString(), _declaredType.toString()});
        }
      }
    }

    /**
     * Copies all remaining items into an in-memory SequenceExtent, checking each item as it goes.
     * If _sequence already exists, only the final count check runs again.
     */
    private void materialize() throws XQException {
      try {
        if (_sequence == null) {
          final ArrayList itemList = new ArrayList();
          
          _count = 0;
          
          // The current item must be taken before calling next, or it would be skipped.
          if (_xqSequence.isOnItem()) {
            nextInSequence(_xqSequence.getItemType());
            final XQItem item = _xqSequence.getItem();
            itemList.add(DDXQDataFactory.createItemFromXQItem(getOMFactory(), item));
          }
          
          while (_xqSequence.next()) {
            nextInSequence(_xqSequence.getItemType());
            final XQItem item = _xqSequence.getItem();
            itemList.add(DDXQDataFactory.createItemFromXQItem(getOMFactory(), item));
          }
          
          final Item[] items = (Item[]) itemList.toArray(new Item[0]);
          SequenceExtent seqExt = new SequenceExtent(items);
          
          _sequence = new Sequence(seqExt, false);
        }
        
        finalQuantifierCheck(_xqSequence);
        
      } finally {
        // The XQSequence is dropped in every case, so it is read at most once even when a check
        // throws part way through.
        _xqSequence = null;
      }
    }

    void bind (ExecutionContext executionContext) throws XQException {
      super.bind(executionContext);
      
      // Only document-typed values in deferred mode are streamed through the lazy iterator. All
      // other cases are copied in full here.
      if (isDeferred() && _declaredType.isDocument()) {
        _sequence = new SourceSequence(new SequenceIterator(), false);
        
        if (executionContext != null) {
          ((SourceSequence)_sequence).setExecutionContext(executionContext);
          ((SourceSequence)_sequence).setProjectionIdentifier(ProjectionFactory.identifierFor(_variableName));
        }

      } else {
        materialize();
      }
    }
    
    SequenceVariable(QName variableName, XQSequence seq) throws XQException {
      super(variableName);

      _xqSequence = seq;
      
      // When the context is known the sequence is copied and checked now. Without a context the
      // declared type is unknown, so a copy is taken through the connection and materialized on
      // bind. In deferred mode the caller's sequence is kept and read only on bind.
      if (!isDeferred()) {
        
        if (isPrepared()) {
          materialize();
          
        } else {
          // Make a temporary copy
          _xqSequence = _parentConnection.createSequence(seq);
        }
      }
    }
  }
  
  // ---------------------------------------------------------------------
  
  protected boolean isImmediate() {
    return _staticContext.getBindingMode() == XQConstants.BINDING_MODE_IMMEDIATE;
  }

  protected boolean isDeferred() {
    return _staticContext.getBindingMode() == XQConstants.BINDING_MODE_DEFERRED;
  }

  /**
   * Prepared means an execution context was given at construction, so declared types are known
   * while values are being bound.
   */
  protected boolean isPrepared() {
    return _executionContext != null;
  }

  private DDXQConnection _parentConnection;
  private DDXQStaticContext _staticContext;
  private ExecutionContext  _executionContext;

  // ---------------------------------------------------------------------

  DDXQBindings (DDXQStaticContext staticContext, DDXQConnection connection, ExecutionContext executionCtx) {
    _staticContext    = staticContext;
    _parentConnection = connection;
    _executionContext = executionCtx;
  }  
  
  /**
   * Used when no execution context exists yet; type checks wait until bindToExecutionContext.
   */
  DDXQBindings (DDXQStaticContext staticContext, DDXQConnection connection) {
    _staticContext    = staticContext;
    _parentConnection = connection;
    _executionContext = null;
  }  
  
  /**
   * Deferred values may be streams that can be read once, so they are dropped after each
   * execution.
   */
  void postExecution() {
    if (isDeferred()) {
      bindings.clear();
    }
  }
  
  void addItem(QName var, Item value, XQItemType xqType) throws XQException {
    XQType instanceType = DDXQItemType.getXQTypeFromXQItemType(xqType);
    DDXQBindings.this.bindings.put(var.getValueKey(), new SaxonVariable(var, value, instanceType));
  }
  
  void addSequence(QName var, XQSequence value) throws XQException {
    DDXQBindings.this.bindings.put(var.getValueKey(), new SequenceVariable(var, value));
  }
  
  void addSource(QName var, Source value, XQItemType xqType) throws XQException {
    assert var != null;
    assert  value != null;
    assert xqType != null;
    
    // A Source without a system id gets one built from the variable name, so it can be identified
    // in messages.
    if (value.getSystemId() == null) {
      value.setSystemId("$" + var.toString());
    }

    XQType instanceType = DDXQItemType.getXQTypeFromXQItemType(xqType);
    DDXQBindings.this.bindings.put(var.getValueKey(), new SourceVariable(var, value, instanceType));
  }
  
  boolean isBound(QName var) {
    return (DDXQBindings.this.bindings.get(var.getValueKey()) != null);
  }
  
  /**
   * Clears each Variable's references before emptying the map.
   */
  void close() {
    for (Iterator it = bindings.values().iterator(); it.hasNext();) {
      final Variable var = (Variable) it.next();
      var.close();
    }
    bindings.clear();
  }  
  
  /**
   * Clears the context's external bindings and binds every declared variable that has a stored
   * value. A declared, non-optional variable without a value fails: XQJ0090 for the context item,
   * XQJ0091 for other variables.
   */
  void bindToExecutionContext(ExecutionContext executionContext) throws XQueryException, XQException {
    // A prepared binding set may only be bound to the context it was created with.
    assert (_executionContext == executionContext && isPrepared()) || !isPrepared();
    
    HashSet current = null;
    
    // Names bound in this run are recorded only in deferred mode, for the hint given on the next
    // run.
    if (isDeferred()) {
      current = new HashSet();
    }
    
    try {
      executionContext.clearExternalVariableBindings();
      
      final Map vds = executionContext.getVariableDeclarations();
      for (Iterator it = vds.entrySet().iterator(); it.hasNext();) {
        final Map.Entry entry = (Map.Entry)it.next();
        final String varKey = (String)entry.getKey();
        final VarDecl vd = (VarDecl)entry.getValue();
        
        Object obj = bindings.get(varKey);
        
        if (obj != null) {
          final Variable var = (Variable)obj;
          
          var.bind(executionContext);
          
          final Sequence value = var.getSequence();
          
          executionContext.bindExternalVariable(varKey, value);
          
          if (isDeferred()) {
            current.add(vd.getOriginalName().toString());
          }
          
        } else if (!vd.isOptional()) {
          
          QName varName = vd.getOriginalName();
          
          String hint = "";
          // Adds a hint when the same variable was bound in the previous deferred execution but
          // has since been cleared by postExecution.
          if (isDeferred() && (_previousBound != null) && _previousBound.contains(varName.toString())) {
            hint = " " + Util.getHint("HINT0002");
          }
          
          if (Constants.CONTEXT_ITEM_QNAME.equalsIgnorePrefix(varName)) {
            throw Util.createXQueryException("XQJ0090", new Object[] {hint});
            
          } else {
            throw Util.createXQueryException("XQJ0091", new Object[] {varName.toString(), hint});
          }
        }
      }
      
    } finally {
      // Runs even when binding fails, so after an error the record holds only the names bound
      // before it. Outside deferred mode it is reset to null.
      _previousBound = current;
    }
  }
  
  /**
   * Matches by node kind alone for empty, document, element, attribute and processing-instruction
   * types, ignoring names and content types. Other types use XQType.typeMatch. A null type on
   * either side, such as an item type that could not be converted, never matches.
   */
  protected boolean matchTypeOfItem (XQType type, XQType other) {
    if ((other == null) || (type == null)) {
      return false;
      
    } else if (other.isEmpty() && type.isEmpty()) {
      return true;
      
    } else if (other.isDocument() && type.isDocument()) {
      return true;
      
    } else if (other.isElement() && type.isElement()) {
      return true;
      
    } else if (other.isAttribute() && type.isAttribute()) {
      return true;
      
    } else if (other.isPI() && type.isPI()) {
      return true;
      
    } else if (XQType.typeMatch(other, type)) {
      return true;
      
    } else {
      return false;
    }
  }

  /**
   * Items copied from XQItems are built with the object model factory of the owning connection.
   */
  @Override
  protected ObjectModelFactory getOMFactory() {
    return _parentConnection.getOMFactory();
  }
  
  // store names of variables bound in previous execution
  private HashSet _previousBound = null;
}
