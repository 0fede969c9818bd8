/*
 * Wraps an okio Sink so that IOExceptions from write, flush and close go to the subclass's
 * a(IOException) hook instead of the caller. The boolean field a is set on the first failure and
 * makes every later write, flush and close skip the delegate.
 */
package com.squareup.okhttp.internal;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

// After the first failing delegate call, further writes are discarded and the failure is reported once.
abstract class a_2 extends ForwardingSink {
	private boolean a;

	public a_2(Sink delegate) {
		super(delegate);
	}

	@Override
	public void write(Buffer source, long byteCount) {
		if (a) {
			// Consumes the bytes anyway, so the source buffer drains as the caller expects even
			// though nothing is written.
			source.skip(byteCount);
			return;
		}
		try {
			super.write(source, byteCount);
		}
		catch (IOException e) {
			a = true;
			a(e);
		}
	}

	@Override
	public void flush() {
		if (a) {
			return;
		}
		try {
			super.flush();
		}
		catch (IOException e) {
			a = true;
			a(e);
		}
	}

	@Override
	public void close() {
		if (a) {
			return;
		}
		try {
			super.close();
		}
		catch (IOException e) {
			a = true;
			a(e);
		}
	}

	protected abstract void a(IOException e);
}
