/*
 * Copies a source document unchanged to a result. transform builds a pipeline configuration,
 * obtains a serializer receiver for the result using the controller's output properties, and puts
 * a namespace reducer in front of that receiver. It then pushes the source through a Sender.
 * Errors raised while sending reach the caller as XPathException, which is a TransformerException
 * subtype.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.event.NamespaceReducer;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.event.Receiver;
import com.qualabex.xquery.saxon.event.Sender;
import com.qualabex.xquery.saxon.event.SerializerFactory;
import com.qualabex.xquery.saxon.trans.XPathException;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

class CustomIdentityTransformer extends Controller {

    protected CustomIdentityTransformer(Configuration config) {
        super(config);
    }

    public void transform(Source source, Result result, ErrorListener errorListener)
    throws TransformerException {
        PipelineConfiguration pipe = makePipelineConfiguration();
        // Validation errors met while sending are recovered from rather than ending the copy.
        pipe.setRecoverFromValidationErrors(true);
        try {
            SerializerFactory sf = getConfiguration().getSerializerFactory();
            Receiver receiver = sf.getReceiver(result, pipe, getOutputProperties());
            NamespaceReducer reducer = new NamespaceReducer();
            reducer.setUnderlyingReceiver(receiver);
            // The caller's error listener is set on the pipe before the Sender is built from it.
            pipe.setErrorListener(errorListener);
            Sender sender = new Sender(pipe);            
            sender.send(source, reducer, true);
        } catch (XPathException e) {
            // transformation errors are passed on to the caller
            throw e;
        }
    }

}
