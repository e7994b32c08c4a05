/*
 * Builds a tree of XTreeNode objects that mirrors schema declarations, starting from a given root
 * node type. visit(SchemaDeclaration) turns an element or attribute declaration into a node type,
 * attaches a node under the current position, descends into the declared type, then restores the
 * position. position_ is the shared cursor: each new node becomes the parent of every node created
 * while its type is visited. Complex types descend into content particles and then attribute uses.
 * Simple types add an optional text child under element nodes.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.Declaration;
import com.qualabex.xml.schema.SchemaAttributeDeclaration;
import com.qualabex.xml.schema.SchemaElementDeclaration;
import com.qualabex.xquery.saxon.type.ComplexType;
import com.qualabex.xquery.saxon.type.SchemaDeclaration;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxon.type.SimpleType;
import com.qualabex.xquery.saxonica.schema.AllModelGroup;
import com.qualabex.xquery.saxonica.schema.AttributeDecl;
import com.qualabex.xquery.saxonica.schema.AttributeGroupDecl;
import com.qualabex.xquery.saxonica.schema.AttributeUse;
import com.qualabex.xquery.saxonica.schema.ChoiceModelGroup;
import com.qualabex.xquery.saxonica.schema.ElementDecl;
import com.qualabex.xquery.saxonica.schema.ModelGroup;
import com.qualabex.xquery.saxonica.schema.Particle;
import com.qualabex.xquery.saxonica.schema.SequenceModelGroup;
import com.qualabex.xquery.saxonica.schema.Term;
import com.qualabex.xquery.saxonica.schema.UserComplexType;
import com.qualabex.xquery.saxonica.schema.Wildcard;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Builder for building a type-path tree.
 */
public class XTreeBuilder {

  public static final boolean debug = false;

  /**
   * The cursor starts at the tree's root, so the first declaration visited is attached directly
   * under it.
   */
  public XTreeBuilder(XQNodeType root) {
    tree_ = new XTree(root);
    position_ = tree_.getRoot();
  }

  // creation methods to call by a visitor
  public XTreeNode createTreeNode(XTreeNode parent, XQNodeType type) {
      // Moves the cursor to the new node so that later visits attach beneath it; the caller
      // restores the old position with setPosition.
      position_ = new XTreeNode(tree_, parent, type);
      return position_; 
  }

  public XTree getTree() {
      return tree_;
  }

  public XTreeNode getPosition() {
      return position_;
  }

  public void setPosition(XTreeNode position) {
      position_ = position;
  }

  /**
   * Expands the root element's declared type under the current position without creating a node
   * for the root itself; the root must be an element type.
   */
  public void visitChildren(XQNodeType root) {
      assert root.isElement();
      Declaration d = ((XQElemuteType) root).getDeclaration();
      SchemaType schemaType = d.getSchemaType();
      if (schemaType.isComplexType()) {
          visit((ComplexType) schemaType);
      } else {
          visit((SimpleType) schemaType);
      }
  }

  /**
   * Visit a SchemaDeclaration,
   * and build the tree with root set to the root of schema.
   * @param decl The target SchemaDeclaration to search in.
   */
  public void visit(SchemaDeclaration decl) {
    // Any declaration that is not an ElementDecl is cast to AttributeDecl.
    XQElemuteType type = (decl instanceof ElementDecl)
                           ? XQType.createElement(
                               new SchemaElementDeclaration((ElementDecl) decl))
                           : XQType.createAttribute(
                               new SchemaAttributeDeclaration((AttributeDecl) decl));

    // When the flag is set and the type is an XML column type, the node becomes an XML column type
    // with the same QName, and its complex content is not expanded below.
    boolean fixXmlType = TypeVisitor.barbaraFlag && type.getSchemaType().isXmlColumnType();
    if (fixXmlType) {
      type = XQType.createXmlColumn(type.getQName());
      // Use untyped as the type information of the subtree.
      ((XQXMLColType) type).setUntypedRootType(type);
    }
    // Occurrence stays 0 at the top of the tree or when the parent is not an element or attribute;
    // otherwise it is derived from the parent's type and this declaration.
    int occurrence = 0;
    if (position_ != null) {
      XQSingleType parentType = position_.getXQType();
      if (parentType instanceof XQElemuteType) {
        occurrence = XQType.quantifier(
            ((XQElemuteType) parentType).getType(),
            decl);
      }
    }
    if (type.getOccurrence() != occurrence) {
      type.setOccurrence(occurrence);
    }

    // Saved so the cursor can be restored after the subtree is built, letting the next sibling
    // declaration attach to the same parent.
    XTreeNode prevRoot_ = position_;

    position_ = new XTreeNode(tree_, position_, type);
    SchemaType schemaType = decl.getType();
    if (schemaType.isComplexType()) {
      if (!fixXmlType) {
        visit((ComplexType) schemaType);
      }
    } else {
      visit((SimpleType) schemaType);
    }
    position_ = prevRoot_;
  }

