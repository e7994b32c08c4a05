/*
 * Connects a producer thread that writes bytes to a consumer thread that reads them, like a pipe
 * with an elastic buffer. Writes go through the output stream into an in-memory array whose unread
 * part lies between a low and a high water mark. Once the buffer would exceed the configured
 * maximum, later bytes spill to a temporary file, and the reader drains the array before the file,
 * so order is kept. Both streams share this state under the output stream's monitor, with wait and
 * notifyAll handing control between the two sides. A failure or cancellation is recorded once and
 * reaches the reader as an IOException, while controller callbacks report the close and any
 * errors.
 */
package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.ICancellable;
import com.qualabex.xmlconverter.interfaces.IConversionController;
import com.qualabex.xmlconverter.interfaces.IConversionControllerNotifier;
import com.qualabex.xmlconverter.interfaces.IFinishable;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.File;
import java.io.IOException;

public class ByteBridge implements ICancellable, IFinishable, IConversionControllerNotifier {
	
	private BridgeInputStream m_bis = new BridgeInputStream();
	private BridgeOutputStream m_bos = new BridgeOutputStream();
	/**
	 * Holds the unread bytes from m_lwm up to m_hwm; it starts empty, so the first non-empty write
	 * grows it to at least 4 KB.
	 */
	private byte[] m_buf = new byte[0];
    private int m_lwm = 0, m_hwm = 0;
    private java.io.InputStream m_tempIS;
    private java.io.OutputStream m_tempOS;
    /**
     * Bytes written to and read from the temp file; their difference is what remains there.
     */
    private int m_tempFileLwm = 0, m_tempFileHwm = 0;
	private File m_tempFile;
	/**
	 * True when the maximum buffer size is -1 (no limit), and also set once a temp file cannot be
	 * made under a lenient policy.
	 */
	private boolean m_ignoreBufferSizeLimit;

    /**
     * First recorded failure or cancellation cause; once set, writes rethrow it and reads throw it
     * wrapped after whatever data is still held.
     */
    private Throwable m_writeException = null;
    /**
     * m_readClosed is set by release and makes reads return end of stream and writes discard their
     * bytes; m_writeClosed is set when the output stream closes and lets readers reach end of
     * stream once the data is drained.
     */
    private boolean m_readClosed, m_writeClosed;
	/**
	 * When true, finished closes the output side but leaves the data for the reader instead of
	 * releasing it.
	 */
	private boolean m_delayRelease;
	private IConversionController m_conversionController;
	private Configuration m_cfg;

    public ByteBridge(Configuration cfg) {
    	m_cfg = cfg;
    	if (m_cfg.getMaxBufferSize() == -1) {
    		m_ignoreBufferSizeLimit = true;
    	}
    	else {
    		m_ignoreBufferSizeLimit = false;
    	}
    }
    
    /**
     * Uses a shared default Configuration built with a null argument.
     */
    public ByteBridge() {
    	this(s_simpleConfiguration);
    }
    
    /**
     * Releases the buffer and temp file if the bridge is collected without having been closed; no
     * lock is taken here.
     */
    public void finalize() {
    	if (m_bos != null) {
    		m_bos.release();
    	}
    }
    
    public java.io.InputStream getInputStream() {
    	return m_bis;
    }

    public java.io.OutputStream getOutputStream() {
    	return m_bos;
    }
    
    /**
     * Keeps only the first exception and wakes waiting readers, which throw it once no buffered
     * data remains; unlike cancel, it keeps the data.
     */
    public void setException(Throwable t) {
    	synchronized (m_bos) {
	    	if (m_writeException == null) {
	    		m_writeException = t;
	    	}
	    	m_bos.notifyAll();
	    }
    }
    
    // Interface IConversionControllerNotifier
    
    public void setConversionController(IConversionController controller) {
    	m_conversionController = controller;
    }
    
    public void setDelayRelease(boolean value) {
    	m_delayRelease = value;
    }
    
    /**
     * Tears down both sides: drops the controller so no callbacks follow, discards the data and
     * temp file, then marks the write side closed; any error, including a recorded exception
     * rethrown by close, is swallowed.
     */
    public void close() {
        synchronized (m_bos) {
	        try {
	        	m_conversionController = null;
	        	m_bos.release();
	            m_bos.fclose();
	        	m_bos.close();
	        }
	        catch (Exception e) {
	        }
        }
    }

