package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * This class is used to substitute a var name expression by a copy of another
 * expression. --> substitute($a, $b + 3)(let $a := 5 return $a * $a) 
 * returns let $a := 5 return ($b + 3) * ($b + 3)
 * The expression to be substituted should be the expression to be
 * substituted by that is found in the VarDecl for the VarName to be
 * substituted (varName.getVariableDeclaration().getExpression())
 * 
 */
public class SubstituteVarNameVisitor extends SubstituteVisitor {

  private VarName varName;
  private Expression expr;
  /**
   * Replacements made so far. The first replacement uses expr itself; later ones use unique
   * clones.
   */
  private int substCounter = 0;
  private NormalizeVisitor normalizeVisitor;
  private Expression startAt = null;
  /**
   * When true, every inserted copy is walked and each of its non-atomic kind-34 subexpressions,
   * together with its path up to startAt, is flagged for renewed normalization.
   */
  private boolean containsNodeIfExpr;
  /**
   * Overwritten on each substitute() call. It becomes false once renaming reports false.
   */
  private boolean sortGroupsToChange = true;

  /**
   * @param varName var name expression to be substituted by a copy of expr
   *                (the expression to be substituted by that is found in the
   *                VarDecl for the VarName to be substituted 
   *                    (varName.getVariableDeclaration().getExpression()))
   * @param expr expression to substitute var name by a copy of
   */
  public SubstituteVarNameVisitor(VarName varName, Expression expr, NormalizeVisitor normalizeVisitor) throws XQueryException {
    assert(varName != null);
    assert(expr != null);
    assert(normalizeVisitor != null);
    assert(varName.getVariableDeclaration() != null);

    this.containsNodeIfExpr = false;
    if (varName.getVariableDeclaration().getNormalizationContext() != null){
        this.containsNodeIfExpr = true;
    } /* if */else if(
                    expr.getExpressionKind() == Expression.IF_EXPR &&
                    !normalizeVisitor.nvu.isAtomic(expr)
    ){
        this.containsNodeIfExpr = true;
    } /* else if */
    this.varName = varName;
    this.expr = expr;
    this.normalizeVisitor = normalizeVisitor;
  } /* SubstituteVarNameVisitor */

  /*
   * (non-Javadoc)
   * 
   * @see com.qualabex.xquery.expr.SubstituteVisitor#substitute(com.qualabex.xquery.expr.Expression)
   */
  public Expression substitute(Expression expression) throws XQueryException {
    return substitute(expression, false);
  } /* Expression substitute(Expression expression) */

  /**
   * When renameSortGroups is true, sort groups are renamed in each inserted copy until a rename
   * returns false.
   */
  public Expression substitute(Expression expression, boolean renameSortGroups) throws XQueryException {
    this.startAt = expression;
    this.sortGroupsToChange = renameSortGroups;
    return super.substitute(expression);
  } /* Expression substitute(Expression expression, boolean renameSortGroups) */

  /**
   * Replaces the varName expression by a copy of the substitute expression. 
   */
  public void visit(VarName varName) throws XQueryException {
    // Comparison uses equalsExpression, not identity, so every matching reference is replaced.
    // Example: in $a * $a the first $a receives expr itself, the second a clone, and substCounter
    // ends at 2.
    if (this.varName.equalsExpression(varName)) {
        Expression substExpr = this.expr;
        if (substCounter > 0) {
            substExpr = normalizeVisitor.cloneAndMakeUnique(substExpr);
        } /* if */
  
        if(!normalizeVisitor.nvu.isAtomic(substExpr)) {
            Map inheritedNs = normalizeVisitor.nvu.getInheritedNamespaces(varName);
            if (inheritedNs != null) {
                // this.expr is cloned before namespaces are copied into it, so the declaration's
                // own expression is never altered here.
                if (substExpr == this.expr) {substExpr = normalizeVisitor.cloneAndMakeUnique(this.expr);}
                normalizeVisitor.nvu.resetNodeIdAndCopyInheritedNs(substExpr, inheritedNs);
            } /* if */
        } /* if */
        if (this.sortGroupsToChange) {
            this.sortGroupsToChange = this.renameSortGroups(substExpr);
        } /* if */
        substCounter++;
        setSubstituteExpression(substExpr);
        // the replaced reference no longer refers to the declaration
        varName.getVariableDeclaration().removeReference(varName);

        // If the reference is not the root, the reset runs from its parent up to startAt. If it is
        // the root, it runs from the reference up to its parent.
        normalizeVisitor.nvu.resetTryNormAndXQType(
                (varName != this.startAt ? this.startAt : varName.getParent()), 
                (varName != this.startAt ? varName.getParent() : varName) , 
                varName, 
                normalizeVisitor.nvu.getExprType(varName), 
                substExpr
        );
        
        if (this.containsNodeIfExpr) {
            class ForceReNormalizeOfIfExpr extends AllExpressionVisitor implements AllExpressionVisitor.Functor {
                NormalizeVisitor nv;
                Expression startExpr;
                public ForceReNormalizeOfIfExpr(NormalizeVisitor nv, Expression startExpr) {
                    this.nv=nv;
                    this.startExpr=startExpr;
                    setPrePostFunction(this);
                }
                public void fPre(Expression e) throws XQueryException {
                    if (
                                    e.getExpressionKind() == Expression.IF_EXPR  &&
                                    !nv.nvu.isAtomic(e)
                            ){
                        Expression curr = e;
                        // Marking stops at startExpr, which is not marked, or at the tree root,
                        // whichever comes first.
                        while(curr!=null && curr!=startExpr) {
                            curr.setTryNormalization(true);
                            curr=curr.getParent();
                        }
                    }
                }
                public void fPost(Expression e) {}
            }
            
            ForceReNormalizeOfIfExpr froif = new ForceReNormalizeOfIfExpr(this.normalizeVisitor, this.startAt);
            substExpr.accept(froif);
        }
        // Checks the parent links in the inserted expression.
        assert(CheckParentsVisitor.checkExpression(substExpr));
    } /* if */
  } /* visit(VarName varName) */
  
  public int getSubstCounter() {
    return substCounter;
  }

  /**
   * Setting 0 makes the next replacement insert this.expr without cloning.
   */
  public void setSubstCounter(int i) {
    substCounter = i;
  }
  
  private boolean renameSortGroups(Expression expr) throws XQueryException {
    return this.normalizeVisitor.nvu.renameSortGroups(expr);
  }
} /* class SubstituteVarNameVisitor */

// End SubstituteVarNameVisitor.java