  /**
   * Complex types currently being expanded on the path from the root; if element a of type T
   * contains element b of type T, b gets a node but T is not expanded again inside it. Removal
   * after expansion lets T expand in other branches.
   */
  private Set knownTypes_ = new HashSet();

  public void visit(ComplexType type) {
    if (type.isSimpleContent()) {
      SimpleType st = type.getSimpleContentType();
      visit(st);
    } else {
      if (type instanceof UserComplexType) {
        if (!knownTypes_.contains(type)) {
          knownTypes_.add(type);
          try {
            // A null particle means there is no content model, so only attributes are visited.
            Particle particle = ((UserComplexType) type).makeExtendedParticle(null);
            if (particle != null) {
              visit(particle);
            }
          } catch (SchemaException ex) {
            assert false;
          }
          // Attributes are visited after the particle, so attribute nodes follow element children
          // in the child list.
          AttributeGroupDecl attributes = ((UserComplexType) type).getAttributeGroup();
          Iterator iter = attributes.getAttributeUses();
          while (iter.hasNext()) {
            AttributeUse au = (AttributeUse) iter.next();
            visit(au.getAttributeDeclaration());
          }
          knownTypes_.remove(type);
        } else {
          XTreeNode prevRoot_ = position_;
        }
      }
    }
  }

  /**
   * Element terms go to the declaration visitor, which creates a child node and moves the cursor
   * only while inside it.
   */
  public void visit(Particle particle) {
    Term term = particle.getTerm();
    if (term instanceof ElementDecl) {
      visit((ElementDecl) term);
    } else if (term instanceof ModelGroup) {
      // model group codes: 0 = sequence, 1 = choice, 2 = all
      if (term instanceof AllModelGroup) {
        // The group code is set on the current node, and nested groups overwrite it: a sequence
        // containing a choice leaves code 1, because the inner group is visited last.
        position_.setModelGroup(2);
      } else if (term instanceof ChoiceModelGroup) {
        position_.setModelGroup(1);
      } else if (term instanceof SequenceModelGroup) {
        position_.setModelGroup(0);
      } else {
        assert false;
      }
      Iterator iter = ((ModelGroup) term).iterateParticles();
      while (iter.hasNext()) {
        visit((Particle) iter.next());
      }
    } else if (term instanceof Wildcard) {
      // A wildcard adds an element node with no declaration, marked zero-or-more, as a leaf; the
      // cursor does not move.
      XQNodeType node = XQType.createElement();
      node.setOccurrence(Quantifier.ZERO_OR_MORE);
      new XTreeNode(tree_, position_, node);
    } else {
      assert false;
    }
  }

  public void visit(SimpleType type) {
    // Only element nodes get a text child; simple-typed attributes add nothing.
    if (position_.getXQType().isElement()) {
      XQNodeType text = XQType.createText();
      text.setOccurrence(Quantifier.ZERO_OR_ONE);
      new XTreeNode(tree_, position_, text);
    }
  }

  // fields
  private XTree tree_;
  private XTreeNode position_;
}
