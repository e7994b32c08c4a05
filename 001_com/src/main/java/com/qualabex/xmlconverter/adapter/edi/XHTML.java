/*
 * Renders message definitions as an XHTML reference page through an XWriter: one loop table per
 * configured message, then one section per segment, composite and element used. emitXHTML sets the
 * order. doLoop records each segment it shows in a sorted set, and doSegments and doComposites
 * both walk that set. doComposites also fills the composite and element maps that it and
 * doElements print. The dialect is switched to each message's version and dictionary before that
 * message's loop table, so lookups in the later sections use whichever dictionary was loaded last.
 */
package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.al3.AL3;
import com.qualabex.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.qualabex.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.qualabex.xmlconverter.adapter.edi.x12.X12;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.meta.ConstraintType;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds the writer and the per-call indexes shared by all section methods; emitXHTML resets the
 * indexes on each call, but overlapping calls on one instance would share these fields.
 */
public class XHTML {

    protected int m_indent = 0;

    /**
     * Taken from the flags at construction; emitXHTML changes its version and dictionary as it
     * moves through the message sequence, so it carries state from one section to the next.
     */
    private Dialect m_dialect;
    protected Flags m_flags;

    /** Segments A-to-Z */
    private Set<String> m_segments;
    /** Complexes A-to-Z */
    private Map<String, Runtype> m_composites;
    /** Elements A-to-Z */
    private Map<String, Runtype> m_elements;

    /**
     * The dialect is read once here, so a later change to the flags' dialect is not seen by this
     * instance.
     */
    public XHTML(Flags flags) {
        m_flags = flags;
        m_dialect = flags.getDialect();
    }

    /**
     * Separator placed between a code and its looked-up name in headings and titles, as in "code:
     * name".
     */
    private static String SPACER = ": ";
    /**
     * Non-breaking space used to fill otherwise empty cells, so they still render with their
     * borders in the loop chart.
     */
    private static String NBSP = "\u00A0";

    /**
     * Grey shades from lightest to darkest; higher heading levels get darker shades, and
     * alternating rows use SHADE1 and SHADE2.
     */
    private static String SHADE1 = "#FFFFFF";
    private static String SHADE2 = "#EEEEEE";
    private static String SHADE3 = "#DDDDDD";
    private static String SHADE4 = "#CCCCCC";
    private static String SHADE5 = "#BBBBBB";

    /**
     * Single-letter classes are combined in class attributes, e.g. "r e" gives a right-aligned
     * shaded cell; b, t and v draw the bottom, top and right borders that form the loop brackets,
     * i shrinks loop-end rows to a thin line, and s strikes through steps marked not used.
     */
    private static String[] css =
    {
        "h1 { background: " + SHADE5 + "; }",
        "h2 { background: " + SHADE4 + "; }",
        "h3 { background: " + SHADE3 + "; }",
        "td { padding: 2px 2px 2px 2px; }",
        "th { padding: 2px 4px 2px 4px; background: " + SHADE3 + "; }",
        "table { margin-left: .25in; border: solid 2px " + SHADE3 + "; }",
        "table tr td table { margin-left: 0; }",
        ".b { border-bottom: solid 1px black; }",
        ".c { text-align: center; }",
        ".e { background: " + SHADE2 + "; }",
        ".g { background: " + SHADE2 + "; }",
        ".i { font-size: 1px; }",
        ".m { margin-bottom: 4px; }",
        ".o { background: " + SHADE1 + "; }",
        ".r { text-align: right; }",
        ".s { text-decoration: line-through; }",
        ".t { border-top: solid 1px black; }",
        ".v { border-right: solid 1px black; }",
        ".y { text-align: center; font-size: 75%; }",
    };

    /**
     * Set at the start of each emitXHTML call; every helper below writes through it, so none of
     * them may run before that call.
     */
    XWriter m_hw;