	// Interface IFinishable
	public void finished() throws IOException {
    	// Closing the write side lets readers reach end of stream; unless delayed release is set,
    	// the data is then released, so a reader still waiting sees end of stream instead of the
    	// remaining bytes.
    	m_bos.close();
    	if (!m_delayRelease) {
    		synchronized (m_bos) {
    			m_bos.release();
    			m_bos.notifyAll();
    		}
    	}
	}
    
	private boolean m_alreadyClosed;
	/**
	 * Reports the write-side close to the controller at most once, guarded by m_alreadyClosed.
	 */
	public void onBosClosed() throws ConverterException {
		if (m_alreadyClosed) {
			return;
		}
		m_alreadyClosed = true;
		if (m_conversionController != null) {
			m_conversionController.bosClosed(this);
		}
	}

	/**
	 * Clears the controller before calling it, so the error is reported once even if the callback
	 * leads back here.
	 */
	public void onException(Exception e) {
		if (m_conversionController != null) {
			IConversionController temp = m_conversionController;
			m_conversionController = null;
			temp.conversionException(this, e);
		}
	}
	
	// Interface ICancellable allows this object to be cancelled
	public void cancel(Throwable e) {
		// Cleared first, so no controller callback runs during or after the cancellation.
		m_conversionController = null;
		synchronized (m_bos) {
			if (m_writeException != null) {  // Only allow one cancellation
				return;
			}
			// Unlike setException, cancellation discards buffered data, so readers throw at once
			// instead of draining first.
			m_writeException = e;
			m_bos.release();
			m_bos.notifyAll();
		}		
	}

    /**
     * Static, because the no-argument constructor must pass it to this(...), where instance fields
     * cannot be used.
     */
    private static final Configuration s_simpleConfiguration = new Configuration(null);


    // Private classes.

    private class BridgeInputStream extends java.io.InputStream {

        /**
         * Each call forwards to the output stream's synchronized methods, so both sides share one
         * lock and one set of marks.
         */
        public int available() throws IOException {
            return m_bos.favailable();
        }

        /**
         * Closing the reader releases the bridge; the writer's later bytes are then discarded.
         */
        public void close() throws IOException {
            m_bos.fclose();
        }

        public int read() throws IOException {
            return m_bos.fread();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return m_bos.fread(b, off, len);
        }

        public int read(byte[] b) throws IOException {
            return m_bos.fread(b, 0, b.length);
        }
            
    }

    private class BridgeOutputStream extends java.io.OutputStream {
    	
    	/**
    	 * Counts unread bytes in memory plus in the temp file, or 0 once released; with none left
    	 * and a recorded exception, it throws instead of returning 0.
    	 */
    	private synchronized int favailable() throws IOException {
            int avail = 0;
            if (!m_readClosed) {
                avail = (m_hwm - m_lwm) + (m_tempFileHwm - m_tempFileLwm);
            }
            notifyAll();
            if (avail == 0 && m_writeException != null) {
            	// No data left plus exception encountered : bubble the exception
                throw wrappedException(Translate.format("io.bridge!2"), m_writeException);
            }
            return avail;	
    	}
		
    	private synchronized void fclose() throws IOException {
    		
    		// Graceful shutdown just releases, to cleanup temp file.
    		release();
    		notifyAll();
    	}
    	
