/*
 * Models a union of item types that carries its own occurrence on top of its members' occurrences,
 * and builds such unions from pairs of types. union1, union2 and union3 do the building, reached
 * by double dispatch through the protected union overloads. Each merges members with addUnique or
 * addUnique2, which flatten nested unions and fold equal or matching members together; the
 * constructor asserts that no member is itself a union. The forEach methods map a functor over the
 * members, join the non-null results with XQType.union and multiply the union's occurrence back
 * in. An empty member list is the none() type.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

public class XQTypeUnion extends XQTypeOperation implements Cloneable {
	/**
	 * Returns item() or node() plus the occurrence suffix when this union, compared non-strictly
	 * and ignoring occurrence, equals XQType.item or XQType.node. Otherwise it returns null, which
	 * makes toString spell out each member.
	 */
	public String getSequenceType() {
		assert XQType.item != null;
		assert XQType.node != null;

		if (this.equalsIgnoreOccurrence(XQType.item, false)) {
			return "item()" + Quantifier.toString(this.getOccurrence());
		} else if (this.equalsIgnoreOccurrence(XQType.node, false)) {
			return "node()" + Quantifier.toString(this.getOccurrence());
		} else {
			return null;
		}
	}

	/**
	 * Pushes the union's occurrence down into each member before recursing into it with forEachR,
	 * and unions the non-null results. It then multiplies the union's occurrence into the joined
	 * result as well. Iteration ends early once the functor sets stop_.
	 */
	public XQType forEachR(UnaryFunctor function) throws XQueryException {
		if (this.isNone()) return this;

		XQType result = null;
		Iterator iter = this.getIterator();
		while (iter.hasNext() && !function.stop_) {
			try {
				XQType type = (XQType)iter.next();
				int occurrence = Quantifier.product(this.getOccurrence(), type.getOccurrence());
				type = XQType.copyChangeOccurrence(type, occurrence);
				type = type.forEachR(function);
				if (type != null) {
					result = (result == null ? type : XQType.union(result, type));
				}
			} catch (XQueryException ex) {
				// Without dynamic rules, a failing member aborts the whole walk. With them, only
				// the first exception is kept on the functor and the remaining members are still
				// visited.
				if (!function.dynamicRules_) throw ex;
				function.exception_ = (function.exception_ == null ? ex : function.exception_);
			}
		}
		// If no member produced a type, null is returned rather than none().
		if (result != null) {
			int occur1 = this.getOccurrence();
			int occur = result.getOccurrence();;
			occur = Quantifier.product(occur1, occur);
			result.setOccurrence(occur);
		}
		return result;
	}

	public void forEachInUnion(Functor function) throws XQueryException {
		this.forEach(function);
	}

	public boolean forEachInUnion(BooleanFunction function) {
		return this.forEach(function);
	}

	/**
	 * Unlike forEachR, the functor sees each member with its own occurrence unchanged; only the
	 * joined result gets the union's occurrence multiplied in.
	 */
	public XQType forEachInUnion(UnaryFunctor function) throws XQueryException {
		if (this.isNone()) return this;
		
		XQType result = null;
		Iterator iter = this.getIterator();
		while (iter.hasNext() && !function.stop_) {
			try {
				XQType type = function.f((XQType)iter.next());
				if (type != null) {
					result = (result == null ? type : XQType.union(result, type));
				}
			} catch (XQueryException ex) {
				if (!function.dynamicRules_) throw ex;
				function.exception_ = (function.exception_ == null ? ex : function.exception_);
			}
		}
		if (result != null) {
			int occur1 = this.getOccurrence();
			int occur = result.getOccurrence();;
			occur = Quantifier.product(occur1, occur);
			result.setOccurrence(occur);
		}
		return result;
	}

	/**
	 * Applies the binary functor to each member paired with type2. When type2 is itself a union,
	 * it applies it to every pair of members, one from each side. Non-null results are joined with
	 * XQType.union, and a none() operand is returned as is.
	 */
	public XQType forEachInCombination(XQType type2, BinaryFunctor function) throws XQueryException {
		if (this.isNone()) return this;
		if (type2.isNone()) return type2;

		XQType result = null;
		
		if (!type2.isUnion()) {
			Iterator iter = this.getIterator();
			while (iter.hasNext() && !function.stop_) {
				try {
					XQType type = function.f((XQType)iter.next(), type2);
					if (type != null) {
						result = (result == null ? type : XQType.union(result, type));
					}
				} catch (XQueryException ex) {
					if (!function.dynamicRules_) throw ex;
					function.exception_ = (function.exception_ == null ? ex : function.exception_);
				}
			}
			if (result != null) {
				int occur1 = this.getOccurrence();
				int occur = result.getOccurrence();;
				occur = Quantifier.product(occur1, occur);
				result.setOccurrence(occur);
			}
		} else {
			Iterator iter1 = this.getIterator();
			while (iter1.hasNext()) {
				XQType type1 = (XQType)iter1.next();
				Iterator iter2 = ((XQTypeUnion)type2).getIterator();
				while (iter2.hasNext()) {
					try {
						XQType type = function.f(type1, (XQType)iter2.next());
						if (type != null) {
							result = (result == null ? type : XQType.union(result, type));
						}
					} catch (XQueryException ex) {
						if (!function.dynamicRules_) throw ex;
						function.exception_ = (function.exception_ == null ? ex : function.exception_);
					}
				}
			}
			// Both operands' occurrences are multiplied into the result, since each pair took one
			// member from each union.
			if (result != null) {
				int occur1 = this.getOccurrence();
				int occur2 = type2.getOccurrence();;
				int occur = result.getOccurrence();;
				occur = Quantifier.product(occur1, occur);
				occur = Quantifier.product(occur2, occur);
				result.setOccurrence(occur);
			}
		}
		return result;
	}

	public boolean forSomeInUnion(BooleanFunction function) {
		return this.forSome(function);
	}

	/**
	 * The empty union is none(), and isUnion reports it as not a union.
	 */
	public boolean isNone() {
		return (this.getItems().size() == 0);
	}

	public boolean isSingle() {
		BooleanFunction f = new BooleanFunction() {
			public boolean f(XQType type) {
				return type.isSingle();
			}
		};
		return this.forEach2(f);
	}

	public boolean isSingleAtomic() {
		BooleanFunction f = new BooleanFunction() {
			public boolean f(XQType type) {
				return type.isSingleAtomic();
			}
		};
		return this.forEach2(f);
	}

	public boolean isTwoOrMore() {
		BooleanFunction f = new BooleanFunction() {
			public boolean f(XQType type) {
				return type.isTwoOrMore();
			}
		};
		return this.forEach2(f);
	}

	public boolean isUnion() {
		return !this.isNone();
	}

	/**
	 * Returns false outright when either side is none(). Otherwise it hands each member, together
	 * with type2, to XQType.typeMatch through forEach. type2 must not be a sequence.
	 */
	public boolean typeMatch2(final XQType type2) {
		assert !type2.isSequence();
		
		if (this.isNone() || type2.isNone()) {
			return false;
		}

		BooleanFunction f = new BooleanFunction() {
			public boolean f(XQType type) {
				return XQType.typeMatch(type, type2);
			}
		};
		return this.forEach(f);
	}
	
	/**
	 * Example: members a and b with union occurrence suffix q print as (a | b)q, while a union
	 * equal to item or node uses the short form.
	 */
	public String toString() {
		if (this.isNone()) {
			return "none()";

		} else {
			String stype = this.getSequenceType();
			if (stype != null) return stype;
			
			StringBuffer sb = new StringBuffer();
			sb.append("(");
			Iterator iter = this.getIterator();
			while (iter.hasNext()) {
				XQType type = (XQType)iter.next();
				sb.append(type.toString());
				if (iter.hasNext()) sb.append(" | ");
			}
			sb.append(")");
			sb.append(Quantifier.toString(this.getOccurrence()));
			return sb.toString();
		}
	}

	/**
	 * Ignores order: the member counts must agree and each member of this must find some member of
	 * type that the comparator accepts. The unions' own occurrences are not compared.
	 */
	public boolean equalsIgnoreOccurrence(XQType type, BinaryBooleanFunction comparator) {
		if (type == this) return true;
		if (type instanceof XQTypeUnion && this.getItemCount() == ((XQTypeUnion)type).getItemCount()) {
			ArrayList itemTypes1 = this.getItems();
			ArrayList itemTypes2 = ((XQTypeUnion)type).getItems();
			Iterator iter1 = itemTypes1.iterator();
			while (iter1.hasNext()) {
				XQType type1 = (XQType)iter1.next();
				boolean found = false;
				Iterator iter2 = itemTypes2.iterator();
				while (iter2.hasNext()) {
					XQType type2 = (XQType)iter2.next();
					if (type1.equalsIgnoreOccurrence(type2, comparator)) {
						found = true;
						break;
					}
				}
				if (!found) return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same matching as the comparator overload, but members are compared with XQType.equals at the
	 * given strictness.
	 */
	public boolean equalsIgnoreOccurrence(XQType obj, boolean strict) {
		if (obj == this) return true;
		if (obj instanceof XQTypeUnion && this.getItemCount() == ((XQTypeUnion)obj).getItemCount()) {
			ArrayList itemTypes1 = this.getItems();
			ArrayList itemTypes2 = ((XQTypeUnion)obj).getItems();
			Iterator iter1 = itemTypes1.iterator();
			while (iter1.hasNext()) {
				XQType type1 = (XQType)iter1.next();
				boolean found = false;
				Iterator iter2 = itemTypes2.iterator();
				while (iter2.hasNext()) {
					XQType type2 = (XQType)iter2.next();
					if (type1.equals(type2, strict)) {
						found = true;
						break;
					}
				}
				if (!found) return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reduces each member and merges the results with addUnique. If every reduced member ended
	 * with the same occurrence, the members are reset to ONE and that shared occurrence is folded
	 * into the union's with Quantifier.product. Example: a and b both with occurrence Q in a union
	 * with occurrence P give (a | b) with product(P, Q).
	 */
	public XQType reduce() {
		if (this.getItemCount() > 1) {
			ArrayList reduced = new ArrayList();
			int quantifier1 = -1;
			boolean reduceable = true;
			Iterator iter = this.getIterator();
			while (iter.hasNext()) {
				XQType type = (XQType)iter.next();
				type = type.reduce();
				int quantifier2 = type.getOccurrence();
				// quantifier1 holds the previous member's occurrence, so one mismatch between
				// neighbours turns folding off for good.
				if (quantifier1 != -1 && quantifier1 != quantifier2) reduceable = false;
				quantifier1 = quantifier2;
				addUnique(reduced, type);
			}

			int quantifier = this.getOccurrence();
			if (reduceable) {
				Iterator iter1 = reduced.iterator();
				while (iter1.hasNext()) {
					XQType type = (XQType)iter1.next();
					type.setOccurrence(Quantifier.ONE);
				}
				quantifier = Quantifier.product(quantifier, quantifier1);
			}
			XQType type = XQType.createUnionUnchecked(reduced, quantifier);
			return type;
			
		} else {
			// Unions with fewer than two members are returned unchanged; the assertion expects
			// this branch only for none().
			assert this.getItemCount() == 0;
			return this;
		}
	}
	
	/**
	 * Merges type into list, combining quantifiers with Quantifier.choice instead of appending in
	 * three cases: an entry equal ignoring occurrence, or one at the same XPath location that
	 * matches type or is matched by it. A union that matches no entry is flattened and its members
	 * added one by one, which keeps unions out of the list.
	 */
	static void addUnique(ArrayList list, XQType type) {

		int size = list.size();
		for (int i = 0; i < size; i++) {
			XQType type1 = (XQType)list.get(i);
			if (type1.equalsIgnoreOccurrence(type, true)) {
				int quantifier1 = type1.quantifier();
				int quantifier2 = type.quantifier();
				type1 = XQType.copyChangeOccurrence(type1, Quantifier.choice(quantifier1, quantifier2));
				list.set(i, type1);
				return;

			} else if (type1.equalsXPathLocation(type)) {
				if (XQType.typeMatch(type1, type)) {
					int quantifier1 = type1.quantifier();
					int quantifier2 = type.quantifier();
					type1 = XQType.copyChangeOccurrence(type, Quantifier.choice(quantifier1, quantifier2));
					list.set(i, type1);
					// j only advances when nothing was removed, because remove shifts the later
					// entries down.
					for (int j = i + 1; j < list.size(); ) {
						XQType type2 = (XQType)list.get(j);
						if (XQType.typeMatch(type2, type)) {
							list.remove(j);
						} else {
							j++;
						}
					}
					return;

				} else if (XQType.typeMatch(type, type1)) {
					int quantifier1 = type1.quantifier();
					int quantifier2 = type.quantifier();
					type1 = XQType.copyChangeOccurrence(type1, Quantifier.choice(quantifier1, quantifier2));
					list.set(i, type1);
					return;
				}
			}
		}
		
		if (type instanceof XQTypeUnion) {
			Iterator iter = ((XQTypeUnion)type).getIterator();
			while (iter.hasNext()) {
				type = (XQType)iter.next();
				addUnique(list, type);
			}
		} else {
			list.add(type);
		}
	}

	static void addAllUnique(ArrayList list1, ArrayList list2) {
		Iterator iter = list2.iterator();
		while (iter.hasNext()) {
			XQType type = (XQType)iter.next();
			addUnique(list1, type);
		}
	}

	/**
	 * Appends every member with occurrence ONE and no duplicate check.
	 */
	static void addAll2(ArrayList list1, ArrayList list2) {
		Iterator iter = list2.iterator();
		while (iter.hasNext()) {
			XQType type = (XQType)iter.next();
			type = XQType.copyChangeOccurrence(type, Quantifier.ONE);
			list1.add(type);
		}
	}

	/**
	 * Like addUnique, but a type already present, ignoring occurrence, is skipped, and anything
	 * added gets occurrence ONE. No location-based merging happens.
	 */
	static void addUnique2(ArrayList list, XQType type) {
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			XQType type1 = (XQType)iter.next();
			if (type1.equalsIgnoreOccurrence(type)) return;
		}
		
		if (type instanceof XQTypeUnion) {
			Iterator iter1 = ((XQTypeUnion)type).getIterator();
			while (iter1.hasNext()) {
				type = (XQType)iter1.next();
				addUnique2(list, type);
			}
		} else {
			type = XQType.copyChangeOccurrence(type, Quantifier.ONE);
			list.add(type);
		}
	}

	static void addAllUnique2(ArrayList list1, ArrayList list2) {
		Iterator iter = list2.iterator();
		while (iter.hasNext()) {
			XQType type = (XQType)iter.next();
			type = XQType.copyChangeOccurrence(type, Quantifier.ONE);
			addUnique2(list1, type);
		}
	}

	/**
	 * Joins two non-union types. An empty-sequence operand makes the other optional via
	 * reduceVoid. With equal occurrences the members are stored at ONE and the result carries the
	 * shared occurrence; otherwise the occurrence stays 0 and each member keeps its own. Example:
	 * a and b both with occurrence Q give (a | b) with Q.
	 */
	static XQType union1(XQType type1, XQType type2) {
		assert !(type1 instanceof XQTypeUnion) && !(type2 instanceof XQTypeUnion);
		
		if (type1.isEmpty()) return reduceVoid(type2);
		if (type2.isEmpty()) return reduceVoid(type1);
		
		ArrayList arrayList = new ArrayList();
		int occurrence1 = type1.getOccurrence();
		int occurrence2 = type2.getOccurrence();
		int occurrence = 0;
		if (occurrence1 == occurrence2) {
			occurrence = occurrence1;
			type1 = XQType.copyChangeOccurrence(type1, Quantifier.ONE);
			type2 = XQType.copyChangeOccurrence(type2, Quantifier.ONE);
		}
		arrayList.add(type1);
		addUnique(arrayList, type2);
		// addUnique merged type2 into type1, so a single type is returned instead of a one-member
		// union.
		if (arrayList.size() == 1) {
			XQType type = (XQType)((XQType)arrayList.get(0)).clone();
			if (occurrence1 == occurrence2) {
				type.setOccurrence(occurrence);
			}
			return type;
		} else {
			return new XQTypeUnion(arrayList, occurrence);
		}
	}

	/**
	 * Adds a non-union type to a union, choosing the occurrence by case. If both agree, it is
	 * kept. If the union has 0, it stays 0 and type2 keeps its own. Otherwise it becomes
	 * Quantifier.choice of both, with type2 reset to ONE. Existing members keep their occurrences.
	 */
	static XQType union2(XQTypeUnion type1, XQType type2) {
		assert !(type2 instanceof XQTypeUnion);
		
		if (type1.isNone()) return (XQType)type2.clone();
		if (type2.isEmpty()) return reduceVoid(type1);
		
		ArrayList arrayList = new ArrayList();
		int occurrence1 = type1.getOccurrence();
		int occurrence2 = type2.getOccurrence();
		int occurrence;
		if (occurrence1 == occurrence2) {
			occurrence = occurrence1;
			type2 = XQType.copyChangeOccurrence(type2, Quantifier.ONE);
		} else if (occurrence1 == 0) {
			occurrence = 0;
		} else {
			occurrence = Quantifier.choice(occurrence1, occurrence2);
			type2 = XQType.copyChangeOccurrence(type2, Quantifier.ONE);
		}
		arrayList.addAll(type1.getItems());
		addUnique(arrayList, type2);
		if (arrayList.size() == 1) {
			XQType type = (XQType)((XQType)arrayList.get(0)).clone();
			type.setOccurrence(occurrence);
			return type;
		} else {
			return new XQTypeUnion(arrayList, occurrence);
		}
	}

	/**
	 * Joins two unions. With equal occurrences the members are merged as they are through
	 * addAllUnique. Otherwise the result takes Quantifier.choice of both occurrences, every member
	 * from either side is reset to ONE, and the second side is deduplicated by addUnique2.
	 */
	static XQType union3(XQTypeUnion type1, XQTypeUnion type2) {
		if (type1.isNone()) return (XQType)type2.clone();
		if (type2.isNone()) return (XQType)type1.clone();
		
		ArrayList arrayList = new ArrayList(); int quantifier;
		int occurrence1 = type1.getOccurrence();
		int occurrence2 = type2.getOccurrence();
		if (occurrence1 == occurrence2) {
			quantifier = occurrence1;
			arrayList.addAll(type1.getItems());
			addAllUnique(arrayList, type2.getItems());
		} else {
			quantifier = Quantifier.choice(occurrence1, occurrence2);
			addAll2(arrayList, type1.getItems());
			addAllUnique2(arrayList, type2.getItems());
		}
		if (arrayList.size() == 1) {
			XQType type = (XQType)((XQType)arrayList.get(0)).clone();
			type.setOccurrence(quantifier);
			return type;
		} else {
			return new XQTypeUnion(arrayList, quantifier);
		}
	}
	
	/**
	 * The list must hold no union members; debugStateCheck asserts this.
	 */
	protected XQTypeUnion(ArrayList itemTypes, int quantifier) {
		super(itemTypes, quantifier);
		assert this.debugStateCheck(this);
	}

	/**
	 * Calls back on type1 with this typed as a union, so type1's runtime class selects its own
	 * union(XQTypeUnion) implementation.
	 */
	protected XQType union(XQType type1) {
		return type1.union(this);
	}

	protected XQType union(XQSingleType type1) {
		return union2(this, type1);
	}

	protected XQType union(XQTypeUnion type1) {
		return union3(this, type1);
	}

	/**
	 * A sequence type joins the union as a single non-union member.
	 */
	protected XQType union(XQTypeSequence type1) {
		return union2(this, type1);
	}

	/**
	 * Calls back on type1 with the position flag inverted, because the operands swap places.
	 */
	protected XQType sequence(XQType type1, boolean isFirst) {
		return type1.sequence(this, !isFirst);
	}

	/**
	 * Combines the members' quantifiers with Quantifier.choice, then multiplies in the union's own
	 * occurrence; none() counts as ONE. Example: members with A and B in a union with occurrence Q
	 * give product(choice(A, B), Q).
	 */
	public int quantifier() {
		if (this.isNone()) return Quantifier.ONE;
		int quantifier = -1;
		Iterator iter = this.getIterator();
		while (iter.hasNext()) {
			XQType itemType = (XQType)iter.next();
			quantifier = (quantifier == -1 ? itemType.quantifier() : Quantifier.choice(quantifier, itemType.quantifier()));
		}
		return Quantifier.product(quantifier, this.getOccurrence());
	}

	/**
	 * Makes a type optional when it is joined with the empty sequence. ONE and ZERO_OR_ONE become
	 * ZERO_OR_ONE, and any other occurrence becomes ZERO_OR_MORE. The type is cloned first, so the
	 * argument itself is not changed.
	 */
	protected static XQType reduceVoid(XQType type) {
		int occurrence = type.getOccurrence();
		switch(occurrence) {
		case Quantifier.ONE:
		case Quantifier.ZERO_OR_ONE:
			occurrence = Quantifier.ZERO_OR_ONE;
			break;
		default:
			occurrence = Quantifier.ZERO_OR_MORE;
		}
		type = (XQType)type.clone();
		type.setOccurrence(occurrence);
		return type;
	}

	/**
	 * Maps the functor over the members, routing sequence members through forEachInNonSequenceR.
	 * Without dynamic rules, a null result from any member discards everything and returns null.
	 * No occurrence is multiplied in here.
	 */
	XQType forEachHelper1(UnaryFunctor function) throws XQueryException {
		XQType result = null;
		Iterator iter = this.getIterator();
		while (iter.hasNext() && !function.stop_) {
			try {
				XQType type2 = (XQType)iter.next();
				XQType type = null;
				if (type2.isSequence()) {
					type = type2.forEachInNonSequenceR(function);
				} else {
					type = function.f(type2);
				}
				if (type != null) {
					result = (result == null ? type : XQType.union(result, type));
				} else if (!function.dynamicRules_) {
					result = null;
					break;
				}
			} catch (XQueryException ex) {
				if (!function.dynamicRules_) throw ex;
				function.exception_ = (function.exception_ == null ? ex : function.exception_);
			}
		}
		return result;
	}

	/**
	 * Binary form of the helper above. With a non-union type2, a null result aborts as in the
	 * unary form. Against a union type2 every pair is tried. A sequence on either side sends this
	 * whole union, with the current type2 member, through forEachInNonSequenceR, and null results
	 * are skipped.
	 */
	XQType forEachHelper1(XQType type2, BinaryFunctor function) throws XQueryException {
		XQType result = null;
		
		if (!type2.isUnion()) {
			Iterator iter = this.getIterator();
			while (iter.hasNext() && !function.stop_) {
				try {
					XQType type3 = (XQType)iter.next();
					XQType type = null;
					if (type3.isSequence()) {
						type = type3.forEachInNonSequenceR(type2, function);
					} else {
						type = function.f(type3, type2);
					}
					if (type != null) {
						result = (result == null ? type : XQType.union(result, type));
					} else if (!function.dynamicRules_) {
						result = null;
						break;
					}
				} catch (XQueryException ex) {
					if (!function.dynamicRules_) throw ex;
					function.exception_ = (function.exception_ == null ? ex : function.exception_);
				}
			}
		} else {
			Iterator iter1 = this.getIterator();
			while (iter1.hasNext()) {
				XQType type1 = (XQType)iter1.next();
				Iterator iter2 = ((XQTypeUnion)type2).getIterator();
				while (iter2.hasNext() && !function.stop_) {
					try {
						XQType type3 = (XQType)iter2.next();
						XQType type = null;
						if (type1.isSequence() || type3.isSequence()) {
							type = this.forEachInNonSequenceR(type3, function);
						} else {
							type = function.f(type1, type3);
						}
						if (type != null) {
							result = (result == null ? type : XQType.union(result, type));
						}
					} catch (XQueryException ex) {
						if (!function.dynamicRules_) throw ex;
						function.exception_ = (function.exception_ == null ? ex : function.exception_);
					}
				}
			}
		}
		return result;
	}

	protected boolean debugStateCheck() {
		return (super.debugStateCheck() && debugStateCheck(this));
	}

	/**
	 * Checks the flattening invariant: no member may itself be a union.
	 */
	protected static boolean debugStateCheck(XQTypeUnion type) {
		Iterator iter = type.getIterator();
		while (iter.hasNext()) {
			XQType item = (XQType)iter.next();
			if (item instanceof XQTypeUnion) return false;
		}
		return true;
	}
}
