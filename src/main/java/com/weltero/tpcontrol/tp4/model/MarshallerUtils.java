package com.weltero.tpcontrol.tp4.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * Shared encodings for the marshallers. Every value starts with an int: -1 stands for null, and
 * any other value is a length, a count or an ordinal. The read methods that take a collection add
 * to the collection they are given, so a null written by the matching write method leaves it
 * unchanged.
 */
public final class MarshallerUtils {

  private static final int NULL_MARKER = -1;

  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private MarshallerUtils() {
  }

  /**
   * The byte length of the UTF-8 form, then the bytes. Unlike writeUTF, there is no 64 KB limit.
   */
  public static void writeString(DataOutputStream out, String value) throws IOException {
    if (value == null) {
      out.writeInt(NULL_MARKER);
    } else {
      byte[] bytes = value.getBytes(UTF_8);
      out.writeInt(bytes.length);
      out.write(bytes);
    }
  }

  public static String readString(DataInputStream in) throws IOException {
    int length = in.readInt();
    if (length == NULL_MARKER) {
      return null;
    }
    byte[] bytes = new byte[length];
    in.readFully(bytes);
    return new String(bytes, UTF_8);
  }

  /**
   * Stored as the ordinal, so reordering the constants of an enum changes what existing data reads
   * back as.
   */
  public static <E extends Enum<E>> void writeEnum(DataOutputStream out, E value) throws IOException {
    out.writeInt(value == null ? NULL_MARKER : value.ordinal());
  }

  public static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> enumClass) throws IOException {
    int ordinal = in.readInt();
    return ordinal == NULL_MARKER ? null : enumClass.getEnumConstants()[ordinal];
  }

  /**
   * The entry count, then each key as an int followed by its value.
   */
  public static <T> void writeIndexedMap(DataOutputStream out, Map<Integer, T> map,
      Marshaller<T> marshaller) throws IOException {
    if (map == null) {
      out.writeInt(NULL_MARKER);
    } else {
      out.writeInt(map.size());
      for (Map.Entry<Integer, T> entry : map.entrySet()) {
        out.writeInt(entry.getKey());
        marshaller.marshall(out, entry.getValue());
      }
    }
  }

  public static <T> void readIndexedMap(DataInputStream in, Map<Integer, T> map,
      Marshaller<T> marshaller) throws IOException {
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      int key = in.readInt();
      map.put(key, marshaller.unmarshall(in));
    }
  }

  /**
   * The entry count, then each key as a string followed by its value.
   */
  public static <T> void writeNamedMap(DataOutputStream out, Map<String, T> map,
      Marshaller<T> marshaller) throws IOException {
    if (map == null) {
      out.writeInt(NULL_MARKER);
    } else {
      out.writeInt(map.size());
      for (Map.Entry<String, T> entry : map.entrySet()) {
        writeString(out, entry.getKey());
        marshaller.marshall(out, entry.getValue());
      }
    }
  }

  public static <T> void readNamedMap(DataInputStream in, Map<String, T> map,
      Marshaller<T> marshaller) throws IOException {
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      String key = readString(in);
      map.put(key, marshaller.unmarshall(in));
    }
  }

  /**
   * The element count, then the elements in list order.
   */
  public static <T> void writeList(DataOutputStream out, List<T> list, Marshaller<T> marshaller)
      throws IOException {
    if (list == null) {
      out.writeInt(NULL_MARKER);
    } else {
      out.writeInt(list.size());
      for (T item : list) {
        marshaller.marshall(out, item);
      }
    }
  }

  public static <T> void readList(DataInputStream in, List<T> list, Marshaller<T> marshaller)
      throws IOException {
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      list.add(marshaller.unmarshall(in));
    }
  }

  public static void writeList(DataOutputStream out, List<String> list) throws IOException {
    if (list == null) {
      out.writeInt(NULL_MARKER);
    } else {
      out.writeInt(list.size());
      for (String item : list) {
        writeString(out, item);
      }
    }
  }

  public static void readList(DataInputStream in, List<String> list) throws IOException {
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      list.add(readString(in));
    }
  }

  public static void writeListInteger(DataOutputStream out, List<Integer> list) throws IOException {
    if (list == null) {
      out.writeInt(NULL_MARKER);
    } else {
      out.writeInt(list.size());
      for (Integer item : list) {
        out.writeInt(item);
      }
    }
  }

  public static void readListInteger(DataInputStream in, List<Integer> list) throws IOException {
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      list.add(in.readInt());
    }
  }
}
