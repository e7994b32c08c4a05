package com.qualabex.xmlconverter.adapter.edi;

/**
 * Something that holds the runtypes of the components below it.
 */
public interface RuntypeParent {

    /**
     * @return the number of components.
     */
    int getChildCount();

    /**
     * @param sub the position of the component, from 1
     * @return the component, or null past the end.
     */
    Runtype get(int sub);
}