    /**
     * Writes the whole document for the configured message sequence. The title comes from the first
     * message; each message's version and dictionary are loaded before its loop table. The
     * segment, composite and element indexes are reset on each
     * call and filled while the loop tables are written; the later sections depend on that, so the
     * loop tables must come first.
     */
    public void emitXHTML( XWriter writer ) throws Exception {

        m_hw = writer;

        // TreeSet and TreeMap keep the indexes sorted and drop duplicate keys, which fixes the
        // order and uniqueness of the later sections.
        m_segments = new TreeSet<>();
        m_composites = new TreeMap<>();
        m_elements = new TreeMap<>();

        String title;
        VersionInfo versInfo;

        // The first message supplies the page title and the first dictionary, which is loaded
        // before the head is written.
        Flags.FlagsMessage fm = m_flags.getMessageSequence()[0];

        start("html");
        writer.comment("Copyright (c) " + m_dialect.year() + " Sample Vendor");
        start("head");

        // Version and dictionary are set before the lookup below, which reads from them.
        versInfo = fm.getVersionInfo();
        m_dialect.setVersionInfo(versInfo);
        m_dialect.loadDictionary(fm.getMessage());

        // Title is external version, message code and name, e.g. version V, message M and name N
        // give "V M: N"; when the lookup returns null it is just "V M".
        title = m_dialect.lookupMessage(fm.getMessage());
        if (title == null) {
            title = fm.getMessage();
        }
        else {
            title = fm.getMessage() + SPACER + title;
        }
        title = fm.getExternalVersion() + " " + title;
        write("title", title);

        start("style");

        // The type attribute is added right after the style element opens and before any text;
        // each CSS rule then goes on its own line.
        writer.attribute("type", "text/css");
        chars("\n");

        for (String rule : css) {
            chars(rule);
            chars("\n");
        }

        // Two tab characters precede the closing style tag.
        chars("\t\t");

        end(); // style

        end(); // head
        start("body");

        write("h1", title);

        write("h2", "LOOPS");

        // Each message gets its own loop table; the first message's dictionary is already loaded,
        // so only later ones load theirs here.
        for (int index=0; index<m_flags.getMessageSequence().length; index++) {

            fm = m_flags.getMessageSequence()[index];

            if (index > 0) {
                versInfo = fm.getVersionInfo();
                m_dialect.setVersionInfo(versInfo);
                m_dialect.loadDictionary(fm.getMessage());
            }

            // A subheading per message appears only when several messages are configured; its name
            // comes from a lookup on the code with '*' appended and is left out when that lookup
            // returns null.
            if (m_flags.getMessageSequence().length > 1) {

                start("h3");
                chars(fm.getMessage());

                title = m_dialect.lookupMessage(fm.getMessage() + '*');
                if (title != null) {
                    chars(SPACER);
                    chars(title);
                }

                end(); // h3
            }

            // doLoop also records every segment it shows in m_segments, which all three sections
            // below read.
            doLoop(m_dialect.getMessageDefinition());
        }    

        // Order matters: doSegments and doComposites walk the recorded segments, and doComposites
        // fills the element map that doElements prints.
        doSegments();
        doComposites();
        doElements();
        doCopyright();

        end(); // body
        end(); // html

    }

