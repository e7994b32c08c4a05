/*
 * Groups the items of the population by a key that a key function computes, then calls an action
 * function once for each group. The results of those calls are concatenated. The grouper is set as
 * the current iterator of a minor context, and a ContextMappingIterator calls the mapping function
 * once for each group it steps through.
 */
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.expr.Atomizer;
import com.qualabex.xquery.saxon.expr.ContextMappingFunction;
import com.qualabex.xquery.saxon.expr.ContextMappingIterator;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.functions.SystemFunction;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.saxon.sort.GroupByIterator;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;

/**
* The saxon:for-each-group function implements a FOR-EACH-GROUP-like expression
* in a form allowed by Saxon's vendor function framework, and adapted where necessary to
* suit the capabilities available in the XPath language.
*/

public class ForEachGroupFunction extends SystemFunction {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SequenceIterator population = argument[0].iterate(context);
        // Both function arguments are evaluated once per call, not once per group.
        FirstClassFunction key = (FirstClassFunction) argument[1].evaluateItem(context);
        FirstClassFunction action = (FirstClassFunction) argument[2].evaluateItem(context);

        // The key for each item comes from calling the key function with that item as the context
        // item, then atomizing the result. Keys are compared with the default collation.
        GroupByIterator grouper = new GroupByIterator(population,
                new Atomizer(new ContextCall(key), context.getConfiguration()),
                context, context.getDefaultCollation());

        ForEachGroupMappingFunction map = new ForEachGroupMappingFunction();
        map.grouper = grouper;
        map.action = action;
        // A minor context holds the grouper as its current iterator, so each map call runs while
        // the grouper is positioned on one group.
        XPathContext c2 = context.newMinorContext();
        c2.setCurrentIterator(grouper);
        return new ContextMappingIterator(map, c2);
    }

    private static class ForEachGroupMappingFunction implements ContextMappingFunction {

        /**
         * Both fields are set by iterate before any mapping takes place.
         */
        public GroupByIterator grouper;
        public FirstClassFunction action;

        public SequenceIterator map(XPathContext context) throws XPathException {
            // The current group is materialized as a SequenceExtent and passed as the action's
            // only argument, so the action function takes one parameter.
            SequenceExtent group = new SequenceExtent(grouper.getCurrentGroup());
            Value[] args = new Value[]{group};
            ValueRepresentation val = action.invoke(args, context);
            // The value of each action call becomes an iterator, and ContextMappingIterator joins
            // these iterators into one result sequence.
            return Value.getIterator(val);
        }

    }

}
