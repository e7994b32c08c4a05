package com.qualabex.xmlconverter.platform;

// Package-private class

class ByteBuffer {

	/**
	 * Unread bytes are m_buffer[m_offset, m_offset + m_len).
	 */
	private byte[] m_buffer;
	private int m_offset;
	private int m_len;
	
	public ByteBuffer() {
		this(16);
	}
	
	public ByteBuffer(int size) {
		m_buffer = new byte[size];
	}
	
	public int getLength() {
		return m_len;
	}
	
	/**
	 * required is the number of extra bytes to make room for, beyond the current m_len.
	 */
	public void ensureCapacity(int required) {
		if (m_offset + m_len + required <=  m_buffer.length) {
			return; // No need to move or allocate, we have enough capacity.
		}
		// If we can fit in the existing buffer by moving the data to its start,
		// then do that and stop.
		if (m_len + required <= m_buffer.length) {
			System.arraycopy(m_buffer, m_offset, m_buffer, 0, m_len);
			m_offset = 0;
			return;
		}
		// Finally allocate a new buffer, at least double-sized
		int size = Math.max(required+m_len, m_buffer.length*2);
		byte[] newbytes = new byte[size];
		System.arraycopy(m_buffer, m_offset, newbytes, 0, m_len);
		m_buffer = newbytes;
		m_offset = 0;
	}
	
	// Appends a block of bytes to this buffer.
	public void write(byte[] data, int offset, int len) {
		ensureCapacity(len);
		System.arraycopy(data, offset, m_buffer, m_len + m_offset, len);
		m_len += len;			
	}
	
	public void write(int data) {
		ensureCapacity(1);
		m_buffer[m_offset+m_len] = (byte)data;
		m_len++;
	}
	
	// Copies bytes out of this buffer, advancing the offset and decrementing the size.
	public int read(byte[] buffer, int offset, int len) {
		// Returns 0, not -1, when the buffer is empty.
		int toConsume = Math.min(len, m_len);
		if (toConsume <= 0)
			return 0;
		System.arraycopy(m_buffer, m_offset, buffer, offset, toConsume);
		m_offset += toConsume;
		m_len -= toConsume;
		return toConsume;
	}

}
