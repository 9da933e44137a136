package com.allafen.ktmykaddroid;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class KeystreamInputStream extends FilterInputStream {

	private byte[] b1 = new byte[1];
	DecryptingInputStream container;

	public KeystreamInputStream(final InputStream in1, final DecryptingInputStream container) {
		super(in1);
		this.container = container;
	}

	public boolean markSupported() {
		return false;
	}

	public synchronized int read() throws IOException {
		return read(b1, 0, 1) != -1 ? b1[0] & 0xFF : -1;
	}

	public int read(final byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(final byte[] b, final int off, final int len) throws IOException {
		final int l = super.read(b, off, len);
		if (l > 0) {
			container.applyKeystream(b, off, l);
		}
		return l;
	}
}
