package com.allafen.ktmykaddroid;

import java.util.zip.Inflater;

public class DecodingInflater extends Inflater {

	DecryptingInputStream container;

	public DecodingInflater(DecryptingInputStream container) {
		super(false);
		this.container = container;
	}

	public void setInput(final byte[] array, final int off, final int len) {
		container.applyKeystream(array, off, len);
		super.setInput(array, off, len);
	}
}
