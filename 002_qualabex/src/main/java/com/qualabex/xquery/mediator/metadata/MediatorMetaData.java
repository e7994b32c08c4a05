/*
 * Combines the metadata of several data sources, kept in a map keyed by each source's name, behind
 * the same XQueryMetaData interface. Most lookups ask the sources in turn and either return the
 * first non-null answer or merge all answers into one list. getCollectionMetaData can restrict a
 * lookup to one source when the collection URI names it before an unescaped colon.
 * syncStaticContext relies on that lookup to require that each database collection or SQL insert
 * call in a query resolves to exactly one collection. The empty-ordering flag is fixed by the
 * first source added.
 */
package com.qualabex.xquery.mediator.metadata;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.metadata.CollectionMetaData;
import com.qualabex.xquery.metadata.DocumentMetaData;
import com.qualabex.xquery.metadata.XQueryMetaData;
import com.qualabex.xquery.saxonica.schema.PreparedSchema;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class MediatorMetaData implements XQueryMetaData {

    public MediatorMetaData() {
        _collectionMetaData = new HashMap();
    }

    /**
     * Only the first source added sets the empty ordering: 1501 when it treats empty as least,
     * 1500 otherwise, and later sources do not change it. A source whose name is already present
     * replaces the earlier one.
     */
    public void addSourceMetaData(XQueryMetaData md) throws XQueryException {
        if (_collectionMetaData.size() == 0) {
            if (md.emptyIsLeast()) {
                _emptyOrder = 1501;
            } else {
                _emptyOrder = 1500;
            }
        }
        _collectionMetaData.put(md.getSourceName(), md);
    }

    @Override
    public void syncStaticContext(
            StaticContext staticContext,
            boolean ignoreUnknown)
            throws XQueryException {

        Iterator sources = _collectionMetaData.values().iterator();
        while (sources.hasNext()) {
            XQueryMetaData source = (XQueryMetaData) sources.next();
            // Each source is synced with ignoreUnknown set to true; the caller's flag is not used
            // anywhere in this method.
            source.syncStaticContext(staticContext, true);
        }
        // verify that every collection() points to a single collection
        Iterator inputFunctions = staticContext.getInputFunctions();
        while (inputFunctions.hasNext()) {

            FunctionCall inputFunction = (FunctionCall) inputFunctions.next();
            // Database collection calls and SQL insert calls are both checked; their first
            // argument is expected to be a string literal holding the collection URI, and the
            // asserts check this only when assertions are enabled.
            if (inputFunction.isDatabaseCollection()
                    || inputFunction.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT) {
                ExpressionList arguments = inputFunction.getArguments();
                assert (arguments != null);
                Expression arg0 = arguments.get(0);
                assert (arg0 != null);
                assert (arg0.getExpressionKind() == Expression.LITERAL);
                Literal literal = (Literal) arg0;
                String collectionURI = literal.getCharacters();
                // Zero matches raise ME0018 and more than one raise ME0019, both reporting the
                // literal's position and a hint from getHint.
                Collection collections = getCollectionMetaData(collectionURI);
                if (collections == null || collections.size() == 0) {
                    throw new XQueryException(
                            "ME0018",
                            MediatorMessage.Messages,
                            new Object[]{collectionURI, getHint(collectionURI)},
                            literal.getLineNumber(),
                            literal.getColumnNumber(),
                            literal.getLocationUri(staticContext));
                }

                if (collections.size() > 1) {
                    throw new XQueryException(
                            "ME0019",
                            MediatorMessage.Messages,
                            new Object[]{collectionURI, getHint(collectionURI)},
                            literal.getLineNumber(),
                            literal.getColumnNumber(),
                            literal.getLocationUri(staticContext));
                }
            }
        }
    }

    @Override
    public String[] getPropertyList() {
        return null;
    }

    @Override
    public Object getProperty(String propertyId) throws XQueryException {
        return null;
    }

    @Override
    public Collection getCollectionMetaData(String collectionURI) throws XQueryException {
        ArrayList collections = new ArrayList();
        String sourceName = null;    // default source
        StringBuffer sbSourceName = null;
        // The URI is scanned right to left, and characters are collected only after an unescaped
        // colon has been passed. Each further colon restarts the buffer, so the source name is the
        // text left of the leftmost unescaped colon, with dots dropped and backslash escapes
        // removed. Example: db1:orders.items yields db1, and my\.db:t yields my.db. The full URI,
        // not the stripped one, is passed on to the source.
        for (int i = collectionURI.length() - 1; i >= 0; i--) {
            char c = collectionURI.charAt(i);
            // A backslash escapes the character after it: that character is kept literally, even a
            // colon or dot, and the extra decrement skips the backslash.
            if (i > 0 && collectionURI.charAt(i - 1) == '\\') {
                if (sbSourceName != null)
                    sbSourceName.insert(0, c);
                i--;
            } else {
                switch (c) {
                    case ':': {
                        sbSourceName = new StringBuffer();
                        break;
                    }
                    case '.':
                        break;
                    default: {
                        if (sbSourceName != null)
                            sbSourceName.insert(0, c);
                        break;
                    }
                }
            }
        }
        if (sbSourceName != null)
            sourceName = sbSourceName.toString();
        // With no source name, including an empty URI, every source is asked and all results are
        // merged.
        if (sourceName == null) {
            Iterator sources = _collectionMetaData.values().iterator();
            while (sources.hasNext()) {
                XQueryMetaData source = (XQueryMetaData) sources.next();
                Collection meta = source.getCollectionMetaData(collectionURI);
                if (meta != null) {
                    collections.addAll(meta);
                }
            }
        } else {
            XQueryMetaData source = (XQueryMetaData) _collectionMetaData.get(sourceName);
            // Naming a source that was never added raises ME0037 rather than returning an empty
            // list.
            if (source == null)
                throw new XQueryException("ME0037", MediatorMessage.Messages, new Object[]{sourceName, collectionURI, getHint(collectionURI)});
            Collection meta = source.getCollectionMetaData(collectionURI);
            if (meta != null) {
                collections.addAll(meta);
            }
        }
        return collections;
    }

    public static String getHint(String collectionURI) {

        String hint = "";


        if (collectionURI == null || collectionURI.length() == 0)
            hint = "";
        else {
            if (collectionURI.length() >= 2) {
                if (collectionURI.charAt(1) == ':')
                    hint = MediatorMessage.Messages.getMessageWithoutPrefix("ME0101",
                            new Object[]{"file:///" + collectionURI});
            }
        }

        return hint;
    }

    @Override
    public synchronized CollectionMetaData getCollectionByTypeName(String typeName) throws XQueryException {
        // Sources are walked in HashMap order, which is undefined, so if several sources know the
        // type, which one's answer is returned is not fixed; the same holds for the other
        // first-match lookups below.
        Iterator sources = _collectionMetaData.values().iterator();
        while (sources.hasNext()) {
            XQueryMetaData source = (XQueryMetaData) sources.next();
            CollectionMetaData meta = source.getCollectionByTypeName(typeName);
            if (meta != null) {
                return meta;
            }
        }

        return null;
    }

    @Override
    public PreparedSchema getSchemaByTypeName(String typeName) throws XQueryException {
        Iterator sources = _collectionMetaData.values().iterator();
        while (sources.hasNext()) {
            XQueryMetaData source = (XQueryMetaData) sources.next();
            PreparedSchema meta = source.getSchemaByTypeName(typeName);
            if (meta != null) {
                return meta;
            }
        }

        return null;
    }

    @Override
    public synchronized CollectionMetaData getCollectionByRowTypeName(String rowTypeName) throws XQueryException {
        Iterator sources = _collectionMetaData.values().iterator();
        while (sources.hasNext()) {
            XQueryMetaData source = (XQueryMetaData) sources.next();
            CollectionMetaData meta = source.getCollectionByRowTypeName(rowTypeName);
            if (meta != null) {
                return meta;
            }
        }

        return null;
    }

    @Override
    public PreparedSchema getSchemaByRowTypeName(String rowTypeName) throws XQueryException {
        Iterator sources = _collectionMetaData.values().iterator();
        while (sources.hasNext()) {
            XQueryMetaData source = (XQueryMetaData) sources.next();
            PreparedSchema meta = source.getSchemaByRowTypeName(rowTypeName);
            if (meta != null) {
                return meta;
            }
        }

        return null;
    }

    @Override
    public synchronized Collection getFunctionMetaData(String functionName) {
        // Unlike the type lookups, function metadata from all sources is merged rather than
        // stopping at the first match.
        ArrayList collections = new ArrayList();
        Iterator sources = _collectionMetaData.values().iterator();
        while (sources.hasNext()) {
            XQueryMetaData source = (XQueryMetaData) sources.next();
            Collection meta = source.getFunctionMetaData(functionName);
            if (meta != null) {
                collections.addAll(meta);
            }
        }
        return collections;
    }

    /**
     * Always throws; this aggregate does not provide document metadata, nor lists of collections
     * or documents below.
     */
    public DocumentMetaData getDocumentMetaData(String documentURI) throws XQueryException {
        throw new XQueryException();
    }

    @Override
    public PreparedSchema getSchema(String namespace) throws XQueryException {
        Iterator sources = _collectionMetaData.values().iterator();
        while (sources.hasNext()) {
            XQueryMetaData source = (XQueryMetaData) sources.next();
            PreparedSchema meta = source.getSchema(namespace);
            if (meta != null) {
                return meta;
            }
        }
        return null;
    }

    @Override
    public String getSourceName() throws XQueryException {
        // The aggregate has no name of its own: with assertions enabled this fails, otherwise it
        // returns null.
        assert (false);
        return null;
    }

    @Override
    public Collection getCollections() throws XQueryException {
        throw new XQueryException();
    }

    public Collection getDocuments() throws XQueryException {
        throw new XQueryException();
    }

    @Override
    public boolean emptyIsLeast() {
        // Exactly one of emptyIsLeast and emptyIsGreatest is true while the field holds 1501 or
        // 1500; with no source added, the default 1501 makes empty least.
        assert (_emptyOrder == 1501
                || _emptyOrder == 1500);
        return _emptyOrder == 1501;
    }

    @Override
    public boolean emptyIsGreatest() {
        assert (_emptyOrder == 1501
                || _emptyOrder == 1500);
        return _emptyOrder == 1500;
    }

    /**
     * Raw map from source name to that source's XQueryMetaData; its values are the sources every
     * lookup iterates.
     */
    private HashMap _collectionMetaData; // name -> metadata
    /**
     * 1501 means empty sorts least and 1500 means greatest; addSourceMetaData sets it from the
     * first source.
     */
    private int _emptyOrder = 1501; // defaulted value
}