    	/**
    	 * Blocks until one byte, end of stream or an error is available.
    	 */
    	private synchronized int fread() throws IOException {
            int c = -1;
            while (true) {
                if (m_readClosed) {
                    break;
                }
                if (m_lwm < m_hwm) {
                	// Use data in the buffer if present.
                    c = (m_buf[m_lwm++] + 256) & 0xff;
                    break;
                }
                else {
                    // Memory is always drained before the file; spilled bytes were written later,
                    // so this keeps the stream order.
                    if (m_tempFileLwm < m_tempFileHwm) {
                        if (m_tempIS == null) {
                            m_tempIS = new java.io.FileInputStream(m_tempFile);
                        }
                        c = m_tempIS.read();
                        m_tempFileLwm++;
                        break;
                    }
                    else if (m_writeException != null) {
                        release();
                        notifyAll();
                        throw wrappedException(Translate.format("io.bridge!2"), m_writeException);
                    }
                    else if (m_writeClosed) {
                        break;
                    }
                }

                // Writes, close and release all call notifyAll, which ends this wait; an interrupt
                // is printed and the loop checks again.
                try {
                	// Wait for available data if any is coming.
                    wait();
                }
                catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            } // End while

            // Once drained, rewinding both marks to 0 lets later writes use the whole buffer
            // without compaction.
            if (m_lwm == m_hwm && m_lwm > 0) {
                m_lwm = 0;
                m_hwm = 0;
            }
            // At end of stream the consumed temp file is closed and deleted; the reference is kept
            // if deletion fails.
            if (c == -1 && m_tempIS != null) {
                m_tempIS.close();
                m_tempIS = null;
                if (m_tempFile.delete()) {
                    m_tempFile = null;
                }
            }
            notifyAll();
            // Covers a cancellation that arrived while this reader waited: release set
            // m_readClosed, so the cause is thrown instead of a plain end of stream.
            if (m_readClosed && m_writeException != null) {
                throw wrappedException(Translate.format("io.bridge!2"), m_writeException);
            }
            return c;    		
    	}
    	
    	
    	/**
    	 * Each call copies from one source only, memory first and then the temp file, so it may
    	 * return fewer than len bytes even when more is pending.
    	 */
    	private synchronized int fread(byte[] b, int off, int len) throws IOException {
    		
            int size = -1;
            if (m_readClosed) {
                if (m_writeException != null) {
                    throw wrappedException(Translate.format("io.bridge!2"), m_writeException);
                }
                notifyAll();
                return size;
            }
            // A zero-length request returns 0 at once without blocking, as InputStream requires.
            if (len == 0) {
                size = 0;
                notifyAll();
                return size;
            }
            while (true) {
                int copy = 0;
                // If there's data in the buffer now, copy off of there.
                if (m_lwm < m_hwm) {
                    // Copies min(len, unread); for example, 100 unread and len 40 copies 40 and
                    // leaves 60.
                    copy = m_hwm - m_lwm;
                    if (len < copy) {
                        copy = len;
                    }
                    size = copy;
                    System.arraycopy(m_buf, m_lwm, b, off, size);
                    off += size;
                    len -= size;
                    m_lwm += size;
                    break;
                }
                else if (m_tempFileLwm < m_tempFileHwm) {
                    copy = m_tempFileHwm - m_tempFileLwm;
                    if (len < copy) {
                        copy = len;
                    }
                    if (m_tempIS == null) {
                        m_tempIS = new java.io.FileInputStream(m_tempFile);
                    }
                    // Reads up to len bytes from the lazily opened file and advances the file
                    // low-water mark by the count read.
                    size = m_tempIS.read(b, off, len);
                    off += size;
                    len -= size;
                    m_tempFileLwm += size;
                    break;
                }
                else if (m_writeException != null) {
                    release();
                    notifyAll();
                    throw wrappedException(Translate.format("io.bridge!2"), m_writeException);
                }
                else if (m_writeClosed) {
                    break;
                }
                try {
                    wait();
                }
                catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            } // End while

            if (m_lwm == m_hwm && m_lwm > 0) {
                m_lwm = 0;
                m_hwm = 0;
            }
            if (size == -1 && m_tempIS != null) {
                m_tempIS.close();
                m_tempIS = null;
                if (m_tempFile.delete()) {
                    m_tempFile = null;
                }
            }
            notifyAll();
            return size;
    	}

    	/**
    	 * Idempotent through m_readClosed and takes no lock of its own; it drops the buffer,
    	 * closes both temp streams and deletes the temp file, keeping the reference if deletion
    	 * fails.
    	 */
    	private void release() {
    		// Release the buffer, the temp streams and the temp file.
            if (!m_readClosed) {
                m_readClosed = true;
                m_buf = new byte[0];
                m_hwm = 0;
                m_lwm = 0;
                if (m_tempIS != null) {
                    try {
                        m_tempIS.close();
                        m_tempIS = null;
                    }
                    catch (Exception e) {
                    }
                }
                if (m_tempOS != null) {
                    try {
                        m_tempOS.close();
                        m_tempOS = null;
                    }
                    catch (Exception e) {
                    }
                }
                if (m_tempFile != null) {
                    if (m_tempFile.delete()) {
                        m_tempFile = null;
                    }
                }
            }    		
    	}
    	
