/*
 * Provides the shared node of a named filter tree. Each node has a name, an alias, an optional
 * target namespace, a parent, and children kept in insertion order and indexed by name and by
 * alias. addChild links a child in both directions, and getTargetNamespace falls back along parent
 * links. An optional include set decides which child names are excluded. clone deep-copies the
 * subtree for independent editing, and serializeIncludes writes the include set for the
 * subclasses' serialize methods.
 */
package com.qualabex.xquery.config;

import com.qualabex.xquery.util.XMLWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Properties;

public abstract class ConfigFilter implements Cloneable {

    protected ConfigFilter _parent = null;
    protected String _name = null;
    protected String _alias = null;
    protected String _targetNamespace = null;
    protected ArrayList _childeren = null;
    protected LinkedHashMap _childerenByName = null;
    protected LinkedHashMap _childerenByAlias = null;
    protected LinkedHashSet _includes = null;

    /**
     * setName must run before setAlias, because a null alias copies the name; a later setName
     * leaves that alias unchanged.
     */
    public ConfigFilter(String name, String alias) {
        setName(name);
        setAlias(alias);

        _childeren = new ArrayList();
        _childerenByName = new LinkedHashMap();
        _childerenByAlias = new LinkedHashMap();
    }

    /**
     * Children are cloned recursively and re-parented to the copy, and the copy's name and alias
     * maps are rebuilt from the cloned children. The copy keeps the original's parent reference,
     * and its include set is a separate set.
     */
    public Object clone() throws CloneNotSupportedException {
        ConfigFilter copy = (ConfigFilter)super.clone();

        if (_includes != null)
            copy._includes = (LinkedHashSet)_includes.clone();
        if (_childeren != null) {
            int size = _childeren.size();
            copy._childeren = new ArrayList(size);
            copy._childerenByName = new LinkedHashMap();
            copy._childerenByAlias = new LinkedHashMap();
            for (int i = 0; i < size; i++) {
                ConfigFilter child =
                    (ConfigFilter)((ConfigFilter)_childeren.get(i)).clone();
                child.setParent(copy);
                copy._childeren.add(i, child);
                copy._childerenByName.put(child.getName(), child);
                copy._childerenByAlias.put(child.getAlias(), child);
            }
        }
        if (_childerenByName != null)
            _childerenByName = (LinkedHashMap)_childerenByName.clone();
        if (_childerenByAlias != null)
            _childerenByAlias = (LinkedHashMap)_childerenByAlias.clone();
        return copy;
    }

    public void setTargetNamespace(String targetNamespace) {
        _targetNamespace = targetNamespace;
    }

    public String getTargetNamespace() {
        // A null namespace is inherited from the nearest ancestor that sets one, so a child of a
        // node with namespace N reports N unless it sets its own; a root without one returns null.
        if (_targetNamespace == null && _parent != null) {
            return _parent.getTargetNamespace();
        }
        return _targetNamespace;
    }

    public void setAlias(String alias) {
        if (alias == null)
            _alias = _name;
        else
            _alias = alias;
    }

    public String getAlias() {
        return _alias;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public ConfigFilter getParent() {
        return _parent;
    }

    void setParent(ConfigFilter parent) {
        _parent = parent;
    }

    /**
     * A later child with the same name or alias replaces the earlier map entry, but both stay in
     * the list, so iteration and lookups can disagree.
     */
    public void addChild(ConfigFilter config) {
        config.setParent(this);
        _childeren.add(config);
        _childerenByName.put(config.getName(), config);
        _childerenByAlias.put(config.getAlias(), config);
    }

    public void addInclude(String name) {
        if (_includes == null)
            _includes = new LinkedHashSet();
        _includes.add(name);
    }

    public Iterator getChilderen() {
        return _childeren.iterator();
    }

    public ConfigFilter getChildByName(String name) {
        return (ConfigFilter)_childerenByName.get(name);
    }

    public ConfigFilter getChildByAlias(String alias) {
        return (ConfigFilter)_childerenByAlias.get(alias);
    }

    public Iterator getNames() {
        return _childerenByName.keySet().iterator();
    }

    public Iterator getAliases() {
        return _childerenByAlias.keySet().iterator();
    }

    /**
     * With no include set, nothing is excluded. Once any include is added, every unlisted name is
     * excluded, compared case-sensitively; for includes {"A"}, "B" is excluded and "A" is not.
     */
    public boolean isExluded(String name) {
        if (_includes != null)
            return !_includes.contains(name);
        else
            return false;
    }

    /**
     * Writes nothing when no include was added; otherwise it writes one includes element holding
     * an empty element named label for each include, in the order added.
     */
    protected void serializeIncludes(XMLWriter xmlw, String label) throws java.io.IOException {
        Properties attr = new Properties();
        if (_includes != null) {
            xmlw.writeElementStart("includes");
            for (Iterator includeIterator = _includes.iterator(); includeIterator.hasNext();) {
                String name = (String)includeIterator.next();
                assert(name != null);
                attr.clear();
                attr.put("name", name);
                xmlw.writeEmptyElement(label, attr);
            }
            xmlw.writeElementEnd();
        }

    }

}
