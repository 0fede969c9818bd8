/*
 * Builds a binary encoding in an in-memory byte stream. Variable-length unsigned numbers come from
 * IntegerEncoderDecoder, and fixed-width floats and coordinates come from EncoderHelper. Signed
 * numbers, strings and buffers are built from these pieces, and the string layout depends on the
 * index binary version given at construction. Callers write values in the order the reader
 * expects, then take the bytes with getResult, and can reuse the instance after reset.
 */
package com.algolia.search;

import com.algolia.internal.EncoderHelper;
import com.algolia.internal.IntegerEncoderDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Serializer {
	private ByteArrayOutputStream output;
	private int indexBinaryVersion;
	/**
	 * An 8-byte scratch array shared by every fixed-width write: doubles use 8 bytes, floats 4,
	 * and coordinate pairs 7.
	 */
	private byte[] tmp;
	Serializer(int initialSize, int indexBinaryVersion) {
		this.output = new ByteArrayOutputStream(initialSize);
		this.indexBinaryVersion = indexBinaryVersion;
		tmp = new byte[8];
	}

	/**
	 * Same as the two-argument constructor with a starting capacity of 1024 bytes.
	 */
	Serializer(int indexBinaryVersion) {
		this.output = new ByteArrayOutputStream(1024);
		this.indexBinaryVersion = indexBinaryVersion;
		tmp = new byte[8];
	}

  /**
   * Returns the live stream itself, so bytes written to it directly join the encoding.
   */
  final ByteArrayOutputStream getOutput() {
    return output;
  }

	final byte[] getResult() {
		return output.toByteArray();
	}

	final Serializer reset() {
		output.reset();
		return this;
	}

	final int size() {
		return output.size();
	}

	/**--- Java Primitive types ---**/
	public final void writeBuffer(byte[] buffer) throws IOException {
		// The length is stored plus one, so 0 marks null and 1 marks an empty array. A 3-byte
		// buffer writes 4 and then its bytes.
		if (buffer == null) {
			writeUnsignedInteger(0);
		} else {
			writeUnsignedInteger(buffer.length + 1);
			output.write(buffer);
		}
	}
	
  final void writeBuffer(ByteArrayOutputStream toWrite) throws IOException {
    if (toWrite == null) {
      writeUnsignedInteger(0);
    } else {
      // Uses the same plus-one length prefix as the array variant, then copies the whole stream.
      writeUnsignedInteger(toWrite.size() + 1);
      toWrite.writeTo(output);
    }
  }

	final void writeBufferRaw(byte[] buffer) throws IOException {
		output.write(buffer);
	}

	public final void writeByte(byte b) {
		output.write(b);
	}

	/**
	 * A char is stored as its UTF-16 code unit in the variable-length unsigned form, not as two
	 * fixed bytes.
	 */
	public final void writeChar(char ch) throws IOException {
		writeUnsignedInteger((int) ch);
	}

	public final void writeDouble(double d) {
		EncoderHelper.encodeDouble(d, tmp);
		output.write(tmp, 0, 8);
	}

	public final void writeFloat(float d) {
		EncoderHelper.encodeFloat(d, tmp);
		output.write(tmp, 0, 4);
	}

	/**
	 * A sign byte (0 for non-negative, 1 for negative) comes first, then the magnitude unsigned;
	 * -5 writes 1, then 5.
	 */
	public final void writeInteger(int i) throws IOException {
		if (i >= 0) {
			writeByte((byte)0);
			writeUnsignedInteger(i);
		} else {
			writeByte((byte)1);
			writeUnsignedInteger(-i);
		}
	}

	public final void writeLatitudeLongitude(double latitude, double longitude) {
		EncoderHelper.encodeLatitudeLongitude(latitude, longitude, tmp);
		output.write(tmp, 0, 7);
	}

	public final void writeLong(long l) throws IOException {
		if (l >= 0) {
			writeByte((byte)0);
			writeUnsignedLong(l);
		} else {
			writeByte((byte)1);
			writeUnsignedLong(-l);
		}
	}

	public final void writeString(String str) throws IOException {
		// From version 4 on, strings use the plus-one length with 0 for null. Older versions write
		// the bare length.
		if (indexBinaryVersion >= 0x04) {
			if (str == null) {
				writeUnsignedInteger(0);
			} else {
				writeUnsignedInteger(str.length() + 1);
				for (int i = 0; i < str.length(); i++) {
					writeChar(str.charAt(i));
				}
			}
		} else {
			writeUnsignedInteger(str.length());
			for (int i = 0; i < str.length(); i++) {
				writeChar(str.charAt(i));
			}
		}
	}

	public final void writeUnsignedInteger(int i) throws IOException {
		IntegerEncoderDecoder.encode32(output, i);
	}

	/**
	 * Writes exactly numberOfBytes bytes, lowest first, each shifted by -128. For 300 in 2 bytes:
	 * 44 gives -84, then 1 gives -127. With only 1 byte, a remainder of 1 is left over and
	 * triggers the exception.
	 */
	final void writeUnsignedIntegerFull(int i, int numberOfBytes) throws IOException {
		if (i < 0) throw new IOException("Invalid integer value: " + i);
		int v = i;
    for (int pos = 0; pos < numberOfBytes; ++pos) {
      writeByte((byte) ((v % 256) - 128));
      v /= 256;
    }
    if (v > 0) throw new IOException("Integer:" + v + " is too big for " + numberOfBytes + " bytes encoding");
	}

	public final void writeUnsignedLong(long i) throws IOException {
		IntegerEncoderDecoder.encode64(output, i);
	}

	final void writeBufferRaw(byte[] buffer, int off, int len) {
		output.write(buffer, off, len);
	}

	final void writeBufferRaw(Deserializer deserializer) {
		// Copies the deserializer's bytes from its buffer position, with a count of its size minus
		// its position.
		output.write(deserializer.getBuffer(), deserializer.getBufferPosition(), deserializer.size() - deserializer.getPosition());
	}

	public final void writeBuffer(byte[] buffer, int off, int len) throws IOException {
		if (buffer == null) {
			writeUnsignedInteger(0);
		} else {
			// The range is checked before the length prefix is written, so a rejected call adds
			// nothing to the output.
			if (off + len > buffer.length || off < 0 || len < 0) throw new IOException("Invalid offset(" + off + ")/length(" + len + ") for buffer of size=" + buffer.length);
			writeUnsignedInteger(len + 1);
			output.write(buffer, off, len);
		}
	}
}
