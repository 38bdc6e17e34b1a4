package com.weltero.tpcontrol.tp4.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes one kind of value to an untagged binary stream and reads it back. The reader takes the
 * fields purely by position, so both methods of an implementation must list the same fields in the
 * same order with the same widths.
 */
public interface Marshaller<T> {

  void marshall(DataOutputStream out, T value) throws IOException;

  T unmarshall(DataInputStream in) throws IOException;
}
