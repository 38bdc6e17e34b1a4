package com.weltero.tpcontrol.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Packs the files of one folder into the block container that tasks/UnpackTp4Task (and
 * tp4/Tp4Unpacker) unpack. Run it as a single source file:
 * <pre>
 * java src/test/java/com/weltero/tpcontrol/tools/Tp4Packer.java out.tp4 folder
 * </pre>
 * Layout, all numbers little-endian:
 * <pre>
 * 8 bytes   id (copied by the unpacker, not checked)
 * int       number of the first entry block
 * 526 bytes root block (block 0, skipped by the unpacker)
 * 526 bytes per block 1..n:
 *   int current number, int unused, int next number, short used size, 512 bytes payload
 *   entry block:  260-byte windows-1252 name (NUL padded), int, int, int (unused),
 *                 int first data block, int data block count; next = next entry block
 *   data block:   used size bytes of the file; next = next data block of the same file
 * </pre>
 * The unpacker reads the blocks in file order and follows both chains forward, so every entry
 * block comes right before its data blocks. Block numbers are the positions after the header and
 * 0 ends a chain (no block after the header has number 0). Files are stored as they are: the
 * unpacker applies no compression, and ProcessTp4Task itself gunzips an XML file that starts with
 * the gzip magic. Only the plain files at the top of the folder are packed, because the unpacker
 * writes every entry straight into its output folder and creates no sub-folders. A file of zero
 * bytes gets one data block with used size 0, so that the unpacker closes it.
 */
public final class Tp4Packer {

    private static final int FILE_ID_SIZE = 8;
    private static final int BLOCK_SIZE = 526;
    private static final int BLOCK_DATA_SIZE = 512;
    private static final int FILE_PATH_SIZE = 260;
    /**
     * The 260-byte name and the five ints of an entry block.
     */
    private static final int ENTRY_USED_SIZE = FILE_PATH_SIZE + 5 * 4;
    private static final int ROOT_BLOCK_NUMBER = 0;
    private static final int NO_BLOCK = 0;
    private static final byte[] FILE_ID = {'T', 'P', '4', 0, 0, 0, 0, 0};
    private static final Charset NAME_CHARSET = Charset.forName("windows-1252");

    private Tp4Packer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java Tp4Packer.java OUT.tp4 FOLDER");
            System.exit(2);
        }
        File out = new File(args[0]);
        File folder = new File(args[1]);
        File[] files = listFiles(folder);
        byte[] container = pack(files);
        try (OutputStream stream = new FileOutputStream(out)) {
            stream.write(container);
        }
        System.out.printf("%s: %d files, %d blocks, %d bytes%n", out, files.length,
                (container.length - FILE_ID_SIZE - 4 - BLOCK_SIZE) / BLOCK_SIZE, container.length);
    }

    private static File[] listFiles(File folder) throws IOException {
        File[] entries = folder.listFiles();
        if (entries == null) {
            throw new IOException("Not a folder: " + folder);
        }
        for (File entry : entries) {
            if (!entry.isFile()) {
                throw new IOException("Only plain files can be packed: " + entry);
            }
        }
        // Sorted, so the same folder always gives the same container.
        Arrays.sort(entries, (a, b) -> a.getName().compareTo(b.getName()));
        return entries;
    }

    private static byte[] pack(File[] files) throws IOException {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int blockNumber = 1;
        for (int i = 0; i < files.length; i++) {
            byte[] data = Files.readAllBytes(files[i].toPath());
            int dataBlockCount = Math.max(1, (data.length + BLOCK_DATA_SIZE - 1) / BLOCK_DATA_SIZE);
            int entryBlockNumber = blockNumber;
            int firstDataBlockNumber = entryBlockNumber + 1;
            boolean isLast = i == files.length - 1;
            int nextEntryBlockNumber = isLast ? NO_BLOCK : firstDataBlockNumber + dataBlockCount;

            ByteBuffer entry = newBlock(entryBlockNumber, nextEntryBlockNumber, ENTRY_USED_SIZE);
            entry.put(encodeName(files[i].getName()));
            entry.putInt(0);
            entry.putInt(0);
            entry.putInt(0);
            entry.putInt(firstDataBlockNumber);
            entry.putInt(dataBlockCount);
            blocks.write(entry.array());

            for (int k = 0; k < dataBlockCount; k++) {
                int dataBlockNumber = firstDataBlockNumber + k;
                int offset = k * BLOCK_DATA_SIZE;
                int used = Math.min(BLOCK_DATA_SIZE, data.length - offset);
                int next = k == dataBlockCount - 1 ? NO_BLOCK : dataBlockNumber + 1;
                ByteBuffer block = newBlock(dataBlockNumber, next, used);
                block.put(data, offset, used);
                blocks.write(block.array());
            }
            blockNumber = firstDataBlockNumber + dataBlockCount;
        }

        int firstEntryBlockNumber = files.length > 0 ? 1 : NO_BLOCK;
        ByteBuffer header = ByteBuffer.allocate(FILE_ID_SIZE + 4).order(ByteOrder.LITTLE_ENDIAN);
        header.put(FILE_ID);
        header.putInt(firstEntryBlockNumber);

        // The root folder entry: its data are the entry blocks. The unpacker skips this block.
        ByteBuffer root = newBlock(ROOT_BLOCK_NUMBER, NO_BLOCK, ENTRY_USED_SIZE);
        root.put(new byte[FILE_PATH_SIZE]);
        root.putInt(0);
        root.putInt(0);
        root.putInt(0);
        root.putInt(firstEntryBlockNumber);
        root.putInt(files.length);

        ByteArrayOutputStream container = new ByteArrayOutputStream();
        container.write(header.array());
        container.write(root.array());
        blocks.writeTo(container);
        return container.toByteArray();
    }

    private static ByteBuffer newBlock(int number, int next, int used) {
        ByteBuffer block = ByteBuffer.allocate(BLOCK_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        block.putInt(number);
        block.putInt(0);
        block.putInt(next);
        block.putShort((short) used);
        return block;
    }

    private static byte[] encodeName(String name) throws IOException {
        CharsetEncoder encoder = NAME_CHARSET.newEncoder();
        byte[] encoded;
        try {
            ByteBuffer buffer = encoder.encode(CharBuffer.wrap(name));
            encoded = Arrays.copyOf(buffer.array(), buffer.limit());
        } catch (CharacterCodingException e) {
            throw new IOException("Name not in windows-1252: " + name, e);
        }
        // The unpacker trims the name, so leading or trailing blanks would be lost.
        if (encoded.length > FILE_PATH_SIZE || !name.equals(name.trim())) {
            throw new IOException("Name does not fit the 260-byte field: " + name);
        }
        return Arrays.copyOf(encoded, FILE_PATH_SIZE);
    }
}
