package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.expr.MultiIterator;
import com.qualabex.xquery.saxon.sort.IntHashMap;
import com.qualabex.xquery.saxon.sort.IntToIntArrayMap;
import com.qualabex.xquery.saxon.sort.IntToIntHashMap;
import com.qualabex.xquery.saxon.sort.IntToIntMap;
import com.qualabex.xquery.saxon.trans.Err;
import com.qualabex.xquery.saxon.type.ComplexType;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.UnresolvedReferenceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
* This class implements schema components of <xs:all> compositor, defined for use only at the top level of a complex type
* definition
*/

public class AllModelGroup extends ModelGroup {


    /**
    * The minimum number of occurrences of each particle. Position N in these arrays
    * corresponds to position N in the list of particles.
    */

    private int[] minima;

    /**
    * The maximum number of occurrences of each particle
    */

    private int[] maxima;

    /**
    * The name code of the element particle at position N in the list of particles.
    */

    private int[] nameCode;

    /**
    * Map the fingerprint of an element in the <xs:all> group to the position of the corresponding element particle in
    * the list of particles. The same position in the minima[], maxima[], and nameCode[] arrays will be used for
    * the particle and the corresponding counters.
    */

    private IntToIntMap counterMap;

    /**
    * Map the fingerprint of an element in the <xs:all> group to a corresponding element declaration
    */

    private IntHashMap elementDeclarations;

    /**
    * List of any wildcard element particles in the <xs:all>
    */

    private List wildcards; // list of ElementWildcard

    /**
    * Add a particle to this group. Null particles and particles with minOccurs=maxOccurs=0 are ignored;
    * wildcards are held in a separate list.
    * @param particle the particle to be added
    */

    public void addParticle(Particle particle) {
        // minOccurs=maxOccurs=0 particles can never match, so they are never stored.
        if (particle==null || (particle.getMinOccurs()==0 && particle.getMaxOccurs()==0))
            return;
        if (particle instanceof ElementWildcard) {
            // placed into a separate list
            if (wildcards == null) {
                wildcards = new ArrayList(4);
            }
            wildcards.add(particle);
        } else {
            contentModel.add(particle);
        }
    }

    /**
    * Get an iterator over all the particles
    * @return the relevant iterator
    */

    public Iterator iterateParticles() {
        // Element particles come first, then wildcards, matching the index layout used by
        // elaborate().
        if (wildcards == null) {
            return contentModel.iterator();
        } else {
            Iterator[] pair = {contentModel.iterator(), wildcards.iterator()};
            return new MultiIterator(pair);
        }
    }

    /**
    * Always returns true for an <xs:all> group
    * @param simplified not used
    * @return true
    */

    public boolean containsAll(boolean simplified) {
        return true;
    }

    /**
    * Test whether this group has no particles, including no wildcards
    * @return true if the group is empty
    */

    public boolean isEmpty() {
        // Wildcards are kept outside contentModel, so both must be absent for the group to be
        // empty.
        return super.isEmpty() && wildcards == null;
    }

    /**
    * Test whether this model group is a pointless group, that is, one with fewer than two
    * element particles and no wildcards.
    * @param container - not used
    * @return true if this group is a pointless group
    */

    public boolean isPointless(ModelGroup container) {
        // Only element particles are counted. Any wildcard makes the group not pointless.
        return contentModel.size() < 2 && wildcards == null;
    }

