/*
 * Resolves a lexical QName produced by a wrapped EventValue against a namespace map, again on each
 * `doRuntimeStuff` call. If the wrapped value is a runtime computed string whose first active
 * segment is a variable holding a QName value, its prefix, URI and local name are copied.
 * Otherwise the text is split at its first colon and the prefix, or the default namespace, is
 * looked up in the map. `newEventValue` creates this wrapper only when a namespace map is given.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * EventValue for qualified names which are implicitly computed. The constructor is called with an EventValue which
 * returns a qname in string representation, and a namespace context.
 * 
 * 
 */
class EventValueQNameRT extends EventValueQName {
    private final EventValue _rtc_qnam;
    /**
     * A scratch array allocated the first time it is needed and reused on each later evaluation.
     */
    private String[] _ExtractQnameFromStringretval;

    public EventValueQNameRT(EventValue ev, Map nsContext) throws XQueryException {
        _nsContext = nsContext;
        _rtc_qnam = ev;
    }

    public boolean isStaticallyCalculated() {
        return false;
    }

    public EventObject doRuntimeStuff(EventGenerator eg) throws XQueryException {
        _rtc_qnam.doRuntimeStuff(eg);
        // A sequence of two or more values cannot form one QName, so it raises XPTY000419.
        if (_rtc_qnam.getTopLevelValues() > 1)
            throw new XQueryException("XPTY000419", XQXMLMessage.Messages, new Object[] { null, null, null, null, null, "" });
        if (_rtc_qnam instanceof EventValueRTComputedString) {
            EventObject rt = ((EventValueRTComputedString) _rtc_qnam).getFirstActiveEvent();
            if (rt != null && rt instanceof RTComputedStringVarnameSegment) {
                EventValue ev = ((RTComputedStringVarnameSegment) rt).getEventValue();
                // Copying the parts straight from the QName keeps that value's own URI instead of
                // resolving its prefix again in this map.
                if (ev instanceof EventValueQName) {
                    final EventValueQName evq = (EventValueQName) ev;
                    _pref = evq.getPrefix();
                    _uri = evq.getNamespaceURI();
                    _localname = evq.getLocalName();
                    return null;
                }
            }
        }
        if (_ExtractQnameFromStringretval == null)
            _ExtractQnameFromStringretval = new String[3];
        ExtractQnameFromString(_rtc_qnam.getText(), _nsContext, _ExtractQnameFromStringretval);
        _pref = _ExtractQnameFromStringretval[PREFIX];
        _localname = _ExtractQnameFromStringretval[LOCAL_NAME];
        _uri = _ExtractQnameFromStringretval[URI];
        return null;
    }

    // Extracts prefix/localname/uri from strings like foo:a
    // and returns it as a String[3]:
    // 0 - prefix
    // 1 - localname
    // 2 - namespaceuri

    private final static int PREFIX = 0, LOCAL_NAME = 1, URI = 2;

    /**
     * Example: "p:a" with the key "p" mapped to a declaration whose URI is "u" gives
     * ["p","a","u"]. "a" looks up the key null as the default namespace. ":a" has the colon at
     * index 0, so it counts as having no prefix and its local name is ":a". A null name acts like
     * "".
     */
    private static String[] ExtractQnameFromString(String thename, Map nscont, String[] qname) {
        if (thename == null)
            thename = "";
        int ix = thename.indexOf(':');
        if (ix > 0) { // contains prefix
            qname[0] = thename.substring(0, ix);
            qname[1] = thename.substring(ix + 1);
            // lookup namespace of prefix
            NamespaceContext.NamespaceDeclaration decl = (NamespaceContext.NamespaceDeclaration) nscont.get(qname[0]);
            // An undeclared prefix gives the URI "" rather than an error.
            qname[2] = (decl == null) ? "" : decl.uri;
        } else {
            qname[1] = thename; // localname
            qname[0] = ""; // no prefix
            // look up default name space
            NamespaceContext.NamespaceDeclaration decl = (NamespaceContext.NamespaceDeclaration) nscont.get(null);
            qname[2] = (decl == null) ? "" : decl.uri;
        }
        // A declaration whose uri is null also ends as "".
        qname[2] = qname[2] == null ? "" : qname[2];
        return qname;
    }

    public String toString() {
        return "xs:QName(" + _rtc_qnam + ")";
    }

}
