package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.XQException;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.mediator.conversion.ExternalVariableBindings;
import com.qualabex.xquery.mediator.conversion.StaticToSaxon;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The values bound to the external variables of an expression. Each value is converted to an
 * engine item when it is bound; a sequence is kept as a list of items. Typed values are converted
 * by their built-in type id (2 string, 12 float, 13 double, 14 decimal, 18 long, 19 int, 21 byte,
 * 39 boolean, 40 base64Binary, 41 hexBinary); -2 means the type follows from the Java object.
 */
class DDXQBindings extends ExternalVariableBindings
{
    /** Builds the trees of bound nodes; made on first use. */
    private ObjectModelFactory omFactory;

    void bindBase64Binary(QName var, byte[] value) throws XQueryException
    {
        bindings.put(var.getValueKey(), StaticToSaxon.convertObjectXQJ020(value, 40));
    }

    void bindBoolean(QName var, boolean value) throws XQueryException
    {
        bindings.put(var.getValueKey(), StaticToSaxon.convertObjectXQJ020(Boolean.valueOf(value), 39));
    }

    void bindByte(QName var, byte value) throws XQueryException
    {
        bindings.put(var.getValueKey(), StaticToSaxon.convertObjectXQJ020(new Byte(value), 21));
    }

    void bindDouble(QName var, double value) throws XQueryException
    {
        bindings.put(var.getValueKey(), StaticToSaxon.convertObjectXQJ020(new Double(value), 13));
    }

    void bindDecimal(QName var, BigDecimal value) throws XQueryException
    {
        bindings.put(var.getValueKey(), StaticToSaxon.convertObjectXQJ020(value, 14));
    }

    void bindFloat(QName var, float value) throws XQueryException
    {
        bindings.put(var.getValueKey(), StaticToSaxon.convertObjectXQJ020(new Float(value), 12));
    }

    void bindHexBinary(QName var, byte[] value) throws XQueryException
    {
        bindings.put(var.getValueKey(), StaticToSaxon.convertObjectXQJ020(value, 41));
    }

    void bindInt(QName var, int value) throws XQueryException
    {
        bindings.put(var.getValueKey(), StaticToSaxon.convertObjectXQJ020(new Integer(value), 19));
    }

    void bindLong(QName var, long value) throws XQueryException
    {
        bindings.put(var.getValueKey(), StaticToSaxon.convertObjectXQJ020(new Long(value), 18));
    }

    void bindString(QName var, String value) throws XQueryException
    {
        bindings.put(var.getValueKey(), StaticToSaxon.convertObjectXQJ020(value, 2));
    }

    void bindNode(QName var, Node value) throws XQueryException
    {
        bindings.put(var.getValueKey(), StaticToSaxon.convertDOMNode(getOMFactory(), value));
    }

    /**
     * Binds the Java value of an item, with the built-in type of an atomic value or -2.
     */
    void bindItem(QName var, Object value, int builtInType) throws XQueryException
    {
        bindings.put(var.getValueKey(), toItem(value, builtInType));
    }

    /**
     * Binds an empty sequence; addItem and addItemToSequence append to it.
     */
    void bindSequence(QName var)
    {
        bindings.put(var.getValueKey(), new ArrayList());
    }

    void addItem(QName var, Object value, int builtInType) throws XQueryException
    {
        ((ArrayList) bindings.get(var.getValueKey())).add(toItem(value, builtInType));
    }

    void addItemToSequence(QName var, Item item)
    {
        ((ArrayList) bindings.get(var.getValueKey())).add(item);
    }

    /**
     * Hands the bound values to the execution context. Values of variables the query does not
     * declare are left out; a declared variable without a value and without a default is refused
     * with XQJ0091.
     */
    void bindToExecutionContext(ExecutionContext executionContext) throws XQueryException, XQException
    {
        executionContext.clearExternalVariableBindings();
        Map declarations = executionContext.getVariableDeclarations();
        for (Iterator it = declarations.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            Object value = bindings.get(key);
            if (value != null) {
                executionContext.bindExternalVariable(key, toSequence(value));
            } else if (!((VarDecl) entry.getValue()).isOptional()) {
                throw LegacyUtil.XQException("XQJ0091", new String[] { KeyValue2VarName(key) });
            }
        }
    }

    protected ObjectModelFactory getOMFactory()
    {
        if (omFactory == null) {
            omFactory = ObjectModelFactory.createObjectModelFactory(new Controller(ObjectModelFactory.MakeConfiguration(true)));
        }
        return omFactory;
    }

    /**
     * The date, time and duration types have no conversion by type id; they are converted from the
     * Java object, as values of type -2 are.
     */
    private Item toItem(Object value, int builtInType) throws XQueryException
    {
        Item item = null;
        if (builtInType != -2) {
            item = StaticToSaxon.convertObjectXQJ020(value, builtInType);
        }
        if (item == null) {
            item = StaticToSaxon.convertObject(getOMFactory(), value, null);
        }
        return item;
    }

    private static Sequence toSequence(Object value)
    {
        if (value instanceof ArrayList) {
            ArrayList items = (ArrayList) value;
            return new Sequence(new SequenceExtent((Item[]) items.toArray(new Item[items.size()])), false);
        }
        return new Sequence(Value.asValue((Item) value), false);
    }
}