    /**
     * Writes one table of the message's segments, loop starts and loop ends in definition order,
     * with shaded cells on the right forming a bracket per loop. Every row totals 6 + 2*chart[0]
     * columns to match the header. For example, a segment row has five data cells, one filler
     * spanning 2*max+1 and one pair of cells per enclosing loop: 5 + 2*max + 1 + 2*(chart[0]-max).
     */
    private void doLoop( MessageDefinition md ) throws Exception {

        start("table", new String[][] {
            {"cellspacing", "0"},
        });

        MessageDefinition.MessageDefinitionIterator mdi = md.iterator();
        // chart[0] is the deepest nesting and chart[i] the depth after step i; since step is
        // counted from 1, each row reads chart[step].
        int[] chart = loopChart(mdi);

        // Holds the trailer segment expected after the first segment; it is cleared if the
        // definition lists that trailer itself, otherwise a trailer row is added after the loop.
        String ending = null;

        start("thead");

        start("tr");

        write("th", "POS");
        write("th", "SEGMENT", new String[][] {
            {"colspan", "2"},
        });
        write("th", "ATT");
        write("th", "REPEATS", new String[][] {
            {"colspan", "2"},
        });
        // This header cell spans the two columns per nesting level used by the loop brackets.
        write("th", "", new String[][] {
            {"colspan", Integer.toString(2*chart[0])}, 
        });

        end(); //tr

        end(); //thead

        start("tbody");

        // pos numbers only segment and loop-start rows, while step counts every step, loop ends
        // included, so that it can index chart.
        int pos = 0; // position
        int step = 0;

        while ( mdi.hasNext() ) {

            mdi.next();

            switch ( mdi.getStepType() ) {

            case MessageDefinition.ATOMIC: // segment

                String first = mdi.getFirstName();
                // Only the first step can choose a trailer, e.g. an EDIFACT message starting with
                // UNH expects UNT, and an X12 one starting with ST expects SE.
                if (step == 0) {
                    if (m_dialect instanceof EDIFACT && first.startsWith("UNH")) {
                        ending = "UNT";
                    }
                    else if (m_dialect instanceof EDIFACT && first.startsWith("UIH")) {
                        ending = "UIT";
                    }
                    else if (m_dialect instanceof X12 && first.startsWith("ST")) {
                        ending = "SE";
                    }
                    else if (m_dialect instanceof TRADACOMS && first.startsWith("MHD")) {
                        ending = "MTR";
                    }
                }
                else if (ending != null && first.equals(ending)) {
                    // The definition already contains its trailer, so no extra row is added at the
                    // end.
                    ending = null;
                }

                step++;
                pos++;

                // max is the number of nesting levels below this step's depth; e.g. with
                // chart[0]=2 and a segment at depth 1, max=1, the filler spans 3 columns and one
                // bracket pair follows.
                int max = chart[0] - chart[step];

                start("tr");

                write("td", Integer.toString(pos));

                // A step can name several alternative segments separated by '|'; each is linked
                // and recorded in m_segments so it gets its own section later.
                String[] all = Str.split( mdi.getAllNames( true ), '|' );

                start("td");
                for (int i=0; i<all.length; i++) {
                    if (i > 0) chars(", ");
                    write("a", all[i], new String[][] {
                        {"href", "#s" + all[i]},
                    });
                    m_segments.add(all[i]);
                }
                end(); // td

                start("td");
                for (int i=0; i<all.length; i++) {
                    if (i > 0) chars(", ");
                    write("a", m_dialect.lookupSegment(all[i]), new String[][] {
                        {"href", "#s" + all[i]},
                    });
                }
                end(); // td

                write("td", mdi.getRequired() ? "M" : "O", new String[][] {
                    {"class", "c"},
                });

                // Unlimited repeats are shown as ">1" rather than the sentinel value.
                String text = mdi.getCount() == MessageDefinition.UNLIMITED_VALUE
                    ? ">1"
                    : Integer.toString(mdi.getCount());

                write("td", text, new String[][] {
                    {"class", "r"},
                });

                // The filler covers the unused bracket columns plus the second column of the
                // two-column REPEATS header.
                write("td", NBSP, new String[][] {
                    {"colspan", Integer.toString(max*2+1)}, 
                });

                // Writes one pair of cells per enclosing loop, the second of each with a right
                // border forming that loop's bar; the pair count equals the current depth,
                // chart[0]-max.
                for (int deep = max; deep < chart[0]; deep++) {
                    write("td", NBSP);
                    write("td", NBSP, new String[][] {
                        {"class", "v g"},
                    });
                }

                end(); // tr

                break;

            case MessageDefinition.LOOP_START: // loop start

                pos++;
                step++;

                // Depth already includes the new loop, so the filler spans 2*max+2 and carries the
                // top and right borders that open this loop's bracket, leaving depth-1 pairs for
                // the outer loops.
                max = chart[0] - chart[step];

                start("tr");

                write("td", Integer.toString(pos));

                start("td", new String[][] {
                    {"class", "t g"},
                    {"colspan", "4"},
                });

                // Exactly one label is chosen, tested in this order: unique, subordinate (shown as
                // implied), interleaved, then plain.
                if (mdi.isUniqueLoop()) {
                    chars("Unique Loop ");
                }
                else if (mdi.isSubordinateLoop()) {
                    chars("Implied Loop ");
                }
                else if (mdi.isInterleaveLoop()) {
                    chars("Interleaved Loop ");
                }
                else {
                    chars("Loop ");
                }

                // The group id is shown as "#id" only when it differs from the short name, so a
                // loop named by its own id is not labelled twice.
                text = mdi.getShortLoopName(false, m_dialect.useTriggerAsDefault());
                if ( !Integer.toString(mdi.getStepGroupId()).equals(text) ) {
                    chars("#" + mdi.getStepGroupId() + " ");
                }

                chars(text);

                text = mdi.getLongLoopName( );
                if ( text != null ) chars(" \"" + text + '"');

                end(); // td

                text = mdi.getCount() == MessageDefinition.UNLIMITED_VALUE
                    ? ">1"
                    : Integer.toString(mdi.getCount());

                write("td", text, new String[][] {
                    {"class", "t r g"},
                });

                write("td", NBSP, new String[][] {
                    {"colspan", Integer.toString(max*2+2)},
                    {"class", "t v g"},
                });

                for (int deep = max+1; deep < chart[0]; deep++) {
                    write("td", NBSP);
                    write("td", NBSP, new String[][] {
                        {"class", "v g"},
                    });
                }

                end(); // tr

                break;

            case MessageDefinition.LOOP_END: // loop end

                // Loop ends get no position; depth is already back at the enclosing level. The
                // bottom-bordered filler closes the inner bracket, and one pair per remaining
                // level continues the outer bars. The row totals 1 + 2*max+5 + 2*depth columns,
                // and class i makes it a thin line.
                step++;

                max = chart[0] - chart[step];

                start("tr");

                write("td", NBSP, new String[][] {
                    {"class", "i"},
                });
                write("td", NBSP, new String[][] {
                    {"colspan", Integer.toString(max*2+5)},
                    {"class", "i b v g"},
                });

                for (int deep = max; deep < chart[0]; deep++) {
                    write("td", NBSP, new String[][] {
                        {"class", "i"},
                    });
                    write("td", NBSP, new String[][] {
                        {"class", "i v g"},
                    });
                }

                end(); // tr
            }
        }

        // Adds the trailer row the definition left out, numbered after the last position and
        // linked to its section like any other segment.
        if (ending != null) {

            m_segments.add(ending);

            step++;
            pos++;

            // The step that set ending was the first one and a segment, so chart[1] is the
            // header's depth and the trailer is placed at that same level.
            int max = chart[0] - chart[1];

            start("tr");

            write("td", Integer.toString(pos));

            start("td");
            write("a", ending, new String[][] {
                {"href", "#s" + ending},
            });
            end(); // td

            start("td");
            write("a", m_dialect.lookupSegment(ending), new String[][] {
                {"href", "#s" + ending},
            });
            end(); // td

            // No trailer step was read; the iterator is past its last step, where it reads as
            // required with a count of 1.
            write("td", mdi.getRequired() ? "M" : "O", new String[][] {
                {"class", "c"},
            });

            String text = mdi.getCount() == MessageDefinition.UNLIMITED_VALUE
                ? ">1"
                : Integer.toString(mdi.getCount());

            write("td", text, new String[][] {
                {"class", "r"},
            });

            write("td", NBSP, new String[][] {
                {"colspan", Integer.toString(max*2+1)}, 
            });

            for (int deep = max; deep < chart[0]; deep++) {
                write("td", NBSP);
                write("td", NBSP, new String[][] {
                    {"class", "v g"},
                });
            }

            end(); // tr
        }

        end(); // tbody

        end(); // table

    }

