package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * The structure of one segment: a {@link Runtype} for each element position, whose children are
 * the components and sub-components, up to three levels deep. Positions are counted from 1.
 *
 * <p>A structure is shared by all segments of its name through the repository connection's
 * Tree3Cache, so it is never changed once built. A segment whose last element, component or
 * sub-component may grow gets a grown copy instead (see {@link #needsClone}).</p>
 */
public class Tree3 {
    private final Runtype[] m_positions;

    /**
     * Builds the structure from the steps of the segment in the dialect's segment table. A
     * segment the table does not know gets an empty structure.
     *
     * @param dialect the dialect whose repository holds the segment
     * @param segName the segment name, with variant suffix if any
     * @throws ConverterException if a step cannot be built
     */
    public Tree3(Dialect dialect, String segName) throws ConverterException {
        List<Runtype> positions = new ArrayList<Runtype>();
        for (int pos = 1; ; pos++) {
            String step = dialect.getSegmentStep(segName, pos);
            if (step == null) {
                break;
            }
            positions.add(Runtype.newRuntype(dialect, segName, pos, step));
        }
        m_positions = positions.toArray(new Runtype[positions.size()]);
    }

    /**
     * Copies a structure, grown so that the given address exists. The last runtype of the level
     * named by the address is repeated up to it: the last element if sub is 0, the last component
     * of element pos if tri is 0, and otherwise the last sub-component of component (pos, sub).
     * The copies are renumbered and are not mandatory. Runtypes outside the grown element are
     * shared with the base.
     *
     * @param base    the structure to copy
     * @param dialect the dialect the structure belongs to
     * @param pos     the element position
     * @param sub     the component position, or 0
     * @param tri     the sub-component position, or 0
     */
    public Tree3(Tree3 base, Dialect dialect, int pos, int sub, int tri) {
        if (sub == 0) {
            int size = base.size();
            m_positions = new Runtype[Math.max(size, pos)];
            System.arraycopy(base.m_positions, 0, m_positions, 0, size);
            for (int p = size + 1; p <= pos; p++) {
                m_positions[p - 1] = base.m_positions[size - 1].clone(p, 0, 0, 0);
            }
            return;
        }
        m_positions = base.m_positions.clone();
        // A deep copy of the element, renumbered as it was, so the base keeps its children.
        Runtype element = base.get(pos).clone(pos, 0, 0, 0);
        m_positions[pos - 1] = element;
        if (tri == 0) {
            grow(element, pos, sub, 0);
        } else {
            grow(element.m_children[sub - 1], pos, sub, tri);
        }
    }

    /*
     * Repeats the last child of parent until it has count children. The new children are
     * numbered at the sub level if tri is 0, and at the tri level otherwise.
     */
    private static void grow(Runtype parent, int pos, int sub, int tri) {
        int size = parent.m_children.length;
        int count = tri == 0 ? sub : tri;
        if (count <= size) {
            return;
        }
        Runtype[] children = new Runtype[count];
        System.arraycopy(parent.m_children, 0, children, 0, size);
        Runtype last = parent.m_children[size - 1];
        for (int n = size + 1; n <= count; n++) {
            children[n - 1] = tri == 0 ? last.clone(pos, n, 0, 0) : last.clone(pos, sub, n, 0);
        }
        parent.m_children = children;
    }

    /**
     * Tells whether the structure lacks the given address and can grow to it: sub 0 asks for
     * element pos, tri 0 for component sub of element pos, and otherwise for sub-component tri of
     * component (pos, sub). False when the address exists already, so another thread may have
     * grown the shared structure in the meantime.
     */
    public boolean needsClone(int pos, int sub, int tri) {
        if (sub == 0) {
            return size() > 0 && size() < pos;
        }
        Runtype parent = tri == 0 ? get(pos) : get(pos, sub);
        int count = tri == 0 ? sub : tri;
        return parent != null && parent.isComplex() && parent.m_children != null
                && parent.m_children.length > 0 && parent.m_children.length < count;
    }

    /**
     * Returns the number of element positions.
     */
    public int size() {
        return m_positions.length;
    }

    /**
     * Returns the number of components of element pos, 0 for a simple or missing element.
     */
    public int size(int pos) {
        Runtype rt = get(pos);
        return rt == null ? 0 : rt.getChildCount();
    }

    /**
     * Returns the number of sub-components of component (pos, sub), 0 for a simple or missing
     * component.
     */
    public int size(int pos, int sub) {
        Runtype rt = get(pos, sub);
        return rt == null ? 0 : rt.getChildCount();
    }

    /**
     * Returns the runtype of element pos, or null past the last element.
     */
    public Runtype get(int pos) {
        if (pos < 1 || pos > m_positions.length) {
            return null;
        }
        return m_positions[pos - 1];
    }

    /**
     * Returns the runtype of component sub of element pos, or null if there is none.
     */
    public Runtype get(int pos, int sub) {
        Runtype rt = get(pos);
        return rt == null ? null : rt.get(sub);
    }

    /**
     * Returns the runtype of sub-component tri of component (pos, sub), or null if there is none.
     */
    public Runtype get(int pos, int sub, int tri) {
        Runtype rt = get(pos, sub);
        return rt == null ? null : rt.get(tri);
    }

    /**
     * Returns the runtype at the address, at the level the address names.
     */
    public Runtype get(Address address) {
        return any(address.getPos(), address.getSub(), address.getTri());
    }

    /**
     * Returns the runtype at the level the address names: the element if sub is 0, the component
     * if tri is 0, and the sub-component otherwise. Null if the structure has none there.
     */
    public Runtype any(int pos, int sub, int tri) {
        if (sub == 0) {
            return get(pos);
        }
        if (tri == 0) {
            return get(pos, sub);
        }
        return get(pos, sub, tri);
    }
}