        /**
         * Marks the end of writing once; if a failure was recorded, it is rethrown instead and the
         * side stays open.
         */
        public synchronized void close() throws IOException {
            if (m_writeClosed) {
                return;
            }
            if (m_writeException != null) {
                throw ConverterException.wrapAsIOException(m_writeException);
            }

            m_writeClosed = true;
            if (m_readClosed) {
                release();
            }
            // Only the writing handle on the temp file is closed; the reader keeps its own input
            // stream on the file.
            if (m_tempOS != null) {
                m_tempOS.close();
                m_tempOS = null;
            }
            try {
            	// A controller failure on close is recorded so the reader sees it too, then
            	// rethrown as an IOException.
            	ByteBridge.this.onBosClosed();
            }
            catch (com.qualabex.xmlconverter.exception.ConverterException ce) {
                if (m_writeException == null) {
                    m_writeException = ce;
                }
                throw ConverterException.wrapAsIOException(ce);
            }
            notifyAll();
        }

        public synchronized void write(byte[] b, int off, int len) throws IOException {
            if (len < 0) {
                throw new IOException(Translate.format("io.bridge!7"));
            }
            if (m_writeException != null) {
                throw ConverterException.wrapAsIOException(m_writeException);
            }
            // A recorded exception takes precedence over this silent drop.
            if (m_writeClosed) {  // Only writes when the stream hasn't been closed.
                return;
            }
            // The reader has gone, so the bytes are discarded instead of buffered.
            if (m_readClosed) {
                release();
                notifyAll();
                return;
            }

            try {
            	// Sending data to the temp file.
                if (m_tempOS != null) {
                    m_tempOS.write(b, off, len);
                    m_tempFileHwm += len;
                }
                // Data still fits in buffer starting at high water mark.
                else if (m_hwm + len <= m_buf.length) {
                    System.arraycopy(b, off, m_buf, m_hwm, len);
                    m_hwm += len;
                }
                // Data fits in the buffer if we (1) drop the low water mark and (2) copy the returned data.
                // We do this if (1) we have an offset and (2) the number of returned bytes is small.
                else if (m_lwm > 0 && len < m_buf.length - m_hwm + m_lwm && (len > m_hwm - m_lwm || m_buf.length >> 1 >= m_hwm - m_lwm)) {
                    System.arraycopy(m_buf, m_lwm, m_buf, 0, m_hwm - m_lwm);
                    m_hwm -= m_lwm;
                    m_lwm = 0;
                    System.arraycopy(b, off, m_buf, m_hwm, len);
                    m_hwm += len;
                }
                else {
                    // Room is needed for the unread bytes plus the new ones.
                    int minRequired = m_hwm - m_lwm + len;
                    
                    // Buffer increases by powers of 4.
                    int newBufferSize = m_buf.length < 4 * 1024 ? 4 * 1024 : m_buf.length << 2;

                    // Buffer must be big enough to hold returned data, so if growing isn't enough,
                    // jump to the needed size plus 12.5%.
                    if (newBufferSize < minRequired) {
                        // Example: a 4096-byte buffer with 4000 unread and len 20000 needs 24000;
                        // 16384 is too small, so the size becomes 27000.
                        newBufferSize = minRequired + (minRequired >> 3);
                    }

                    // Minimum requirement is greater than max buffer size; split the write so the
                    // buffer is filled first and the rest is written separately.
                    if (!m_ignoreBufferSizeLimit && minRequired > m_cfg.getMaxBufferSize()) {
                        // Example: with a maximum of 10000, 8000 unread and len 5000, 2000 bytes
                        // fill the buffer to 10000. The recursive write of the other 3000 finds no
                        // room and reaches the overflow handling below.
                        int safeAmt = m_cfg.getMaxBufferSize() - (m_hwm - m_lwm);
                        if (safeAmt > 0) {
                            write(b, off, safeAmt);  // Fill up the buffer.
                            write(b, off + safeAmt, len - safeAmt);  // Write the rest.
                            notifyAll();
                            return;
                        }
                    }
                    
                    if (!m_ignoreBufferSizeLimit) {
                        // Growth is capped at the maximum when the needed size still fits under
                        // it.
                        if (newBufferSize > m_cfg.getMaxBufferSize() && minRequired <= m_cfg.getMaxBufferSize()) {
                            newBufferSize = m_cfg.getMaxBufferSize();
                        }
                        if (newBufferSize > m_cfg.getMaxBufferSize()) {
                            int overflowPolicy = m_cfg.getBufferOverflowPolicy();
                            // Policy 1 forbids spilling; the thrown IOException is caught below
                            // and recorded, so the reader fails too.
                            if (overflowPolicy == 1) {
                                throw new IOException(Translate.format("io.bridge!4"));
                            }
                            if (!createTempFile()) {
                                // If no temp file can be made, temp file policy 1 fails the write;
                                // otherwise the limit is lifted for good and memory keeps growing.
                                if (m_cfg.getTempFilePolicy() == 1) {
                                    throw new IOException(Translate.format("io.bridge!5"));
                                }
                                m_ignoreBufferSizeLimit = true;
                            }
                        }
                    }
                    // Non-null here only if a temp file was just created; the bytes already in
                    // memory stay for the reader to drain first.
                    if (m_tempOS != null) {
                        m_tempOS.write(b, off, len);
                        m_tempFileHwm += len;
                    }
                    else {
                        // Unread bytes move to the start of the larger array, dropping the
                        // consumed prefix.
                        byte[] old = m_buf;
                        m_buf = new byte[newBufferSize];
                        System.arraycopy(old, m_lwm, m_buf, 0, m_hwm - m_lwm);
                        m_hwm -= m_lwm;
                        m_lwm = 0;
                        System.arraycopy(b, off, m_buf, m_hwm, len);
                        m_hwm += len;
                    }
                }
            } // End try
            catch (java.lang.RuntimeException re) {
                // The failure is recorded, readers are woken and the controller is told before the
                // rethrow, so it reaches both sides.
                m_writeException = re;
                notifyAll();
                ByteBridge.this.onException(re);
                throw re;
            }
            catch (Throwable e) {
                m_writeException = e;
                notifyAll();
                // Non-IO failures are wrapped, so callers see only an IOException or a
                // RuntimeException.
                if (!(e instanceof IOException)) {
                    IOException ioe = new IOException();
                    ioe.initCause(e);
                    e = ioe;
                }
                ByteBridge.this.onException((IOException)e);
                throw (IOException)e;
            }
            notifyAll();
        }