    /**
     * Returns an array whose slot 0 is the deepest loop nesting and whose slots 1..n hold the
     * depth after each step. A loop start counts at its inner depth and a loop end at its outer
     * depth. For example, segment, loop start, segment, loop end, segment gives [1, 0, 1, 1, 0, 0,
     * 0]. Walks a clone, so mdi itself is not advanced here and doLoop can then read it from the
     * start.
     */
    private int[] loopChart(MessageDefinition.MessageDefinitionIterator mdi) {
        int depth;
        int hwm; // high water mark

        ArrayList<Integer> list = new ArrayList<>();
        MessageDefinition.MessageDefinitionIterator clone = mdi.clone();

        depth = 0;
        hwm = 0;

        while ( clone.hasNext() ) {

            clone.next();

            switch ( clone.getStepType() ) {

            case MessageDefinition.ATOMIC: // segment

                list.add(depth);
                break;

            case MessageDefinition.LOOP_START: // loop start

                list.add(++depth);
                hwm = Math.max(depth, hwm);
                break;

            case MessageDefinition.LOOP_END: // loop end

                list.add(--depth);
            }
        }

        int[] chart = new int[list.size()+2];
        chart[0] = hwm;

        for (int i=0; i<list.size(); i++) {
            chart[i+1] = list.get(i); // auto-unbox
        }

        chart[chart.length-1] = 0;

        return chart;
    }

