package com.qualabex.xmlconverter.exception;

import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.util.List;

/**
 * Exception thrown when the PDS file loader fails to locate the requested
 * PDS file.
 */
public class PdsSearchException
    extends ConverterException
{
    private static final long serialVersionUID = -4146717669826454686L;

    List<String> m_searchList;

    /**
     * Create a new instance.
     *
     * @param introMessage initial part of exception message.
     * @param searchList list of names searched as part of
     * attempting to find a requested PDS file.
     */
    public PdsSearchException(String introMessage, List<String> searchList)
    {
        // The message is built from the list before it is stored; the list is kept as passed, not
        // copied.
        super(buildCompleteMessage(introMessage, searchList));
        m_searchList = searchList;

    }

    /**
     * Create a new instance.
     *
     * @param introMessage initial part of exception message.
     * @param searchList list of names searched as part of
     * attempting to find a requested PDS file.
     * @param cause cause of this exception, if any
     */
    public PdsSearchException(String introMessage, List<String> searchList, Throwable cause)
    {
        super(buildCompleteMessage(introMessage, searchList), cause);
        m_searchList = searchList;
    }

    /**
     * Return search list for later retrieval
     *
     * @return search list of file names that were tried
     */
    public List<String> getSearchList()
    {
        // Returns the stored list itself.
        return m_searchList;
    }

    /**
     * Utility method used for constructor.
     *
     * @param introMessage initial part of exception message.
     * @param searchList list of names searched as part of
     * attempting to find a requested PDS file.
     *
     * @return complete message
     */
    public static String buildCompleteMessage(String introMessage,
                                              List<String> searchList)
    {
        StrBuilder completeMessage = new StrBuilder();

        completeMessage.append(introMessage);
        // Entries are numbered from 1, each on its own tab-indented line: intro "Not found" with
        // ["a","b"] gives "Not found\n\t1: a\n\t2: b". An empty list leaves just the intro;
        // searchList must not be null.
        int i = 0;
        for(String element : searchList) {
            completeMessage.append("\n\t");
            i++;
            completeMessage.append(i);
            completeMessage.append(": ");
            completeMessage.append(element);
        }
        return completeMessage.toString();
    }
}
