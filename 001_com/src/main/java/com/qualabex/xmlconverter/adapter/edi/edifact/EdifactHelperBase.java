/*
 * Gives EDIFACT-wide answers to the generic dialect helper queries: both overridden flags report
 * true, and a mandatory flag maps to Requirement.Mandatory, otherwise Requirement.Optional.
 */
package com.qualabex.xmlconverter.adapter.edi.edifact;

import com.qualabex.xmlconverter.adapter.edi.DialectHelper;
import com.qualabex.xmlconverter.meta.Requirement;

public abstract class EdifactHelperBase extends DialectHelper {

    protected EdifactHelperBase() {
    }

    @Override
    public boolean do100Limit() {
        return true;
    }

    @Override
    public boolean atCountIncreasesPos() {
        return true;
    }

    @Override
    public Requirement getRequirement(boolean mandatory) {
        return mandatory ? Requirement.Mandatory : Requirement.Optional;
    }
}