    /**
     * Writes one section per recorded segment in sorted order. Each section has a heading anchored
     * as "s" plus the code, which the loop table links to, an optional syntax-constraint table,
     * and a table of element positions linking into the composite and element sections.
     */
    private void doSegments() throws Exception {

        start("h2");
        chars("SEGMENTS"); // title
        end(); // h2

        String segment;
        String validation;
        String[] vs; // validations
        String text;

        boolean odd/*dness*/;

        for (Iterator<String> iter=m_segments.iterator(); iter.hasNext(); ) {

            segment = iter.next();

            start("h3");

            start("a", new String[][] {
                {"name", "s" + segment},
            });

            text = m_dialect.lookupSegment(segment);

            chars("Segment ");
            chars(segment);
            if (text != null) {
                chars(SPACER);
                chars(text);
            }

            end(); // a

            end(); // h3

            // Constraints are listed only when the flag asks for intra-segment checks and the
            // segment has a non-empty rule string, whose rules are separated by ';'.
            if (m_flags.getCheckIntraSegmentConstraints()) {

                validation = m_dialect.getSegmentValidation(segment);

                if (!Is.isEmpty(validation)) {

                    start("table", new String[][] {
                        {"class", "m"},
                    });

                    start("thead");

                    start("tr");

                    write("th", "Syntax Constraints", new String[][] {
                        {"colspan", "2"},
                        {"class", "c h"},
                    });

                    end(); // tr

                    end(); // thead

                    start("tbody");

                    vs = Str.split(validation, ';');

                    // odd flips before each row, so the first row gets class "o" and rows
                    // alternate from there.
                    odd = true;

                    for (String v : vs) {

                        odd = !odd;

                        start("tr");

                        write("td", v, new String[][] {
                            {"class", odd ? "e" : "o"},
                        });

                        // The constraint type is looked up from the rule's first character, or
                        // from its second when the first is 'D'.
                        write("td", ConstraintType.lookup(
                            v.charAt(v.charAt(0) == 'D' ? 1 : 0)).label(),
                        new String[][] {
                            {"class", odd ? "e" : "o"},
                        });

                        end(); // tr

                    }

                    end(); // tbody

                    end(); // table

                }

            }

            start("table");

            start("thead");

            start("tr");

            write("th", "POS", new String[][] {
                {"class", "h"},
            });

            write("th", "ELEMENT", new String[][] {
                {"colspan", "2"},
                {"class", "h"},
            });

            write("th", "ATT", new String[][] {
                {"class", "h"},
            });

            write("th", "REPEAT", new String[][] {
                {"class", "h"},
            });

            write("th", "TYPE", new String[][] {
                {"class", "h"},
            });

            write("th", "MIN", new String[][] {
                {"class", "h"},
            });

            write("th", "MAX", new String[][] {
                {"class", "h"},
            });

            end(); // tr

            end(); // thead

            start("tbody");

            odd = true;

            // Positions are read from 1 until getSegmentStep returns null; steps with a negative
            // XML index are skipped without flipping the shading.
            for (int pos=1; true; pos++) {

                text = m_dialect.getSegmentStep(segment, pos);
                if (text == null) break;

                Runtype rt = Runtype.newRuntype(m_dialect, segment, pos, text);

                if (rt.getXmlIndex() < 0) {
                    continue;
                }

                odd = !odd;

                start("tr");

                String[][] used;

                // Both cells link to "#c" for composites or "#e" for elements plus code(rt),
                // matching the anchors written later; steps marked not used are struck through.
                if (rt.isNotUsed()) {
                    used = new String[][] {
                        {"href", (rt.isComplex() ? "#c" : "#e") + code(rt)},
                        {"class", "s"},
                    };
                }
                else {
                    used = new String[][] {
                        {"href", (rt.isComplex() ? "#c" : "#e") + code(rt)},
                    };
                }

                // An XML index of 0 means the position counter itself is shown.
                write("td", Integer.toString(rt.getXmlIndex() == 0
                    ? pos
                    : rt.getXmlIndex()), new String[][] {
                    {"class", odd ? "r e" : "r o"},
                });

                start("td", new String[][] {
                    {"class", odd ? "e" : "o"},
                });
                write("a", rt.code(), used);
                end(); // td

                start("td", new String[][] {
                    {"class", odd ? "e" : "o"},
                });
                write("a", rt.desc(), used);
                end(); // td

                write("td", att(rt), new String[][] {
                    {"class", odd ? "c e" : "c o"},
                });

                write("td", Integer.toString(rt.repeat()), new String[][] {
                    {"class", odd ? "r e" : "r o"},
                });

                // A composite has no min or max; its type is shown only when it differs from its
                // code, otherwise one blank cell spans all three columns.
                if (rt.isComplex() ) {

                    if (rt.type().equals(rt.code())) {
                        write("td", "", new String[][] {
                            {"colspan", "3"},
                            {"class", odd ? "e" : "o"},
                        });
                    }
                    else {

                        write("td", rt.type(), new String[][] {
                            {"class", odd ? "e" : "o"},
                        });

                        write("td", "", new String[][] {
                            {"colspan", "2"},
                            {"class", odd ? "e" : "o"},
                        });

                    }

                }
                else {

                    write("td", rt.type(), new String[][] {
                        {"class", odd ? "e" : "o"},
                    });

                    write("td", Integer.toString(rt.minimum()), new String[][] {
                        {"class", odd ? "r e" : "r o"},
                    });

                    write("td", Integer.toString(rt.maximum()), new String[][] {
                        {"class", odd ? "r e" : "r o"},
                    });

                    // With a subset and codelists enabled, the current row is closed and a second
                    // row holds a nested CODE/DESCRIPTION table of the subset codes, named from
                    // the element's code table; the end at the bottom of the loop then closes this
                    // second row.
                    if (rt.hasSubset() && m_flags.getEnumCodelists()) {

                        text = rt.getSortedCodelistSubset();

                        // A null subset yields an empty nested table.
                        String[] keys = text == null
                            ? new String[0]
                            : Str.split(text, ',');

                        Bag bag = m_dialect.getDialectHelper().getTable(rt.table(),
                            m_dialect.getRepositoryConnection());

                        end(); // tr

                        start("tr");

                        start("td");
                        end(); // td

                        start("td", new String[][] {
                            {"colspan", "6"},
                        });

                        start("table");

                        start("thead");

                        start("tr");

                        write("th", "CODE", new String[][] {
                            {"class", "h"},
                        });

                        write("th", "DESCRIPTION", new String[][] {
                            {"class", "h"},
                        });

                        end(); // tr

                        end(); // thead

                        start("tbody");

                        String[] evenodd;

                        for (int k=0; k<keys.length; k++) {

                            // Shading here starts with "o" for the first code, k=0, and
                            // alternates.
                            evenodd = new String[] {"class", k % 2 > 0 ? "e" : "o"};

                            start("tr");

                            write("td", keys[k],
                                new String[][] { evenodd });

                            write("td", bag.get(keys[k]),
                                new String[][] { evenodd });

                            end(); // tr
                        }

                        end(); // tbody

                        end(); // table

                        end(); // td

                    }

                }

                end(); // tr

            }

            end(); // tbody

            end(); // table

        }

    }

