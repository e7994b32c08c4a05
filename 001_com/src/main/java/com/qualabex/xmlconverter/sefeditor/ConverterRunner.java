/*
 * Runs one conversion to XML and lets another thread cancel it while it runs.
 * runToXmlWithBackmapping builds a converter, registers this object as its listener and converts.
 * Each listener callback checks the stop flag and throws ConverterStopException to unwind the
 * conversion. A busy flag, read and written only under this object's monitor, allows one
 * conversion at a time. cancel is one-way: nothing resets m_stop, so a cancelled runner never
 * converts again.
 */
package com.qualabex.xmlconverter.sefeditor;

import com.qualabex.xmlconverter.Converter;
import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.edi.EDIConverterListener;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.SegmentDetails;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class ConverterRunner implements EDIConverterListener 
{
	/**
	 * Volatile so the converting thread sees a cancel from another thread in its callbacks without
	 * taking the lock.
	 */
	private volatile boolean m_stop = false;
	private boolean m_busy = false;
	
	public ConverterRunner()
	{
		super();
	}
	
	public void runToXmlWithBackmapping(String inputUrl, String converterUrl, String outputUrl) throws ConverterException
	{
		synchronized (this) 
		{
			// A second call made while a conversion runs returns at once rather than waiting for
			// the first to finish.
			if (m_busy)
				return;
			if (m_stop)
				return;
			m_busy = true;
		}
	
		try
		{
			StreamSource source = new StreamSource(inputUrl);
			StreamResult result = new StreamResult(outputUrl);
			Converter converter = new ConverterFactory().newConvertToXML(converterUrl);
			// Registering this runner as the listener is what lets cancel take effect, since every
			// callback below tests m_stop.
			converter.getConfiguration().setConverterListener(this);
			// The property is set with an empty string as its value.
			converter.getConfiguration().setProperty("com.ellefen.xmlconverter.backmapping", "");
			converter.convert(source, result);
		}
		catch (ConverterStopException cse) {
			// Silently ignore
		} catch (ConverterException ce) {
			// Once cancel has been called, any ConverterException is dropped; only failures of a
			// run that was not cancelled reach the caller.
			if (!m_stop) {
				throw ce;
			}
		} finally {
			// The busy flag is cleared even when the conversion throws, so a later call can run
			// unless the runner was cancelled.
			synchronized (this)
			{
				m_busy = false;
			}
		}
	}

	public void cancel() 
	{
		synchronized (this) 
		{
		  m_stop = true;
		}
	}
	
	public void endGroup(SegmentDetails groupDetails) 
	{
		if (m_stop) 
		  throw new ConverterStopException();
	}

	public void endInterchange(SegmentDetails interchangeDetails) 
	{
		if (m_stop) 
		  throw new ConverterStopException();
	}

	public void endMessage(SegmentDetails messageDetails) 
	{
		if (m_stop) 
		  throw new ConverterStopException();
	}

	public int invalidCharacter(char invalidCharacter, String message) 
	{
		if (m_stop) 
		  throw new ConverterStopException();
		return -1;
	}

	public void processSegment(SegmentDetails segmentDetails) 
	{
		if (m_stop) 
		  throw new ConverterStopException();
	}

	public void startGroup(SegmentDetails groupDetails) 
	{
		if (m_stop) 
		  throw new ConverterStopException();
	}

	public void startInterchange(SegmentDetails interchangeDetails) 
	{
		if (m_stop) 
		  throw new ConverterStopException();
	}

	public void startMessage(SegmentDetails messageDetails) 
	{
		if (m_stop) 
		  throw new ConverterStopException();
	}

	public String unknownCodelistValue(String dataElement, int lineno, int column, int subelementno, int elementno, String value, String codelistName)
	{
		if (m_stop) 
		  throw new ConverterStopException();
		return null;
	}

	/**
	 * Reported errors are rethrown and end the conversion; warning below only checks for a stop
	 * and otherwise returns.
	 */
	public void error(ConverterException exception) throws ConverterException 
	{
		if (m_stop) 
		  throw new ConverterStopException();
		throw exception;
	}

	public void fatalError(ConverterException exception) throws ConverterException 
	{
		if (m_stop) 
		  throw new ConverterStopException();
		throw exception;
	}

	public void warning(ConverterException exception) throws ConverterException 
	{
		if (m_stop) 
		  throw new ConverterStopException();
	}
}
