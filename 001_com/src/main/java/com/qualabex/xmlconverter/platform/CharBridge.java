/*
 * Exposes a ByteBridge as a UTF-8 character pipe, forwarding cancellation, finishing, the
 * controller and delayed release to it.
 */
package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.interfaces.ICancellable;
import com.qualabex.xmlconverter.interfaces.IConversionController;
import com.qualabex.xmlconverter.interfaces.IConversionControllerNotifier;
import com.qualabex.xmlconverter.interfaces.IFinishable;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class CharBridge implements ICancellable, IFinishable, IConversionControllerNotifier {

	private ByteBridge m_delegate;
	
	public CharBridge(Configuration cfg) {	
		m_delegate = new ByteBridge(cfg);
	}
	
	public void cancel(Throwable t) {
		m_delegate.cancel(t);
	}

	public void finished() throws IOException {
		m_delegate.finished();
	}

	public void setConversionController(IConversionController controller) {
		m_delegate.setConversionController(controller);
	}

	/**
	 * Each call wraps the shared byte stream in a new decoder, which may read bytes ahead, so get
	 * one Reader and keep it.
	 */
	public Reader getReader() throws UnsupportedEncodingException {
		return new InputStreamReader(m_delegate.getInputStream(), "UTF-8");
	}

	/**
	 * Characters reach the bridge only when the writer flushes or closes; closing it also closes
	 * the bridge's write side.
	 */
	public Writer getWriter() throws UnsupportedEncodingException {
		return new OutputStreamWriter(m_delegate.getOutputStream(), "UTF-8");
	}

	public void setDelayRelease(boolean value) {
		m_delegate.setDelayRelease(value);
	}
}