    /**
     * Builds the key used for anchors and for the composite and element maps. When there is no
     * table, or the table equals the code, the key is the code alone; otherwise it is code*table.
     * For example, code A with table B gives "A*B", so one code used with different tables gets
     * separate entries.
     */
    private static String code(Runtype rt) {
        if (rt.table() == null || rt.code().equals(rt.table())) {
            return rt.code();
        }
        else {
            return rt.code() + '*' + rt.table();
        }
    }

    /**
     * First walks the structure of every recorded segment up to three levels deep, sorting each
     * usable node into m_composites or m_elements by code(); a later node replaces an earlier one
     * with the same key. It then writes one anchored section per composite, listing its direct
     * children in the same row layout as doSegments.
     */
    private void doComposites() throws Exception {

        Runtype rt2, rt3, rt4;

        for (Iterator<String> iter=m_segments.iterator(); iter.hasNext(); )
        {

            Tree3 struct = m_dialect.getStructure(iter.next());

            for (int pos=1; true; pos++) {

                rt2 = struct.get(pos);

                if ( rt2 == null ) break;

                // A node with a negative XML index is skipped at every level, together with
                // everything beneath it.
                if (rt2.getXmlIndex() < 0) {
                    continue;
                }

                if (rt2.isComplex()) {

                    m_composites.put(code(rt2), rt2);

                    for (int sub=1; true; sub++) {

                        rt3 = struct.get(pos, sub);

                        if ( rt3 == null ) break;

                        if (rt3.getXmlIndex() < 0) {
                            continue;
                        }

                        if (rt3.isComplex()) {

                            m_composites.put(code(rt3), rt3);

                            for (int tri=1; true; tri++) {

                                rt4 = struct.get(pos, sub, tri);

                                if ( rt4 == null ) break;

                                if (rt4.getXmlIndex() < 0) {
                                    continue;
                                }

                                if (!rt4.isComplex()) {
                                    m_elements.put(code(rt4), rt4);
                                }
                                else {
                                    m_composites.put(code(rt4), rt4);
                                }

                            }

                        }
                        else {
                            m_elements.put(code(rt3), rt3);
                        }

                    } // end sub

                }
                else {
                    m_elements.put(code(rt2), rt2);
                }

            } // end pos

        }

        start("h2");
        chars("COMPOSITES"); // title
        end(); // h2

        Runtype rt;

        String fullKey;
        String key;
        String tbl;
        String elementName;
        String[] keys = m_composites.keySet().toArray(new String[0]);

        Arrays.sort(keys);

        for (String key1 : keys) {

            fullKey = key1;

            start("h3");

            start("a", new String[][] {
                {"name", "c" + fullKey},
            });

            chars("Composite ");

            // The key is split back at '*' so the heading shows the code and its table apart, e.g.
            // "A*B" gives code A and "(Table B)", while the anchor keeps the full key.
            key = fullKey;
            tbl = null;

            int star = key.indexOf('*');
            if (star > -1) {
                tbl = key.substring(star + 1);
                key = key.substring(0, star);
            }

            chars(key);

            elementName = m_dialect.lookupElement(key);

            if (elementName != null) {
                chars(SPACER);
                chars(Str.fifth(elementName));
            }

            if (tbl != null) {
                chars(" (Table ");
                chars(tbl);
                chars(")");
            }

            end(); // a

            end(); // h3

            rt = m_composites.get(fullKey);

            start("table");

            start("thead");

            start("tr");

            write("th", "POS", new String[][] {
                {"class", "h"},
            });

            write("th", "ELEMENT", new String[][] {
                {"colspan", "2"},
                {"class", "h"},
            });

            write("th", "ATT", new String[][] {
                {"class", "h"},
            });

            write("th", "REPEAT", new String[][] {
                {"class", "h"},
            });

            write("th", "TYPE", new String[][] {
                {"class", "h"},
            });

            write("th", "MIN", new String[][] {
                {"class", "h"},
            });

            write("th", "MAX", new String[][] {
                {"class", "h"},
            });

            end(); // tr

            end(); // thead

            start("tbody");

            boolean odd/*dness*/ = true;

            // Children are read from 1 until get returns null; rows mirror the segment table but
            // have no codelist rows.
            for (int sub=1; true; sub++) {

                rt2 = rt.get(sub);
                if (rt2 == null) break;

                if (rt2.getXmlIndex() < 0) {
                    continue;
                }

                odd = !odd;

                start("tr");

                String[][] used;

                if (rt2.isNotUsed()) {
                    used = new String[][] {
                        {"href", (rt2.isComplex() ? "#c" : "#e") + code(rt2)},
                        {"class", "s"},
                    };
                }
                else {
                    used = new String[][] {
                        {"href", (rt2.isComplex() ? "#c" : "#e") + code(rt2)},
                    };
                }

                write("td", Integer.toString(rt2.getXmlIndex() == 0
                    ? sub
                    : rt2.getXmlIndex()), new String[][] {
                    {"class", odd ? "r e" : "r o"},
                });

                start("td", new String[][] {
                    {"class", odd ? "e" : "o"},
                });
                write("a", rt2.code(), used);
                end(); // td

                start("td", new String[][] {
                    {"class", odd ? "e" : "o"},
                });
                write("a", rt2.desc(), used);
                end(); // td

                write("td", att(rt2), new String[][] {
                    {"class", odd ? "c e" : "c o"},
                });

                write("td", Integer.toString(rt2.repeat()), new String[][] {
                    {"class", odd ? "r e" : "r o"},
                });

                if (rt2.isComplex() ) {

                    if (rt2.type().equals(rt2.code())) {
                        write("td", "", new String[][] {
                            {"colspan", "3"},
                            {"class", odd ? "e" : "o"},
                        });
                    }
                    else {

                        write("td", rt2.type(), new String[][] {
                            {"class", odd ? "e" : "o"},
                        });

                        write("td", "", new String[][] {
                            {"colspan", "2"},
                            {"class", odd ? "e" : "o"},
                        });

                    }

                }
                else {

                    write("td", rt2.type(), new String[][] {
                        {"class", odd ? "e" : "o"},
                    });

                    write("td", Integer.toString(rt2.minimum()), new String[][] {
                        {"class", odd ? "r e" : "r o"},
                    });

                    write("td", Integer.toString(rt2.maximum()), new String[][] {
                        {"class", odd ? "r e" : "r o"},
                    });

                }

                end(); // tr

            } // end sub

            end(); // tbody

            end(); // table

        }

    }

