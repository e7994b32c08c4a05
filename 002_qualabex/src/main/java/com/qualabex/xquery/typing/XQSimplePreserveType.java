/*
 * Preserved element type with only a declaration and null content and attributes.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.ElementDeclaration;

class XQSimplePreserveType extends com.qualabex.xquery.typing.XQPreserveType {
    XQSimplePreserveType(ElementDeclaration decl) {
        super(decl, null, null);
    }
}
