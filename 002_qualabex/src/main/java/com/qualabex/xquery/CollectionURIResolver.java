package com.qualabex.xquery;

import java.util.Iterator;

import javax.xml.transform.TransformerException;

/**
  * Interface implemented by objects that resolve collection URIs.
  *
  *
  */

public interface CollectionURIResolver {

    /**
      * Resolve a collection URI to an <CODE>Iterator</CODE> over the
      * URIs of the documents in the collection.
      *
      * @param href The collection URI specified in the query.
      * @param baseUri The base URI of the query.
      * @return An <CODE>Iterator</CODE> over the URIs of the documents in the
      *       collection.
      */
    Iterator resolve(String href, String baseUri) throws TransformerException;

}
