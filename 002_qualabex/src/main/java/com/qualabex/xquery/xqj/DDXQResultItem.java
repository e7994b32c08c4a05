package com.qualabex.xquery.xqj;

import java.util.Properties;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQResultItem;

/**
 * An implementation of the XQResultItem
 */
public class DDXQResultItem extends DDXQAbstractItem implements XQResultItem {

    /**
     * Creates a result item belonging to a result sequence.
     * 
     * @param parent
     *            The result sequence this item belongs to.
     * @param item
     *            The item to be contained within the sequence.
     */
    DDXQResultItem(DDXQResultSequence parent, Object item) {
        // The parent must be a DDXQResultSequence, because getSerializationParameters casts it to
        // that type.
        super(parent, item);
    }

    // XQJ INTERFACE:
    /*
     * (XQJ Javadoc omitted/inherited)
     * 
     * @see javax.xml.xquery.XQResultItem#getConnection()
     */
    public XQConnection getConnection() throws XQException {
        checkClosed();
        // Climbs three parent levels from this item; the cast assumes the third is the connection.
        return (XQConnection)getParentContext().getParentContext().getParentContext();
    }
    
    
    /* (non-Javadoc)
     * @see com.qualabex.xquery.xqj.DDXQAbstractItem#getClosedErrorIdentifier()
     */
    protected String getClosedErrorIdentifier() {
        // Error identifier reported by checkClosed once this item is closed.
        return "XQJ0010";
    }
    
    
    
    
    /* (non-Javadoc)
     * @see com.qualabex.xquery.xqj.DDXQAbstractItem#getSerializationParameters(java.util.Properties)
     */
    protected Properties getSerializationParameters(Properties props) {
        // delegate to the parent result sequence
        return ((DDXQResultSequence)parent).getSerializationParameters(props);
    }

}
