package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents an XDeclare operator.
 */

public class XDeclare extends XOperator {

    /**
     * A class that implements a Variabledeclaration for this
     * XDeclare operator.
     */
    public static class Var {

        // The variable name.
        private String targetVariable;

        // Is the Variable ScopeSensitive nor not.
        private boolean isScopeSensitive;

        /**
         * Creates a new Var for the given VarDecl.
         */
        public Var (VarDecl varDecl) {
            assert varDecl != null;
            
            this.varDecl = varDecl;
            // The target variable starts as the local part of the declaration's name.
            this.targetVariable = this.varDecl.getName().getLocalPart();
        }

        /**
         *  Returns the Var´s renamed target variable. If the
         *  variable has not been renaimed yet, the target variable is
         *  equal to the VarDecl´s name.
         */ 
        public String getTargetVariable() {
            return this.targetVariable;
        }

        /**
         *  Sets the Var´s target variable. This method is synchronized 
         *  with the VarDecls name.
         */ 
        public void setTargetVariable(String targetVariable) {
            assert targetVariable != null;
            
            this.targetVariable = targetVariable;
            // Writes the new name back into the VarDecl's name so both stay in step. A Var already
            // added to an XDeclare stays keyed under its old name, so remove it and re-add it
            // after renaming.
            this.varDecl.getName().setLocalPart(targetVariable);
        }

        /**
         *  Sets the Var´s as scope sensitive or not. This is needed to decide
         *  how a var is renamed.
         */ 
        public void setScopeSensitive(boolean isScopeSensitive) {
            this.isScopeSensitive = isScopeSensitive;
        }

        /**
         * Returns the varDecl from this Var.
         */
        public VarDecl getVarDecl() {
            return this.varDecl;
        }

        /**
         * Returns the XQType from this Var. If the 
         * VarDecl´s XQType is null, then the XQType
         * is set to none.
         */
        public XQType getXQTypeTargetVariable() {
            XQType type = this.varDecl.getXQTypeOrNone();

            assert type != null;

            return type;
        }

        /**
         * Returns the quantifier from this Var.  If the
         * VarDecl´s XQType is null, then the XQType
         * is set to none.
         */
        public int getQuantifierTargetVariable() throws XQueryException {
            XQType xqtype = this.getXQTypeTargetVariable();

            return xqtype.quantifier();
        }

        /**
         * Returns the isExternal from this Var.
         */
        public boolean isExternal() {
            return this.varDecl.isExternal();
        }

        /**
         * Returns the isProlog from this Var.
         */
        public boolean isProlog() {
            return this.varDecl.isProlog();
        }

        /**
         * Returns the isScopeSensitive from this Var.
         */
        public boolean isScopeSensitive() {
            return this.isScopeSensitive;
        }

        /**
         *  Returns a String representation of this XDeclare.Var.
         * 
         * @return	A String containing a representation of this 
         *		XDeclare.Var.
         */
        public String toString() {
            return "XDeclare.Decl (" + targetVariable + ")";			
        }

        private VarDecl varDecl;
    }	

    /**
     * Static helper method to locate the XDeclare operator
     * of the given operator headed operator tree. The
     * root operator must be an XReturn; null is returned if the
     * tree contains no XDeclare operator within the documented position.
     */
    public static final XDeclare findXDeclare(XOperator root) {
        assert root != null;

        XOperator xreturn = root;
        // Only one shape is searched: an XReturn root whose child is a join of kind 1 or 5 with
        // the XDeclare as its left child. Any other shape returns null, even if an XDeclare sits
        // deeper in the tree.
        if (xreturn.getOperatorKind() == XOperator.XRETURN) {
            XOperator child = ((XReturn) xreturn).getChild();

            switch (child.getOperatorKind()) {
                case XOperator.XDJOIN:
                case XOperator.XJOIN:
                    // Kind 1 is XDJoin. Kind 5 is cast the same way, so it must also be an
                    // XJoinOperator.
                    XOperator left = ((XJoinOperator) child).getLeftChild();
                    if (left.getOperatorKind() == XOperator.XDECLARE) {
                        return (XDeclare) left;
                    }
                    break;
            }
        }

        return null;
    }

    /**
     * Add the declared variable to the declare operator.
     */
    public void addVariable(Var varDecl) {
        assert varDecl != null;

        String name = varDecl.getTargetVariable();

        // Keyed by the current target variable. A second Var with the same name replaces the first
        // but keeps the first one's position in the order.
        this.variables.put(name, varDecl);
    }

    /**
     * Removes a variable with given name.
     */
    public Var removeVariable(String name) {
        assert name != null;

        // Returns null when no Var has that name.
        return (Var) this.variables.remove(name);
    }

    /**
     * Returns the variable with given name.
     */
    public Var getVariable(String name) {
        return (Var) this.variables.get(name);
    }

    /**
     * Returns a map containing Var objects.
     */
    public Map getVariables() {
        // Returns the live map, not a copy.
        return this.variables;
    }

    /* package */
    XDeclare() throws XQueryException {
        super();

        this.allDeclaredVariables = new HashSet<Object>();
        // Every XDeclare shares this one static empty set, so it must never be modified. An
        // XDeclare has no external variables.
        this.allExternalVariables = emptyAllExternalVariables;
    }

    /**
     * Calculate the the declared and external variables.
     */
    /* package */
    void calculateVariables() throws XQueryException {
        // Rebuilt from scratch on each call, so removed variables do not linger.
        this.allDeclaredVariables.clear();
        this.allDeclaredVariables.addAll(this.variables.keySet());
    }

    /**
     * Calculate the quantifier.
     */ 
    /* package */ 
    void calculateQuantifiers(Algebra algebra) throws XQueryException {
        this.quantifier = Quantifier.ONE;
    }

    /**
     * Accept an algebra visitor.
     */
    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Get the operator kind of XDeclare.
     */
    public int getOperatorKind() {
        return XOperator.XDECLARE;
    }

    /**
     * Returns compactly but informative String representation of the operator. 
     */
    public String toString() {
        return "XDeclare (" + this.variables.keySet().toString() + ")";
    }

    public XOperator cloneOperator() throws XQueryException {
        XDeclare clone = new XDeclare();

        Iterator i = this.variables.values().iterator();
        while (i.hasNext()) {
            Var varDecl = (Var) i.next();
            // The clone holds the same Var objects, not copies. Renaming a Var through either
            // operator affects both.
            clone.addVariable(varDecl);
        }

        cloneCommonProperaties(clone);
        return clone;
    }

    /**
     * LinkedHashMap keeps insertion order, so iteration, toString and clones list variables in the
     * order they were added.
     */
    private Map variables = new LinkedHashMap();

    // An empty set shared as allExternalVariables.
    private static final Set emptyAllExternalVariables = new HashSet();
}
