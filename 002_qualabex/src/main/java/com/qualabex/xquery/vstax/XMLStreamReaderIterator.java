/*
 * Walks a fixed array of StAX readers one at a time, with a factory for arrays and one for lists.
 * Each call to next returns the following reader, and null once the array is used up.
 */
package com.qualabex.xquery.vstax;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A helper iterator class that allows going over the elements of list of XMLStreamReaders. 
 */
public abstract class XMLStreamReaderIterator
{
  public abstract XMLStreamReader next()
    throws XMLStreamException;
  
  public static XMLStreamReaderIterator iterator(List l)
  {
    // Passing an empty typed array makes toArray return a new XMLStreamReader array of the list's
    // size. A list element of another type makes toArray throw ArrayStoreException.
    return new ArrayIterator((XMLStreamReader[]) l.toArray(EmptyArray));
  }
  
  public static XMLStreamReaderIterator iterator(XMLStreamReader[] arr)
  {
    return new ArrayIterator(arr);
  }
  
  private static final XMLStreamReader[] EmptyArray = new XMLStreamReader[0];

  private static class ArrayIterator
    extends XMLStreamReaderIterator
  {
    private XMLStreamReader[] arr;
    private int arrIx;
    
    public ArrayIterator(XMLStreamReader[] arr)
    {
      // A null array is treated like an empty one, so the first next call returns null.
      this.arr = (arr == null ? EmptyArray : arr);
      this.arrIx = 0;
    }
    
    public XMLStreamReader next()
    {
      // End of input is signalled by null rather than by an exception.
      if (arrIx >= arr.length)
        return null;
      return arr[arrIx++];
    }
  }  
}