    /**
     * Writes one anchored section per collected element in key order, giving its type and length
     * limits and, when codelists are enabled and a table is found, a table of codes and
     * descriptions.
     */
    private void doElements() throws Exception {

        start("h2");
        chars("ELEMENTS"); // title
        end(); // h2

        Runtype element;
        Map.Entry<String, Runtype> entry;
        String[] keys;
        String[] evenodd;

        for (Iterator<Map.Entry<String, Runtype>> iter=m_elements.entrySet().iterator();
            iter.hasNext(); )
        {

            entry = iter.next();

            element = entry.getValue();

            start("h3");

            start("a", new String[][] {
                {"name", "e" + code(element)},
            });

            chars("Element ");
            chars(element.code());
            chars(SPACER);
            chars(element.desc());

            // The table is named only when it differs from the code, in the same way code()
            // decides.
            if (element.table() != null && !element.table().equals(element.code())) {
                chars(" (Table ");
                chars(element.table());
                chars(")");
            }

            end(); // a

            end(); // h3

            start("table");

            start("thead");

            start("tr");

            start("td");

            chars("TYPE=");
            write("b", element.type());

            chars("MINIMUM=");
            write("b", Integer.toString(element.minimum()));

            chars("MAXIMUM=");
            write("b", Integer.toString(element.maximum()));

            end(); // td

            end(); // tr

            end(); // thead

            start("tbody");

            Bag bag = null;
            // Codelists are fetched only when the flag enables them and the element names a table.
            if (element.table() != null && m_flags.getEnumCodelists()) {
                bag = m_dialect.getDialectHelper().getTable(element.table(),
                    m_dialect.getRepositoryConnection());
            }

            // NO_TABLE_MARKER is treated the same as having no table.
            if (bag == Bag.NO_TABLE_MARKER) {
                bag = null;
            }

            // For AL3 only, a missing table is retried under the part of its name before the first
            // '_', e.g. "T_1" retries "T".
            if (bag == null && m_dialect instanceof AL3
                && element.table() != null && element.table().indexOf('_') > -1)
            {

                String table = element.table().substring(0,
                    element.table().indexOf('_'));

                bag = m_dialect.getDialectHelper().getTable(table,
                    m_dialect.getRepositoryConnection());

                if (bag == Bag.NO_TABLE_MARKER) {
                    bag = null;
                }

            }

            if (bag != null) {

                // A QUALIFIER column is added when any key contains ';'; the scan stops at the
                // first such key.
                boolean semicolon = false;
                keys = bag.getSortedKeys();

                for (int i=0; i<keys.length && !semicolon; i++) {
                    semicolon = keys[i].indexOf(';') > -1;
                }

                start("tr");
                start("td");
                start("table");

                start("tr");

                write("th", "CODE", new String[][] {
                    {"class", "h"},
                });

                write("th", "DESCRIPTION", new String[][] {
                    {"class", "h"},
                });

                if (semicolon) {
                    write("th", "QUALIFIER", new String[][] {
                        {"class", "h"},
                    });
                }

                end(); // tr

                for (int k=0; k<keys.length; k++) {

                    evenodd = new String[] {"class", k % 2 > 0 ? "e" : "o"};

                    String key = keys[k];
                    String qualifier = null;

                    // A key like "01;X" shows code 01 with qualifier X, while its description is
                    // still looked up under the full key; keys without ';' let the description
                    // span the qualifier column.
                    if (semicolon) {
                        int semi = key.indexOf(';');
                        if (semi > -1) {
                            qualifier = key.substring(semi+1);
                            key = key.substring(0, semi);
                        }
                    }

                    start("tr");

                    write("td", key, new String[][] { evenodd });

                    if ( semicolon && qualifier == null ) {
                        write("td", bag.get(keys[k]), new String[][] {
                            evenodd,
                            { "colspan", "2" },
                        });
                    }
                    else {
                        write("td", bag.get(keys[k]), new String[][] { evenodd });
                    }

                    if ( semicolon && qualifier != null ) {
                        write("td", qualifier, new String[][] { evenodd });
                    }

                    end(); // tr
                }

                end(); // table
                end(); // td
                end(); // tr
            }

            end(); // tbody
            end(); // table
        }
    }

