/*
 * Extends DataType so callers can reach the ProtoType implementing the type.
 */
package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.meta.DataType;

public interface DataTypeImpl extends DataType {

	ProtoType getImplementation();

}
