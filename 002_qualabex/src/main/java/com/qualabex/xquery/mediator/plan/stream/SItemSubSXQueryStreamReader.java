/*
 * Wraps the xsr stream reader of a streaming SItem in a SubXQueryStreamReader, passing
 * nextAlreadyRead through unchanged.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.stream.SubXQueryStreamReader;

class SItemSubSXQueryStreamReader extends SubXQueryStreamReader {
    public SItemSubSXQueryStreamReader(SItem sitem, boolean nextAlreadyRead) {
        super(sitem.xsr, nextAlreadyRead);
    }
}
