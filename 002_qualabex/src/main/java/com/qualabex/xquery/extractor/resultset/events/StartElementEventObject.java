/*
 * Models the start of an element in an event chain: it holds the element name, a linked chain of
 * attribute events headed by a dummy event, and a NamespaceResolver derived from the parent's.
 * Names known statically are resolved and validated once in doStaticValidation. Otherwise
 * doRuntimeStuff evaluates the name, walks the attribute chain and fills the parallel attribute
 * lists that the index-based getters read. The resolver switches to dynamic resolution whenever a
 * name cannot be fixed statically, and that switch decides which work doRuntimeStuff repeats on
 * each run. A null column element makes doRuntimeStuff jump past its corresponding end element.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.stream.Validator;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Map;

public class StartElementEventObject extends EventObject {

    /**
     * Resolver for this element's namespace declarations, seeded with a copy of the parent's
     * definitions.
     */
    NamespaceResolver   _nsResolver                             = null;

    /**
     * Set only when the parent resolver needs dynamic resolution, so its usage-triggered
     * definitions can be merged in at runtime.
     */
    NamespaceResolver   _parentNSResolver                       = null;

    /**
     * Number of attributes found in the last run; valid indexes for the attribute getters are 0 to
     * attrCount - 1.
     */
    private int attrCount                 = 0;
    /**
     * Parallel lists indexed by attribute position. Names are filled once when all attribute names
     * are static and otherwise on each run; values and node ids are refilled on every run.
     */
    private java.util.ArrayList AttrnamePrefixes        = null;

    private java.util.ArrayList AttrnameLocalnames      = null;

    private java.util.ArrayList Attrnameuris            = null;

    private java.util.ArrayList Attrvals                = null;

    private java.util.ArrayList AttrNodeIds             = null;

    /**
     * The head is a HEADER_DUMMY_EVENT created lazily by addToAttributeChain; real entries start
     * at its next event.
     */
    private EventObject attributeChain = null;
    private EventObject lastObjectInAttributeChain = null;

    public boolean                    elementNameNamespaceProcessingDone    = false;                                          

    private String              _localname                                = null;

    private String              _prefix                                   = null;

    private String              _uri                                      = null;

    private Map                 _nsContext;

    private EndElementEventObject     _correspondingEndElementEvent;

    private int                 _objectAtomicType                         = -1;

    private EventObject               _embeddedValue;

    /**
     * -1 means no nillable behaviour was set; only NILLABLE_BEHAVIOUR_ABSENT affects isNull.
     */
    private int                 _nillableBehaviour                        = -1;

    public static final int     NILLABLE_BEHAVIOUR_NIL                    = 0;

    public static final int     NILLABLE_BEHAVIOUR_ABSENT                 = 1;

    public static final int     NILLABLE_BEHAVIOUR_EMPTY                  = 2;

                                                                                                                
    /**
     * Result of calculateAttributesFixedNames, set by doStaticValidation; while false, attribute
     * names are recalculated on each run.
     */
    private boolean             _allAttrNamesStaticlyCalculated           = false;

    private EventValueQName           _name;

    public StartElementEventObject(final CompElemConstructor cec, final NamespaceResolver parentElementNSResolver) throws XQueryException {
        super(1);


        // Event type 1. The parent's definitions are cloned, so declarations made on this element
        // do not change the parent resolver. A parent that needs dynamic resolution makes this
        // resolver dynamic too.
        _nsContext = cec.getNsContext();
        HashMap inheritedNSDefinitions = null;
        if (parentElementNSResolver != null) {
            inheritedNSDefinitions = parentElementNSResolver
             .cloneDefinitions();
        }
        _nsResolver = new NamespaceResolver(inheritedNSDefinitions,
         _nsContext);
        if (parentElementNSResolver != null
         && parentElementNSResolver.DynamicNamespaceResolutionIsNecessary()) {
            _parentNSResolver = parentElementNSResolver;

            _nsResolver.setDynamicNamespaceResolutionNecessary();
        }
    }

    public void setNullableBehaviour(final int behaviour) {
        _nillableBehaviour = behaviour;
    }

    public boolean isColumnElement() {
        return _nillableBehaviour == NILLABLE_BEHAVIOUR_ABSENT;
    }

    
    public NamespaceResolver getNamespaceResolver() {
        return _nsResolver;
    }

    
    public EventObject getAttributeChainHead() {
        return attributeChain;
    }
    public EventObject getAttributeChainTail() {
        return lastObjectInAttributeChain;
    }

    
    public void setAttributeChain(final EventObject first, final EventObject last) {
        attributeChain = first;
        lastObjectInAttributeChain = last;
    }

    public void addToAttributeChain(final EventObject eo) {
        if (attributeChain == null) {
            attributeChain = new EventObject(HEADER_DUMMY_EVENT);
            lastObjectInAttributeChain = attributeChain;
        }

        // Event type 10 is an attribute. A static QName is reported to the resolver at once, which
        // may return a renamed prefix that the QName then uses. A dynamic QName or a QDBEND dummy
        // event switches the resolver to dynamic resolution.
        if (eo.event == 10) {
            final AttributeEventObject aeo = (AttributeEventObject) eo;
            final EventValueQName ecq = aeo.getQName();

            assert ecq != null;
            if (ecq.isStaticallyCalculated()) {
                final String newPrefix = _nsResolver.signalUsageByAttribute(
                 ecq.getPrefix(), ecq.getNamespaceURI());
                if (newPrefix != null) {
                    ecq.forceRenamedPrefix(newPrefix);
                }
            } else {
                _nsResolver.setDynamicNamespaceResolutionNecessary();
            }
        } else if (eo.event == QDBEND_DUMMY_EVENT) {
            _nsResolver.setDynamicNamespaceResolutionNecessary();
        }

        // setNext returns the appended event, which becomes the new tail.
        lastObjectInAttributeChain = lastObjectInAttributeChain.setNext(eo);
    }

    
    public void checkAttributeChain(final EventChain ec) {
    }

    public EventObject getLastAttributeInAttrChain() {
        return lastObjectInAttributeChain;
    }

    public void removeLastAttributeInAttrChain() {
        // Moves the tail back one event and cuts the old tail off the chain.
        lastObjectInAttributeChain = lastObjectInAttributeChain._previous;
        lastObjectInAttributeChain.removeNext();
    }

    public void setObjectAtomicType(final int newtype) {

        _objectAtomicType = newtype;
    }

    public void setEmbeddedEventObject(final EventObject ceo) {

        _embeddedValue = ceo;
    }

    @Override
	public boolean isNull(final EventGenerator eg) throws XQueryException {
        // Only a column element (absent behaviour) whose embedded value is null counts as null.
        return _nillableBehaviour == NILLABLE_BEHAVIOUR_ABSENT
         && _embeddedValue != null && _embeddedValue.isNull(eg);
    }

    
    public void setCorrespondingEndElementEventObject(final EndElementEventObject eeeoParam) {

        _correspondingEndElementEvent = eeeoParam;
    }

    
    // Runs the events following current until an attribute event is reached or the chain ends.
    private EventObject positionOnNextAttribute(EventObject current, final EventGenerator eg) throws XQueryException {

        // The result of each doRuntimeStuff becomes the next candidate, so the walk ends at an
        // attribute or when a result is null. The returned event may then not be an attribute,
        // which callers check with getEventType.
        if (current == null) {
            return null;
        }
        EventObject next = current.getNext();
        if (next == null) {
            return null;
        }

        do {
            current = next;
            next = current.doRuntimeStuff(eg);
        } while (current.getEventType() != 10 && next != null);
        return current;
    }

    
    private boolean calculateAttributesFixedNames() {
        // Returns true only when the chain is absent, empty, or made entirely of attribute events
        // with statically calculated QNames. A chain holding only its header is dropped, so later
        // code sees null. Scanning stops at the first entry that fails, which leaves the name
        // lists partly filled, and the resolver is then made dynamic. For example, with static
        // attributes a and b followed by a dynamic c, a and b are recorded and false is returned.
        boolean retval = true;

        if (attributeChain == null) {
            return true;
        }
        EventObject e = attributeChain._next;
        if (e == null) {
            attributeChain = null;
            return true;
        }
        AttrnameLocalnames = new java.util.ArrayList();
        AttrnamePrefixes = new java.util.ArrayList();
        Attrnameuris = new java.util.ArrayList();
        Attrvals = new java.util.ArrayList();
        AttrNodeIds = new java.util.ArrayList();
        attrCount = 0;
        for (; e != null && retval; e = e._next) {
            retval = e.event == 10
             && ((AttributeEventObject) e).getQName() != null
             && ((AttributeEventObject) e).getQName().isStaticallyCalculated();

            if (retval) {
                final AttributeEventObject att = (AttributeEventObject) e;
                attrCount++;
                AttrnameLocalnames.add(att.getLocalName());
                AttrnamePrefixes.add(att.getPrefix());
                Attrnameuris.add(att.getNamespaceURI());
            }
        }
        if (!retval) {
            _nsResolver.setDynamicNamespaceResolutionNecessary();
        }
        return retval;
    }

    
	public void doStaticValidation() throws XQueryException {

        // The attribute lists are only allocated here, so doRuntimeStuff relies on this having run
        // for a non-empty attribute chain. Validation happens here only when the element and
        // attribute names are all static.
        _allAttrNamesStaticlyCalculated = calculateAttributesFixedNames();
        _nsResolver.doStaticStuff();

        if (_allAttrNamesStaticlyCalculated
         && _name != null
         && _name.isStaticallyCalculated()
         ) {
            Validator.validateStartElement(this);
        }
    }

    
    public EventObject doRuntimeStuff(final EventGenerator eg) throws XQueryException {

        super.doRuntimeStuff(eg);

        // An absent column element with a null value skips every event up to and including its end
        // element.
        if (isNull(eg)) {
            return _correspondingEndElementEvent.getNext();
        }

        // Usage-triggered declarations from the previous run are dropped whenever some name can
        // change between runs.
        if (!_allAttrNamesStaticlyCalculated
         || (_name != null && !_name.isStaticallyCalculated())) {
            _nsResolver.resetUsageTriggeredDeclarations();
        }

        // When both this resolver and the parent's resolve dynamically, the parent's
        // usage-triggered definitions for this run are added to this resolver's definitions.
        if (_nsResolver.DynamicNamespaceResolutionIsNecessary()
         && _parentNSResolver != null
         && _parentNSResolver.DynamicNamespaceResolutionIsNecessary()) {

            _nsResolver.addToDefinitions(_parentNSResolver
             .getUsageTriggeredDefinitions());
        }

        // A dynamic name is evaluated on each run and copied into prefix, local name and URI.
        if (_name != null && !_name.isStaticallyCalculated()) {
            _name.doRuntimeStuff(eg);
            setPrefix(_name.getPrefix());
            setLocalname(_name.getLocalName());
            setUri(_name.getNamespaceURI());
        }

        // The resolver may return a different prefix for this URI; the element and its QName then
        // take that prefix.
        if (_nsResolver.DynamicNamespaceResolutionIsNecessary()) {
            final String newPrefix = _nsResolver.signalUsage(_prefix, _uri);
            if (newPrefix != null) {
                setPrefix(newPrefix);
                _name.forceRenamedPrefix(newPrefix);

            }

        }
        // Starts from the dummy header, so the first candidate is the first real entry; attrCount
        // restarts at zero on every run.
        EventObject att = positionOnNextAttribute(attributeChain, eg);
        attrCount = 0;
        if (att != null) {

            // Static names were recorded once by calculateAttributesFixedNames and are kept.
            // Dynamic names are rebuilt, and each attribute's prefix may be renamed by the
            // resolver.
            if (!_allAttrNamesStaticlyCalculated) {
                AttrnameLocalnames.clear();
                AttrnamePrefixes.clear();
                Attrnameuris.clear();
            }
            Attrvals.clear();
            AttrNodeIds.clear();
            for (; att != null && att.getEventType() == 10; att = positionOnNextAttribute(att, eg)) {
                attrCount++;
                if (!_allAttrNamesStaticlyCalculated) {
                    String prefix = att.getPrefix();

                    final String newPrefix =

                    _nsResolver.signalUsageByAttribute(att.getPrefix(), att
                     .getNamespaceURI());
                    if (newPrefix != null) {
                        prefix = newPrefix;
                    }
                    AttrnamePrefixes.add(prefix);
                    Attrnameuris.add(att.getNamespaceURI());
                    AttrnameLocalnames.add(att.getLocalName());
                }
                // Values and node ids are taken at index 0 of each attribute event.
                Attrvals.add(att.getAttributeValue(0));
                AttrNodeIds.add(att.getAttributeNodeId(0));

            }
        }

        // The resolver's runtime step runs only after the element name and all attribute names
        // have been signalled to it.
        if (_nsResolver.DynamicNamespaceResolutionIsNecessary()) {
            _nsResolver.doRunTimeStuff();
        }

        // Validation happens here in the cases where doStaticValidation skipped it because a name
        // was dynamic.
        if (!( _name.isStaticallyCalculated() && _allAttrNamesStaticlyCalculated)
         ) {

            Validator.validateStartElement(this);
        }

        return null;
    }

    public void setQName(final EventValue qnam) {
        // The argument must be an EventValueQName. A static name is copied at once and reported to
        // the resolver, which may rename its prefix. A dynamic name only marks the resolver
        // dynamic and is evaluated in doRuntimeStuff.
        _name = (EventValueQName) qnam;

        _nsContext = _name.getNsContext();
        assert _nsResolver != null;

        if (_name.isStaticallyCalculated()) {
            setPrefix(_name.getPrefix());
            setLocalname(_name.getLocalName());
            setUri(_name.getNamespaceURI());

            final String newPrefix = _nsResolver.signalUsage(_prefix, _uri);
            if (newPrefix != null) {
                setPrefix(newPrefix);
                _name.forceRenamedPrefix(newPrefix);
            }
        } else {
            _nsResolver.setDynamicNamespaceResolutionNecessary();
        }
    }

    @Override
	public int getObjectAtomicType() {
        return _objectAtomicType;
    }

    @Override
	public String getLocalName() {

        return _localname;
    }

    @Override
	public String getNamespaceURI() {
        return _uri;
    }

    @Override
	public String getPrefix() {

        return _prefix;
    }

    
    @Override
	public int getAttributeCount() {
        return attrCount;
    }

    @Override
	public String getAttributeNamespace(final int index) {

        return (String) Attrnameuris.get(index);
    }

    @Override
	public String getAttributeLocalName(final int index) {

        return (String) AttrnameLocalnames.get(index);
    }

    @Override
	public String getAttributePrefix(final int index) {

        return (String) AttrnamePrefixes.get(index);
    }

    @Override
	public String getAttributeValue(final int index) {

        // The index must be below getAttributeCount. Values are stored as strings, so
        // getAttributeObject returns the same object.
        return (String) Attrvals.get(index);
    }

    @Override
	public int getAttributeAtomicType(final int index) {

        // Every attribute is reported with atomic type 1, whatever its value.
        return 1;
    }

    @Override
	public Object getAttributeObject(final int index) {

        return Attrvals.get(index);
    }

    @Override
	public Comparable getAttributeNodeId(final int index) {
        return (Comparable) AttrNodeIds.get(index);
    }

    @Override
	public int getNamespaceCount() {
        assert _nsResolver != null;
        // Namespace declarations are counted and read from the resolver, not from the attribute
        // lists.
        return _nsResolver.getDeclarationCount();
    }

    
    @Override
	public String getNamespacePrefix(final int index) {
        assert _nsResolver != null;
        return _nsResolver.getDeclaredPrefix(index);
    }

    
    @Override
	public String getNamespaceURI(final int index) {
        assert _nsResolver != null;
        return _nsResolver.getDeclaredUri(index);
    }

    private void setPrefix(final String prefixParam) {
        // Prefix and URI go through checkNotEmptyString; the local name is stored unchanged.
        _prefix = checkNotEmptyString(prefixParam);

    }

    private void setLocalname(final String localnameParam) {

        _localname = localnameParam;
    }

    private void setUri(final String uriParam) {

        _uri = checkNotEmptyString(uriParam);


    }

     @Override
	public String toStringShort() {
        String retVal = "";
        if (attributeChain != null ) {
            // Each line of the attribute chain's text is indented by seven spaces under the
            // element line.
            final String value = attributeChain.toString().replaceAll("\n", "\n       ");
            retVal = "\n attr: " + value;
        }
        return "START_ELEMENT name=" + _localname + retVal;
    }


}
