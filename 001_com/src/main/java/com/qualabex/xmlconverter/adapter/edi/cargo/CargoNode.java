package com.qualabex.xmlconverter.adapter.edi.cargo;

import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Tree3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The layout of a CARGO segment as a tree: the flat steps of a segment (or of a composite) with
 * each repeat group and each choice gathered into one node between its start and end markers.
 * The tokenizer matches the text against it, and the segment walks it to write XML and EDI.
 */
final class CargoNode
{
    /** The step type: Runtype.ATOM, COMPLEX, LITERAL, REPEAT_START (a repeat group), ... */
    final int m_kind;
    /** The step, the start marker for a repeat group or a choice. */
    final CargoRuntype m_rt;
    /** The children of a composite, the body of a repeat group, the alternatives of a choice. */
    final List<CargoNode> m_children;

    private CargoNode (CargoRuntype rt, List<CargoNode> children)
    {
        m_kind = rt.getStepType();
        m_rt = rt;
        m_children = children;
    }

    /**
     * @return the nodes of the element positions of a segment structure
     */
    static List<CargoNode> build (Tree3 structure)
    {
        List<Runtype> items = new ArrayList<Runtype>();
        for (int pos = 1; pos <= structure.size(); pos++)
            items.add(structure.get(pos));
        return build(items);
    }

    /**
     * @return the nodes of a list of sibling steps
     */
    private static List<CargoNode> build (List<Runtype> items)
    {
        List<CargoNode> nodes = new ArrayList<CargoNode>();
        for (int i = 0; i < items.size(); i++)
        {
            CargoRuntype rt = (CargoRuntype) items.get(i);
            switch (rt.getStepType())
            {
            case Runtype.REPEAT_START:
            {
                int end = findEnd(items, i);
                nodes.add(new CargoNode(rt, build(items.subList(i + 1, end))));
                i = end;
                break;
            }
            case Runtype.CHOICE_START:
            {
                int end = findEnd(items, i);
                nodes.add(new CargoNode(rt, build(items.subList(i + 1, end))));
                i = end;
                break;
            }
            case Runtype.REPEAT_END:
            case Runtype.CHOICE_END:
                // An end without its start closes nothing.
                break;
            case Runtype.COMPLEX:
            {
                List<Runtype> children = new ArrayList<Runtype>();
                for (int sub = 1; sub <= rt.getChildCount(); sub++)
                    children.add(rt.get(sub));
                nodes.add(new CargoNode(rt, build(children)));
                break;
            }
            default:
                nodes.add(new CargoNode(rt, Collections.<CargoNode>emptyList()));
                break;
            }
        }
        return nodes;
    }

    /**
     * Finds the end marker that closes the repeat group or choice starting at index start: the
     * next repeat end with the same ID, or the choice end that balances the choice starts. Without
     * one, the group runs to the end of the list.
     */
    private static int findEnd (List<Runtype> items, int start)
    {
        CargoRuntype first = (CargoRuntype) items.get(start);
        int depth = 0;
        for (int i = start + 1; i < items.size(); i++)
        {
            CargoRuntype rt = (CargoRuntype) items.get(i);
            if (first.isRepeatStart())
            {
                if (rt.isRepeatEnd() && String.valueOf(rt.getRepeatID()).equals(String.valueOf(first.getRepeatID())))
                    return i;
            }
            else if (rt.isChoiceStart())
                depth++;
            else if (rt.isChoiceEnd() && depth-- == 0)
                return i;
        }
        return items.size();
    }

    /**
     * The scope of an optional literal at index i of a sequence: the steps after it up to the next
     * mandatory literal. A missing optional literal leaves them out.
     *
     * @return the index just past the scope
     */
    static int scopeEnd (List<CargoNode> seq, int i)
    {
        int end = i + 1;
        while (end < seq.size())
        {
            CargoNode node = seq.get(end);
            if (node.m_kind == Runtype.LITERAL && node.m_rt.isMandatory())
                break;
            end++;
        }
        return end;
    }
}
