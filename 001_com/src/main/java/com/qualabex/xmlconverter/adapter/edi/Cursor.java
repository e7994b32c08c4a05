package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.al3.AL3;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.platform.XNameTable;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The position of the current segment in the structure of its message, kept as an index into
 * the steps of a {@link MessageDefinition}. {@link Segment#position} drives it: each segment is
 * matched against the steps from the current one on, entering, repeating and leaving loops on
 * the way.
 *
 * <p>Besides the current step (with the repeats it has left and whether it is still required)
 * the cursor keeps one frame per open loop: its remaining iterations, the iteration number and
 * whether a segment has been placed in the iteration yet. Loop elements are not written when a
 * loop is entered, but queued, and written with the next segment that is placed; an iteration
 * that ends without a segment drops its queued start tag. A snapshot taken when matching starts
 * lets a failed match leave the cursor where it was.</p>
 *
 * <p>Steps of an interleaved ($M) loop may come in any order: each segment is matched from the
 * first step of the loop again, and the segments seen are counted per step, so that surplus
 * and missing ones can be reported.</p>
 *
 * <p>The segment address used for backmapping and error reports is the path of step ordinals
 * (counted from 0 within each loop) from the top of the message down to the current step, each
 * of at least two digits, separated by dots. A segment that triggers a loop ends in ".00".</p>
 */
public class Cursor {
    private MessageDefinition m_md;
    private boolean m_optionalize;

    // current step
    private int m_idx;
    private int m_repeatsLeft;
    private boolean m_required;
    private int m_ordinal;
    private int m_groupId;
    private boolean m_wildcard;

    private ArrayList<Frame> m_frames = new ArrayList<Frame>();
    private ArrayList<Tag> m_tags = new ArrayList<Tag>();
    private ArrayList<Multi> m_multis = new ArrayList<Multi>();
    private State m_snapshot;
    private List<String> m_maybe = new ArrayList<String>();

    private Map<String, String[]> m_loopSuffixMap;
    private String m_message;
    private String m_messageTag;

    /**
     * An open loop.
     */
    private static class Frame implements Cloneable {
        int startIdx;           // LOOP_START step
        int endIdx;             // LOOP_END step
        int countLeft;          // iterations still allowed after the current one
        int iteration;          // current iteration, from 1
        boolean used;           // a segment has been placed in the current iteration
        boolean reported;       // a required segment of the current iteration was passed by
        boolean required;       // the loop is required
        int ordinalInParent;    // ordinal of the loop step in the enclosing loop
        String address;         // segment address of the loop step

        @Override
        protected Frame clone() {
            try {
                return (Frame) super.clone();
            } catch (CloneNotSupportedException e) {
                // should not be reached
                throw new InternalConverterError("Cursor.Frame.clone()");
            }
        }
    }

    /**
     * A queued loop element.
     */
    private static class Tag {
        final boolean start;
        final int startIdx;     // LOOP_START step of the loop
        final int iteration;
        final String address;   // segment address of the loop step (start tags only)

        Tag(boolean start, int startIdx, int iteration, String address) {
            this.start = start;
            this.startIdx = startIdx;
            this.iteration = iteration;
            this.address = address;
        }
    }

    /**
     * The segments seen in an interleaved loop, by step.
     */
    private static class Multi {
        int startIdx;
        int endIdx;
        HashMap<Integer, Integer> remaining = new HashMap<Integer, Integer>();

        Multi copy() {
            Multi m = new Multi();
            m.startIdx = startIdx;
            m.endIdx = endIdx;
            m.remaining.putAll(remaining);
            return m;
        }
    }

    /**
     * A copy of everything matching may change.
     */
    private class State {
        final int idx = m_idx;
        final int repeatsLeft = m_repeatsLeft;
        final boolean required = m_required;
        final int ordinal = m_ordinal;
        final int groupId = m_groupId;
        final boolean wildcard = m_wildcard;
        final ArrayList<Frame> frames = copyFrames(m_frames);
        final ArrayList<Tag> tags = new ArrayList<Tag>(m_tags);
        final ArrayList<Multi> multis = copyMultis(m_multis);

        void restore() {
            m_idx = idx;
            m_repeatsLeft = repeatsLeft;
            m_required = required;
            m_ordinal = ordinal;
            m_groupId = groupId;
            m_wildcard = wildcard;
            m_frames = copyFrames(frames);
            m_tags = new ArrayList<Tag>(tags);
            m_multis = copyMultis(multis);
        }
    }

    private static ArrayList<Frame> copyFrames(List<Frame> frames) {
        ArrayList<Frame> copy = new ArrayList<Frame>(frames.size());
        for (Frame f : frames) {
            copy.add(f.clone());
        }
        return copy;
    }

    private static ArrayList<Multi> copyMultis(List<Multi> multis) {
        ArrayList<Multi> copy = new ArrayList<Multi>(multis.size());
        for (Multi m : multis) {
            copy.add(m.copy());
        }
        return copy;
    }

    public Cursor() {
    }

    /*
     * Message
     */

    /**
     * Drops the message, so that every segment is accepted until a message is loaded again. The
     * dialect is told about the end of loops left open by a message that did not end.
     */
    public void reset(Dialect dialect) {
        if (m_md != null && dialect != null) {
            for (int i = m_frames.size() - 1; i >= 0; i--) {
                int start = m_frames.get(i).startIdx;
                if (m_frames.get(i).used) {
                    dialect.endLoop(m_md.isSubordinateLoop(start) || m_md.isInterleaveLoop(start));
                }
            }
        }
        m_md = null;
        m_frames.clear();
        m_tags.clear();
        m_multis.clear();
        m_groupId = 0;
        m_wildcard = false;
        m_snapshot = null;
    }

    /**
     * Tells whether no message is loaded.
     */
    public boolean isReset() {
        return m_md == null;
    }

    /**
     * Loads the message and goes before its first step. A null message leaves the cursor reset.
     *
     * @param optionalize true to treat every step and loop as optional
     */
    public void initMessage(MessageDefinition md, boolean optionalize) {
        m_frames.clear();
        m_tags.clear();
        m_multis.clear();
        m_groupId = 0;
        m_wildcard = false;
        m_snapshot = null;
        m_md = md;
        m_optionalize = optionalize;
        m_idx = 0; // the header step
        m_repeatsLeft = 0;
        m_required = false;
        m_ordinal = -1;
    }

    /**
     * Replaces the message in the middle of it by one whose steps up to the current position are
     * the same. The positions are carried over by step count.
     */
    public void swapMessage(MessageDefinition md) {
        if (m_md == null || md == null) {
            return;
        }
        MessageDefinition old = m_md;
        m_md = md;
        m_idx = remap(old, m_idx);
        for (Frame f : m_frames) {
            f.startIdx = remap(old, f.startIdx);
            f.endIdx = md.getLoopEndFromLoopStart(f.startIdx);
        }
        for (int i = 0; i < m_tags.size(); i++) {
            Tag t = m_tags.get(i);
            m_tags.set(i, new Tag(t.start, remap(old, t.startIdx), t.iteration, t.address));
        }
        for (Multi m : m_multis) {
            m.startIdx = remap(old, m.startIdx);
            m.endIdx = md.getLoopEndFromLoopStart(m.startIdx);
            HashMap<Integer, Integer> remaining = new HashMap<Integer, Integer>();
            for (Map.Entry<Integer, Integer> e : m.remaining.entrySet()) {
                remaining.put(remap(old, e.getKey()), e.getValue());
            }
            m.remaining = remaining;
        }
        m_snapshot = null;
    }

    /*
     * Returns the index in m_md of the step that is as many steps from the start as idx is in
     * old. A step past the end of m_md gives its last step.
     */
    private int remap(MessageDefinition old, int idx) {
        int count = 0;
        for (int i = 0; i != idx && i >= 0; i = old.next(i)) {
            count++;
        }
        int n = 0;
        for (int next; count-- > 0 && (next = m_md.next(n)) >= 0; ) {
            n = next;
        }
        return n;
    }

    /**
     * Sets the loop suffixes of the current message: loops listed as "message_GROUP_id" or
     * "message_UNIQUE_id" number their elements by iteration.
     *
     * @param map     the suffix map of the SEF extension, or null
     * @param message the message type
     * @param tag     the message tag
     */
    public void setLoopSuffixMap(Map<String, String[]> map, String message, String tag) {
        m_loopSuffixMap = map;
        m_message = message;
        m_messageTag = tag;
    }

    /*
     * Matching
     */

    /**
     * Starts matching a segment: takes the snapshot and clears the candidates.
     */
    public void startMatching() {
        m_snapshot = new State();
        m_maybe.clear();
        m_wildcard = false;
    }

    /**
     * Ends matching a segment.
     */
    public void endMatching() {
        m_snapshot = null;
    }

    /**
     * Goes back to where matching started.
     */
    public void restoreSnapshot() {
        if (m_snapshot != null) {
            m_snapshot.restore();
        }
    }

    /**
     * Returns how often the current step may still match.
     */
    public int getRepeatsLeft() {
        return m_repeatsLeft;
    }

    public void zeroRepeatsLeft() {
        m_repeatsLeft = 0;
    }

    /**
     * Moves to the next step. The message end is never passed. Leaving a required segment step
     * that has not matched (it has been reported missing) makes the iteration of the innermost
     * loop count as reported, so that the rest of it is no longer required.
     */
    public void nextStep() {
        if (m_md.getStepType(m_idx) == MessageDefinition.EOM) {
            m_repeatsLeft = 1;
            return;
        }
        if (m_required && m_md.getStepType(m_idx) == MessageDefinition.ATOMIC && !m_frames.isEmpty()) {
            top().reported = true;
        }
        m_idx = m_md.next(m_idx);
        m_ordinal++;
        if (m_md.getStepType(m_idx) == MessageDefinition.ATOMIC) {
            m_repeatsLeft = m_md.getCount(m_idx);
        } else {
            m_repeatsLeft = 1;
        }
        m_required = !m_optionalize && m_md.getRequired(m_idx);
    }

    /**
     * Returns the type of the current step (a MessageDefinition op type).
     */
    public byte getStepType() {
        return m_md.getStepType(m_idx);
    }

    /**
     * Returns the group id of the current loop step.
     */
    public int getStepGroupId() {
        return m_md.getStepGroupId(m_idx);
    }

    public int getGroupId() {
        return m_groupId;
    }

    public void setGroupId(int groupId) {
        m_groupId = groupId;
    }

    /**
     * Matches a segment name against the current step.
     *
     * @param name the segment name
     * @return the name with the variant suffix of the step, the same instance if there is none;
     *         null if the step does not match
     */
    public String matches(String name) {
        if (name == null) {
            return null;
        }
        StrBuilder dash = new StrBuilder();
        int found = m_md.matches(m_idx, name, dash);
        // A '#' step takes any segment but the ones it names.
        if (m_md.isNot(m_idx)) {
            if (found >= 0) {
                return null;
            }
            m_wildcard = true;
            return name;
        }
        if (found < 0) {
            return null;
        }
        m_wildcard = m_md.isStar(m_idx);
        if (dash.length() == 0) {
            return name;
        }
        return name + dash;
    }

    /**
     * Returns the name of the current segment step (the first one of a choice).
     *
     * @param variants true to keep the variant suffix
     */
    public String getStepSegmentName(boolean variants) {
        byte type = m_md.getStepType(m_idx);
        if (type != MessageDefinition.ATOMIC && type != MessageDefinition.EOM) {
            return null;
        }
        return Str.split(m_md.getAllNames(m_idx, variants), '|')[0];
    }

    /**
     * Returns the clause of the current step, or null.
     */
    public String getExtra() {
        return m_md.getExtra(m_idx);
    }

    /**
     * Tells whether the last match was made by a star or '#' step.
     */
    public boolean wasWildcard() {
        return m_wildcard;
    }

    /**
     * Counts a match of the current step.
     *
     * @param strictCounts 0 if counts are not checked: then only a loop trigger uses up its
     *                     repeats, so that a repeated trigger still starts a new iteration
     */
    public void decrementCounter(int strictCounts) {
        if (m_repeatsLeft > 0 && (strictCounts != 0 || (m_ordinal == 0 && !m_frames.isEmpty()))) {
            m_repeatsLeft--;
        }
    }

    /**
     * Tells whether the current step must still match.
     */
    public boolean isRequired() {
        return m_required;
    }

    public void setRequired(boolean required) {
        m_required = required;
    }

    /**
     * Tells whether the current step is marked not used.
     */
    public boolean isNotUsed() {
        return m_md.isNotUsed(m_idx);
    }

    /**
     * Tells whether the current segment starts an iteration of a loop marked not used.
     */
    public boolean isNotUsedLoopStart() {
        for (int i = m_frames.size() - 1; i >= 0 && !m_frames.get(i).used; i--) {
            if (m_md.isNotUsed(m_frames.get(i).startIdx)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the iterations of all open loops as holding a segment.
     */
    public void setContextRequired() {
        for (Frame f : m_frames) {
            f.used = true;
        }
    }

    /**
     * Tells whether the innermost open loop must hold the required steps: when a segment has been
     * placed in its iteration, or when it is a required loop in its first iteration in a context
     * that is required itself, unless a missing segment has been reported for the iteration
     * already. The message is always a required context.
     */
    public boolean isInRequiredContext() {
        return isRequiredContext(m_frames.size() - 1);
    }

    private boolean isRequiredContext(int level) {
        if (level < 0) {
            return true;
        }
        Frame f = m_frames.get(level);
        return f.used || (f.required && f.iteration == 1 && !f.reported && isRequiredContext(level - 1));
    }

    /*
     * Loops
     */

    /**
     * Enters the loop at the current step.
     */
    public void push() {
        Frame f = new Frame();
        f.startIdx = m_idx;
        f.endIdx = m_md.getLoopEndFromLoopStart(m_idx);
        f.countLeft = m_md.getCount(m_idx);
        f.iteration = 1;
        f.required = !m_optionalize && m_md.getRequired(m_idx);
        f.ordinalInParent = m_ordinal;
        f.address = address(m_ordinal).toString();
        m_frames.add(f);
        m_repeatsLeft = 0;
        m_ordinal = -1;
    }

    /**
     * Leaves the innermost loop. The current step stays at the end of the loop, and the loop
     * becomes the required state: required if it is a required loop whose first iteration has
     * no segment and no missing segment reported.
     */
    public void pop() {
        Frame f = m_frames.remove(m_frames.size() - 1);
        m_required = f.required && f.iteration == 1 && !f.used && !f.reported;
        m_repeatsLeft = 0;
        m_ordinal = f.ordinalInParent;
    }

    /**
     * Starts the next iteration of the innermost loop.
     */
    public void loopBack() {
        Frame f = top();
        f.iteration++;
        f.used = false;
        f.reported = false;
        m_idx = f.startIdx;
        m_repeatsLeft = 0;
        m_ordinal = -1;
    }

    /**
     * Counts an iteration of the innermost loop.
     *
     * @param strictCounts 0 if counts are not checked, which allows any number of iterations
     * @return the iterations still allowed
     */
    public int decrementParentCounter(int strictCounts) {
        Frame f = top();
        if (strictCounts != 0) {
            f.countLeft--;
        }
        return f.countLeft;
    }

    /**
     * Goes to the end of the innermost loop, dropping its iteration.
     *
     * @return the group id of the enclosing loop
     */
    public int skipParentLoop() {
        Frame f = top();
        if (f.used) {
            m_tags.add(new Tag(false, f.startIdx, f.iteration, null));
        } else {
            removeStartTag(f);
        }
        m_idx = f.endIdx;
        m_repeatsLeft = 0;
        return m_md.getStepGroupId(m_idx);
    }

    /**
     * Tells whether the iteration of the innermost loop holds no segment, and drops its queued
     * start tag if so.
     */
    public boolean popEmptyTagPair() {
        Frame f = top();
        if (f.used) {
            return false;
        }
        removeStartTag(f);
        return true;
    }

    private void removeStartTag(Frame f) {
        for (int i = m_tags.size() - 1; i >= 0; i--) {
            Tag t = m_tags.get(i);
            if (t.start && t.startIdx == f.startIdx) {
                m_tags.remove(i);
                return;
            }
        }
    }

    private Frame top() {
        return m_frames.get(m_frames.size() - 1);
    }

    /**
     * Returns the iteration of the innermost open loop with the group id, 0 if there is none.
     */
    public int index(int groupId) {
        if (m_md == null) {
            return 0;
        }
        for (int i = m_frames.size() - 1; i >= 0; i--) {
            Frame f = m_frames.get(i);
            if (m_md.getStepGroupId(f.startIdx) == groupId) {
                return f.iteration;
            }
        }
        return 0;
    }

    /**
     * Returns the identifier of the innermost open loop, or null outside loops.
     */
    public String getLoopName(boolean useTriggerAsDefault) {
        if (m_md == null || m_frames.isEmpty()) {
            return null;
        }
        return m_md.getShortLoopName(top().startIdx, false, useTriggerAsDefault);
    }

    /**
     * Returns the suffix that named loops add to the tags of the segments in the innermost open
     * loop: the loop name for segment ($S) and subordinate ($L) loops, nothing otherwise.
     */
    public String suffix(boolean useTriggerAsDefault) {
        if (m_md == null || m_frames.isEmpty()) {
            return "";
        }
        int start = top().startIdx;
        String name = null;
        if (m_md.isSubordinateLoop(start)) {
            name = m_md.getShortLoopName(start, false, useTriggerAsDefault);
        } else if (m_md.isSegmentLoop(start)) {
            name = m_md.getShortLoopName(start, true, useTriggerAsDefault);
        }
        return name == null ? "" : name;
    }

    /**
     * Returns the segment address of the current step.
     */
    public StrBuilder getSegmentAddress() {
        return address(m_ordinal);
    }

    private StrBuilder address(int ordinal) {
        StrBuilder sb = new StrBuilder();
        for (Frame f : m_frames) {
            appendOrdinal(sb, f.ordinalInParent);
        }
        appendOrdinal(sb, ordinal);
        return sb;
    }

    private static void appendOrdinal(StrBuilder sb, int ordinal) {
        if (sb.length() > 0) {
            sb.append('.');
        }
        sb.append(Numbers.toString(ordinal, 10, 2));
    }

    /*
     * Loop elements
     */

    /**
     * Queues the start of the loop at the current step.
     */
    public void enqueueStartTag(int groupId) {
        m_tags.add(new Tag(true, m_idx, 1, address(m_ordinal).toString()));
    }

    /**
     * Queues the start of the new iteration of the innermost loop.
     */
    public void enqueueStartTagWithOffset(int groupId) {
        Frame f = top();
        m_tags.add(new Tag(true, f.startIdx, f.iteration, f.address));
    }

    /**
     * Queues the end of the innermost loop.
     */
    public void enqueueEndTag(int groupId) {
        Frame f = top();
        m_tags.add(new Tag(false, f.startIdx, f.iteration, null));
    }

    public int getTagCount() {
        return m_tags.size();
    }

    public void clearTagQueue() {
        m_tags.clear();
    }

    /**
     * Writes the queued loop elements and tells the dialect's parser listener about them.
     * Segment ($S) and unique ($U) loops are elements named "GROUP_" or "UNIQUE_" and the loop
     * identifier (the group id, or the loop name with named loops); subordinate ($L) and
     * interleaved ($M) loops have no element of their own.
     */
    public void emitTagQueue(XWriter xw, XNameTable nameTable, Segment segment) throws Exception {
        Dialect dialect = segment.dialect();
        EDI edi = dialect.getEDI();
        boolean named = edi.getNamedLoops() || dialect instanceof AL3;
        for (Tag t : m_tags) {
            boolean inline = m_md.isSubordinateLoop(t.startIdx) || m_md.isInterleaveLoop(t.startIdx);
            if (!t.start) {
                if (!inline) {
                    segment.endGroupElement(xw);
                }
                dialect.endLoop(inline);
                continue;
            }
            String loopId = null;
            String label = null;
            if (named) {
                loopId = m_md.getShortLoopName(t.startIdx, false, dialect.useTriggerAsDefault());
                label = m_md.getLongLoopName(t.startIdx);
            }
            int groupId = m_md.getStepGroupId(t.startIdx);
            if (loopId == null) {
                loopId = Integer.toString(groupId);
            }
            boolean unique = m_md.isUniqueLoop(t.startIdx);
            String name = nameTable.internString((unique ? "UNIQUE_" : "GROUP_") + loopId);
            dialect.startLoop(inline, name, label, t.iteration);
            if (!inline) {
                int suffix = isSuffixed(unique ? "_UNIQUE_" : "_GROUP_", groupId) ? t.iteration : 0;
                segment.startGroupElement(xw, name, suffix, label,
                        edi.getBackmapping() ? new StrBuilder(t.address) : null);
            }
        }
        m_tags.clear();
    }

    /*
     * Tells whether the suffix map numbers the elements of the loop.
     */
    private boolean isSuffixed(String kind, int groupId) {
        if (m_loopSuffixMap == null) {
            return false;
        }
        return m_loopSuffixMap.containsKey(m_message + kind + groupId)
                || (m_messageTag != null && m_loopSuffixMap.containsKey(m_messageTag + kind + groupId));
    }

    /*
     * Suggestions
     */

    /**
     * Records the segments of the current step as candidates for the segment being matched.
     */
    public void addMaybe() {
        byte type = m_md.getStepType(m_idx);
        if ((type != MessageDefinition.ATOMIC && type != MessageDefinition.EOM) || m_md.isNot(m_idx)) {
            return;
        }
        for (String name : Str.split(m_md.getAllNames(m_idx, false), '|')) {
            if (name.length() > 0 && !name.equals("*") && !m_maybe.contains(name)) {
                m_maybe.add(name);
            }
        }
    }

    /**
     * Returns the candidates recorded since matching started, by their external names and
     * separated by ", ", or null if there are none.
     */
    public CharSequence getMaybe(Dialect dialect) {
        if (m_maybe.isEmpty()) {
            return null;
        }
        StrBuilder sb = new StrBuilder();
        for (String name : m_maybe) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(dialect.getExternalSegname(name));
        }
        return sb;
    }

    /*
     * Interleaved loops
     */

    /**
     * Starts counting the segments of the innermost loop, if it is an interleaved one.
     */
    public void multiResetRemaining() {
        if (m_frames.isEmpty() || !m_md.isInterleaveLoop(top().startIdx)) {
            return;
        }
        Multi m = new Multi();
        m.startIdx = top().startIdx;
        m.endIdx = top().endIdx;
        m_multis.add(m);
    }

    /**
     * Tells whether the innermost open loop is an interleaved one.
     */
    public boolean multiLoopActive() {
        return m_md != null && !m_frames.isEmpty() && m_md.isInterleaveLoop(top().startIdx);
    }

    /**
     * Goes back before the first step of the innermost (interleaved) loop, so that the segment is
     * matched against all of its steps.
     */
    public void multiLoopBack() {
        m_idx = top().startIdx;
        m_repeatsLeft = 0;
        m_ordinal = -1;
    }

    /**
     * Counts a match of the current step in the innermost interleaved loop. The steps of such a
     * loop may come in any order, but not more often than their counts allow.
     *
     * @return 0 if the step may still match, 1 if it is a single segment that has matched
     *         already, 2 if it is a repeatable one that has used up its count
     */
    public int multiDecrement() {
        if (!multiLoopActive()) {
            return 0;
        }
        Multi m = currentMulti();
        if (m == null) {
            return 0;
        }
        Integer left = m.remaining.get(m_idx);
        int count = left == null ? m_md.getCount(m_idx) : left.intValue();
        int result = 0;
        if (count <= 0) {
            result = m_md.getCount(m_idx) == 1 ? 1 : 2;
        } else {
            count--;
        }
        m.remaining.put(m_idx, count);
        return result;
    }

    private Multi currentMulti() {
        int start = top().startIdx;
        for (int i = m_multis.size() - 1; i >= 0; i--) {
            if (m_multis.get(i).startIdx == start) {
                return m_multis.get(i);
            }
        }
        return null;
    }

    /**
     * Tells whether an interleaved loop that the cursor has come to the end of, or left, lacks a
     * required segment. Each loop is checked once.
     */
    public boolean multiCheckRemaining() {
        boolean missing = false;
        for (Iterator<Multi> it = m_multis.iterator(); it.hasNext(); ) {
            Multi m = it.next();
            if (m_md != null && m_idx > m.startIdx && m_idx < m.endIdx) {
                continue; // still open
            }
            if (m_md != null && isMissing(m)) {
                missing = true;
            }
            it.remove();
        }
        return missing;
    }

    /*
     * Tells whether a required segment step directly in the loop has not matched.
     */
    private boolean isMissing(Multi m) {
        for (int idx = m_md.next(m.startIdx); idx >= 0 && idx != m.endIdx; idx = m_md.next(idx)) {
            byte type = m_md.getStepType(idx);
            if (type == MessageDefinition.LOOP_START) {
                idx = m_md.getLoopEndFromLoopStart(idx);
            } else if (type == MessageDefinition.ATOMIC && !m_optionalize && m_md.getRequired(idx)
                    && !m.remaining.containsKey(idx)) {
                return true;
            }
        }
        return false;
    }
}