    /**
     * Writes the footer; when the dialect year differs from the fixed starting year, negating it
     * makes Integer.toString add a leading minus that reads as the range separator.
     */
    private void doCopyright() throws Exception {
        start("p", new String[][] {
            {"class", "y"},
        });

        chars("Copyright (c) 2024");
        if (m_dialect.year() != 2024) {
            chars(Integer.toString(-m_dialect.year()));
        }
        chars(" ");

        start("a", new String[][] {
            {"href", "http://www.sample-vendor.example/"},
        });
        chars("Sample Vendor");
        end(); // a

        end(); // p
    }

    private void start(String element) throws Exception {
        m_hw.startElement(element);
    }

    /**
     * Attributes are added right after the element opens and before any content; each inner array
     * is a name and value pair.
     */
    private void start(String element, String[][] attributes) throws Exception {
        start(element);
        for (String[] attribute : attributes) {
            m_hw.attribute(attribute[0], attribute[1]);
        }
    }

    private void end() throws Exception {
        m_hw.endElement();
    }

    /**
     * Opens, fills and closes an element in one call, so callers need no matching end.
     */
    private void write(String element, String content) throws Exception {
        start(element);
        chars(content);
        end();
    }

    private void write(String element, String content, String[][] attributes) throws Exception {
        start(element, attributes);
        chars(content);
        end();
    }

    private void chars(CharSequence content) throws Exception {
        m_hw.characters(content);
    }

    /**
     * Builds the ATT label from mandatory or optional, then the first of required, not used or
     * situational that holds. For example, mandatory and required gives "M/R". Optional with none
     * of the three gives just "O", because a blank third character shortens the string to its
     * first character.
     */
    private String att(Runtype rt) {
        char[] cbuf = new char[] { rt.isMandatory() ? 'M' : 'O', '/',
            rt.isRequired() ? 'R' : (rt.isNotUsed() ? 'N' : (rt.isSituational() ? 'S' : ' ')) };
        return new String(cbuf, 0, cbuf[cbuf.length-1] == ' ' ? 1 : cbuf.length);
    }
}
