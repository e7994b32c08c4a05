/*
 * Holds a query's option declarations keyed by the option number that OptionDefs assigns, so each
 * number keeps at most one declaration and a later one replaces the earlier one. Entries come in
 * through set, either resolved by OptionDefs or given by number, and through merge from another
 * instance.
 */
package com.qualabex.xquery;

import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OptionDecls {
    /**
     * Maps an Integer option number to its OptionDecl.
     */
    private Map optionDecls;
    private OptionDefs optionDefs;

    public OptionDecls(OptionDefs optionDefs) {
        assert optionDefs != null;
        assert optionDefs.getNrOfOptionDefs() > 0;

        this.optionDefs = optionDefs;

        optionDecls = new HashMap();
    }

    public OptionDecl set(OptionDecl optionDecl,
                          boolean ignoreNonElleFenOptions)
            throws XQueryException {

        assert optionDecl != null;

        // processOption returns -1 for a declaration it does not take, which is then dropped and
        // null returned. Otherwise the previous declaration for that number, or null, is returned.
        int number = optionDefs.processOption(optionDecl, ignoreNonElleFenOptions);
        if (number != -1) {
            Integer key = new Integer(number);
            return (OptionDecl) optionDecls.put(key, optionDecl);
        }

        return null;
    }

    public OptionDecl set(int number, OptionDecl optionDecl)
            throws XQueryException {

        assert optionDecl != null;
        assert optionDecl.getType() != -1;

        // Takes the caller's number as given; it is not checked against OptionDefs.
        Integer key = new Integer(number);
        return (OptionDecl) optionDecls.put(key, optionDecl);
    }

    public int getNrOfOptionDecls() {
        return optionDecls.size();
    }

    public OptionDecl getOptionDecl(int number) {
        assert number >= 0;

        Integer key = new Integer(number);

        return (OptionDecl) optionDecls.get(key);
    }

    public Iterator getAllOptionDecls() {
        return optionDecls.values().iterator();
    }

    public void merge(OptionDecls optionDecls) throws XQueryException {
        assert optionDecls != null;

        // Entries from the other instance overwrite any here with the same number. The assertion
        // rechecks that each key matches what this instance's OptionDefs assigns.
        Iterator iter = optionDecls.optionDecls.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();

            Integer key = (Integer) entry.getKey();
            OptionDecl optionDecl = (OptionDecl) entry.getValue();

            assert optionDecl != null;
            assert optionDecl.getType() != -1;
            assert key.intValue() == optionDefs.processOption(optionDecl, false);

            this.optionDecls.put(key, optionDecl);
        }
    }
}
