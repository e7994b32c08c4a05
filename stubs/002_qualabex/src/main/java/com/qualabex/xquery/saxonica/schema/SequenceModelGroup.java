// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

/**
 * A sequence model group.
 */

public class SequenceModelGroup extends ModelGroup {

    /**
     * Add a particle at the end of the sequence
     */

    public void addParticle(Particle particle) {
        contentModel.add(particle);
    }

}