    /**
    * Determine whether the content model of this model group is emptiable, that is, whether an empty sequence
    * of children would satisfy the model group
    * @return true if this model group can be satisfied by the empty sequence
     * @throws UnresolvedReferenceException if the model references undefined objects
    */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        for (int i=0; i<contentModel.size(); i++) {
            if (!((Particle)contentModel.get(i)).isEmptiable()) return false;
        }
        if (wildcards!=null) {
            for (int i=0; i<wildcards.size(); i++) {
                if (!((Particle)wildcards.get(i)).isEmptiable()) return false;
            }
        }
        return true;
    }

    /**
    * Check that there are never two particles referring to elements with the same
     * name; and that no child element is a substitutable for any other child element
    */

    protected boolean checkElements(IntHashMap map, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // an <xs:all> must not be nested inside another compositor
        if (map.size() > 0) {
            compiler.error("<xs:all> cannot appear within the content model of another compositor", this);
            return false;
        }

        // for each element in the group, we ensure that it has not already been encountered

        Iterator iter = contentModel.iterator();
        while (iter.hasNext()) {
            ElementParticle e = (ElementParticle)iter.next();
            if (e==null) {
                return false;
            }
            int key = e.getFingerprint();
            ElementDecl prev = (ElementDecl)map.get(key);
            if (prev!=null) {
                String err = "Two elements with the same name " + Err.wrap(e.getName(), Err.ELEMENT) +
                        " appear in the content model of <xs:all>";
                compiler.error(err, this);
                return false;
            }
            // The map is filled with declarations keyed by fingerprint. It is both the duplicate
            // check above and the set used in the substitution check below.
            map.put(key, e.getDeclaration());
        }


        iter = map.valueIterator();

        outer:
        while (iter.hasNext()) {
            ElementDecl e = (ElementDecl)iter.next();

            // walk up the substitution group heads until one is found that is also in the content model
            ElementDecl head = e;
            ElementDecl prev;
            do {
                head = head.getSubstitutionGroupOwner();
                if (head == null) continue outer;
                int h = head.getFingerprint();
                if (h == -1) continue outer;
                prev = (ElementDecl)map.get(h);
            } while (prev == null);
            // A conflict is reported only when the head found in the model lists e among its
            // substitution group members.
            if (prev.getSubstitutionGroupMembers().contains(e)) {   // then we have a conflict
                String err = "An element " + Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                        " in the content model of <xs:all> is in the substitution group of another element " +
                        Err.wrap(prev.getDisplayName(), Err.ELEMENT) + " that is also in the content model";
                compiler.error(err, this);
                return false;
            }
        }

        return true;
    }

    /**
    * Return the string "all"
    */

    public String getCompositorName() {
        return "all";
    }

    /**
    * Validate this particle
    */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!super.validate(compiler)) return false;
        elaborate(compiler);
        return true;
    }

    /**
    * Do any further processing required if the schema is to be used for schema-aware validation.
    */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {

        // Runs on every successful validate(). The arrays have one slot per element particle plus
        // one per wildcard. Wildcard slots are never written here, so they stay 0.
        List particles = getListOfParticles(true);
        int len = particles.size();
        if (wildcards != null) {
            len += wildcards.size();
        }
        minima = new int[len];
        maxima = new int[len];
        nameCode = new int[len];
        // Groups with fewer than 8 element particles use the array-backed map, and larger ones use
        // the hash map. Both are sized two above the particle count.
        if (particles.size() < 8) {
            counterMap = new IntToIntArrayMap(particles.size()+2);
        } else {
            counterMap = new IntToIntHashMap(particles.size()+2);
        }
        elementDeclarations = new IntHashMap(particles.size()+2);

        // create index which maps the fingerprint of any candidate element in an <xs:all> group to the position in the <xs:all> group
        int index = 0;
        Iterator iter = particles.iterator();
        while (iter.hasNext()) {
            ElementParticle particle = (ElementParticle)iter.next();
            int key = particle.getFingerprint();
            minima[index] = particle.getMinOccurs();
            maxima[index] = particle.getMaxOccurs();
            nameCode[index] = particle.getNameCode();
            // Each element particle gets the counter index equal to its position. minima, maxima
            // and nameCode are filled at that same index.
            counterMap.put(key, index);

            ElementDecl decl = particle.getDeclaration();
            elementDeclarations.put(key, decl);
            Set group = decl.getSubstitutionGroupMembers();
            Iterator members = group.iterator();
            while (members.hasNext()) {
              ElementDecl substituteDecl = (ElementDecl)members.next();
              int fp = substituteDecl.getFingerprint();
              // Every member of a particle's substitution group is mapped to the head's counter
              // index. An occurrence of a substitute therefore counts against the head's min/max.
              // A later put for the same fingerprint replaces an earlier index.
              counterMap.put(fp, index);

              elementDeclarations.put(fp, substituteDecl);
            }

            index++;
        }
    }

    /**
    * Get the maxima array
    */

    public int[] getMaxima() {
        return maxima;
    }

    /**
    * Get the minima array
    */

    public int[] getMinima() {
        return minima;
    }

    /**
    * Get the name code array
    */

    public int[] getNameCodes() {
        return nameCode;
    }

    /**
     * Get the counter map, a map from an element fingerprint to an integer position
     * identifying the corresponding counter
     */
    public IntToIntMap getCounterMap() {
        return counterMap;
    }

    /**
     * Get the element declaration map, a map from an element fingerprint to the element declaration
     */

    public IntHashMap getDeclarationMap() {
        return elementDeclarations;
    }

    /**
     * Never returns null. A group without wildcards gets an immutable empty list.
     */
    public List getWildcards() {
        return wildcards == null ? Collections.EMPTY_LIST : wildcards;
    }

    /**
    * Check that a user-defined content model (or simple type) is a valid restriction of one stored in
    * the base type.
    */

    protected static String allSubsumes(
            UserComplexType base,
            ComplexType sub,
            SchemaCompiler compiler)
            throws SchemaException {

        // The content model of the base type must be <xs:all>

        ModelGroupParticle all = base.getAllCompositor();

        if (sub instanceof UserComplexType) {

            Particle subp = ((UserComplexType)sub).makeExtendedParticle(compiler);
            return subsumesParticle(all, subp, compiler);

        } else {    // not user-defined
            return "Type " + sub.getDescription() +
                  " is not a valid restriction of a type defined using <xs:all>";
        }
    }

    /**
     * Returns null if subp restricts the base <xs:all>, else an error message. An unknown particle
     * or group class raises AssertionError rather than returning a message.
     */
    private static String subsumesParticle(ModelGroupParticle all, Particle subp, SchemaCompiler compiler) {
        // Unwrap groups with occurrence 1..1 that contain a single particle

        while (subp instanceof ModelGroupParticle &&
                subp.getMinOccurs() == 1 && subp.getMaxOccurs() == 1 &&
                ((ModelGroupParticle)subp).getGroup().getSimplifiedContentModel().size() == 1) {

            subp = (Particle)((ModelGroupParticle)subp).getGroup().getListOfParticles(true).get(0);
        }

        if (subp instanceof ElementParticle) {
            // A lone element is wrapped in a one-particle sequence so it goes through the same
            // per-slot counting as a full sequence.
            SequenceModelGroup group = new SequenceModelGroup();
            group.addParticle(subp);
            return ((AllModelGroup)all.getGroup()).subsumesAllOrSequence(group, compiler);
        } else if (subp instanceof ModelGroupParticle) {
            ModelGroup subg = ((ModelGroupParticle)subp).getGroup();
            // The derived group's own occurrence range must lie within the base compositor's. A
            // base maxOccurs of 0 or less skips the upper-bound test.
            if (all.getMinOccurs() > subp.getMinOccurs()) {
                return "The derived type has a lower minOccurs (" + subp.getMinOccurs() + ") than the base type (" +
                        all.getMinOccurs() + ")";
            }
            if (all.getMaxOccurs() > 0 && (subp.getMaxOccurs() == -1 || all.getMaxOccurs() < subp.getMaxOccurs())) {
                return "The derived type has a greater maxOccurs (" + subp.getMaxOccurs() + ") than the base type (" +
                        all.getMaxOccurs() + ")";
            }
            if (subg instanceof AllModelGroup || subg instanceof SequenceModelGroup) {
                return ((AllModelGroup)all.getGroup()).subsumesAllOrSequence(subg, compiler);
            } else if (subg instanceof ChoiceModelGroup) {
                ChoiceModelGroup choice = (ChoiceModelGroup)subg;
                // Every branch must be a valid restriction by itself. The first failing branch is
                // reported, numbered from 1.
                int branchNr = 1;
                Iterator branches = choice.iterateParticles();
                while (branches.hasNext()) {
                    Particle branch = (Particle)branches.next();
                    String result = subsumesParticle(all, branch, compiler);
                    if (result != null) {
                        result = (branchNr == 1 ? "The first branch" : "Branch " + branchNr) +
                                " of the choice is not a valid restriction of the content model of the base type. " + result;
                        return result;
                    }
                    branchNr++;
                }
                return null;
            } else {
                throw new AssertionError("Unknown class of ModelGroup " + subg.getClass().getName());
            }

        } else if (subp instanceof ElementWildcard) {
            return "A complex type defined using 'any' cannot be validly derived from one using 'all'";
        } else {
            throw new AssertionError("Unknown class of particle " + subp.getClass().getName());
        }
    }

    /**
     * Returns null when subg is a valid restriction of this group, otherwise the first error
     * message found. Checks stop at the first failure.
     */
    private String subsumesAllOrSequence(ModelGroup subg, SchemaCompiler compiler) {

        List baseParticles = getListOfParticles(true);

        IntHashMap baseElements = new IntHashMap(baseParticles.size());
        int[] minCounters = new int[getMinima().length];
        int[] maxCounters = new int[getMinima().length];

        ElementParticle[] baseParticleArray = new ElementParticle[getMinima().length];
        for (int i=0; i<baseParticles.size(); i++) {
            ElementParticle elementParticle = (ElementParticle)baseParticles.get(i);
            baseElements.put(elementParticle.getFingerprint(), elementParticle);
            baseParticleArray[i] = elementParticle;
        }

        List derivedParticles = subg.getListOfParticles(true);

        for (int i=0; i<derivedParticles.size(); i++) {

            // Every element particle in the derived type must have been allowed for in the base type

            if (!(derivedParticles.get(i) instanceof ElementParticle)) {
                return "?Where the base type uses xs:all, the derived type must be a sequence of element particles";
            }
            ElementParticle derivedElement = (ElementParticle)(derivedParticles.get(i));
            int derivedfp = derivedElement.getFingerprint();
            // Relies on counterMap built by elaborate(), so elaborate must have run on this group
            // first. The default value means the fingerprint is neither a base element nor a
            // member of any base element's substitution group.
            int counterIndex = counterMap.get(derivedfp);
            if (counterIndex == counterMap.getDefaultValue()) {
                String clarkName = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                return "The derived type allows element " + Err.wrap(clarkName, Err.ELEMENT) +
                        " but the base type does not";
            }

            // A substitute for an element of the base type must be a global element declaration,
            // unless it has the same name as the element in the base type's content model

            if (derivedfp != baseParticleArray[counterIndex].getFingerprint() &&
                    !derivedElement.getDeclaration().isGlobal()) {
                String clarkNameD = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                String clarkNameB = compiler.getNamePool().getDisplayName(baseParticleArray[counterIndex].getFingerprint());
                return "The derived type allows element " + Err.wrap(clarkNameD, Err.ELEMENT) +
                        " but this cannot substitute for element " + Err.wrap(clarkNameB, Err.ELEMENT) +
                        " because it is a local element declaration";
            }

            // Occurrences are summed per base slot, because several derived particles may land on
            // the same slot. Example: base a(2..3), derived a(1..2), a(1..2) gives minimum 2,
            // which passes, and maximum 4, which fails against 3.
            minCounters[counterIndex] += derivedElement.getMinOccurs();
            // -1 means unbounded
            if (derivedElement.getMaxOccurs() == -1) {
                if (baseParticleArray[counterIndex].getMaxOccurs() != -1) {
                    String clarkName = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                    return "The derived type unlimited occurrences of element " + Err.wrap(clarkName, Err.ELEMENT) +
                            " but the base type does not";
                }
            } else {
                maxCounters[counterIndex] += derivedElement.getMaxOccurs();
                int baseMax = baseParticleArray[counterIndex].getMaxOccurs();
                if (baseMax != -1 && maxCounters[counterIndex] > baseMax) {
                    String clarkName = compiler.getNamePool().getDisplayName(baseParticleArray[counterIndex].getFingerprint());
                    return "The derived type allows more occurrences (" + maxCounters[counterIndex] + ") of element " +
                            Err.wrap(clarkName, Err.ELEMENT) + " than the base type allows (" + baseMax + ")";
                }
            }

            ElementDecl baseElement = baseParticleArray[counterIndex].getDeclaration();
            String err = UserComplexType.elementParticleMatches(
                    baseElement, derivedElement.getDeclaration(), compiler);
            if (err != null) {
                return err;
            }

            try {
                derivedElement.getDeclaration().getType().checkTypeDerivationIsOK(
                    baseElement.getType(), baseElement.getType().getBlock());
            } catch (SchemaException err2) {
                String clarkName = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                return "The type of element " + Err.wrap(clarkName, Err.ELEMENT) +
                        " in the derived type is not validly derived from the type of the corresponding element in the base type";
            }
        }

        // Check that all required elements are mentioned the necessary number of times

        for (int i=0; i<baseParticles.size(); i++) {
            if (minCounters[i] < baseParticleArray[i].getMinOccurs()) {
                String clarkName = compiler.getNamePool().getDisplayName(baseParticleArray[i].getFingerprint());
                if (minCounters[i] == 0) {
                    return "Element " + Err.wrap(clarkName, Err.ELEMENT) +
                            " is mandatory in the base type, but is not permitted in the derived type";
                } else {
                    return "Element " + Err.wrap(clarkName, Err.ELEMENT) + " allows a smaller number of occurrences (" +
                            minCounters[i] + ") in the derived type than the minimum required by the base type (" +
                            baseParticleArray[i].getMinOccurs() + ")";
                }
            }
        }

        return null;

    }


}