        public synchronized void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        /**
         * Shared one-byte array for write(int); reusing it relies on the methods being
         * synchronized.
         */
        private byte m_one[] = new byte[1];

        public synchronized void write(int b) throws IOException {
        	m_one[0] = (byte)b;
            write(m_one, 0, 1);
        }

    } // End inner class


    /**
     * Incremented on each temp file attempt that passes the simulated-failure check, even if
     * creation then fails.
     */
    public static int s_spills = 0;  // Count of spills to disk
    
    /**
     * Returns false instead of throwing so the caller can apply the temp file policy; a configured
     * simulated failure takes that path too. Both file marks restart at 0.
     */
    private boolean createTempFile() {
        try {
            if (m_cfg.getSimulateTempFileFailure()) {
                throw new IOException("Simulated temp file failure");
            }
            s_spills++;
            m_tempFile = File.createTempFile("Bridge", ".tmp");
            m_tempOS = new java.io.FileOutputStream(m_tempFile);
            m_tempFileHwm = 0;
            m_tempFileLwm = 0;
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    private IOException wrappedException(String msg, Throwable cause) {
        IOException ioe = new IOException(msg);
        ioe.initCause(cause);
        return ioe;
    }
    

    
    /**
     * Callback contract for the write side closing and for errors; the bridge itself reports
     * through IConversionController.
     */
    public static interface CloseHandler {

        public void bosClosed(ByteBridge bridge) throws IOException;

        public void bosException(Exception e);

    }
    
}
