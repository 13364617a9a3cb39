package com.ib.banking.logging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes tar entries, each a 512-byte header followed by data padded to whole 512-byte blocks.
 */
public class TarWriter {
    private OutputStream out;

    public TarWriter(OutputStream out) {
        this.out = out;
    }

    public void writeBytesEntry(byte[] body, String name) throws IOException {
        writeEntryBody(new ByteArrayInputStream(body), body.length, name, 0);
    }

    public void writeStream(InputStream body, long entryLength, String name) throws IOException {
        writeEntryBody(body, entryLength, name, 0);
    }


    /**
     * Both public callers pass 0, so every entry's modification time is 0. The header is written
     * before the body, so entryLength must match the body.
     */
    private void writeEntryBody(InputStream body, long entryLength, String name, long timestamp) throws IOException {
        byte[] header = buildHeader(name, entryLength, timestamp);

        out.write(header);
        out.flush();

        copyData(body);

        body.close();
    }

    /**
     * Writes the end of archive.
     */
    public void writeEndOfArchive() throws IOException {
        // Two zero blocks end the archive. out is then closed, so no more entries can be written.
        byte[] buffer = new byte[512];
        out.write(buffer);
        out.write(buffer);
        out.flush();
        out.close();
    }

    // Writes the entry data in whole 512-byte blocks, zero-padding the last one
    private void copyData(InputStream input) throws IOException {
        byte[] buffer = new byte[512];
        long length = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            out.flush();
            length += read;
        }
        // Zero padding up to the next whole block, after the last byte of data.
        out.write(new byte[(int) ((512 - length % 512) % 512)]);
    }

    // Builds the tar header block for one entry
  private static byte[] buildHeader(String fileName, long fileSize, long fileModTime)  {
    byte[] buffer = new byte[512];
    byte[] fileNameBytes = new byte[100];
    byte[] userIdBytes = {0x20,0x20,0x20,0x20,0x20, 0x30, 0x20, 0x00};
    byte[] groupIdBytes = {0x20,0x20,0x20,0x20,0x20, 0x30, 0x20, 0x00};
    byte[] fileSizeBytes = new byte[12];
    byte[] fileModTimeBytes = new byte[12];
    byte[] checkSumBytes = new byte[8];

    // Names longer than 100 bytes are cut to 100, and a 100-byte name gets no terminating zero.
    copyInto(fileNameBytes, fileName.getBytes(), 0);

    // Header block
    copyInto(buffer, fileNameBytes, 0); // tar header filename
    copyInto(buffer, new byte[] {0x20, 0x20, 0x20, 0x37, 0x37, 0x37, 0x20, 0x00}, 100); // file mode 777
    copyInto(buffer, userIdBytes, 108); // owner's numeric user ID
    copyInto(buffer, groupIdBytes, 116); // group's numeric ID

    // Octal format write to ascii
    String fileSizeOctal = toBase(fileSize, 3);
    fill(fileSizeBytes, (byte) 0x20);
    // Right-aligned, with one trailing space. For example, size 1000 is octal "1750", placed at
    // offset 12-4-1=7.
    copyInto(fileSizeBytes, fileSizeOctal.getBytes(), fileSizeBytes.length - fileSizeOctal.length() - 1);
    copyInto(buffer, fileSizeBytes, 124); // file size in bytes (octal base)

    String modTimeOctal = toBase(fileModTime, 3);
    fill(fileModTimeBytes, (byte) 0x20);
    copyInto(fileModTimeBytes, modTimeOctal.getBytes(), fileModTimeBytes.length - modTimeOctal.length() - 1);
    copyInto(buffer, fileModTimeBytes, 136); // file modification time in numeric seconds(octal)
    buffer[156] = 0x30; // type flag '0' = regular file

    // the checksum field counts as spaces while the checksum is computed
    fill(checkSumBytes, (byte) 0x20);
    copyInto(buffer, checkSumBytes, 148);

    writeChecksum(buffer, checkSumBytes);
    // Now copy in new checksum
    copyInto(buffer, checkSumBytes, 148);

    return buffer;
  }

    private static void fill(byte[] buffer, byte b) {
    for (int i = 0; i < buffer.length; i++) {
      buffer[i] = b;
    }
  }

    private static void copyInto(byte[] target, byte[] source, int offset) {
    for (int i = 0; i < source.length; i ++) {
      if ((offset + i) >= target.length) {
        break;
      }
      target[offset + i] = source[i];
    }
  }

    private static void writeChecksum(byte[] buffer, byte[] checksumbytes) {
    int checkSum = 0;
    for (byte aBuffer : buffer) {
      checkSum += aBuffer & 0xff;
    }

    String checksumOctal = Integer.toOctalString(checkSum);
    // Puts the digits so that one byte stays a space and the last is 0. For example, octal "4321"
    // goes at offset 2, giving "  4321 " followed by 0.
    copyInto(checksumbytes, checksumOctal.getBytes(), checksumbytes.length - checksumOctal.length() - 2);

    checksumbytes[checksumbytes.length - 1] = 0x0;
  }

    private static final char[] digits = {
        '0' , '1' , '2' , '3' , '4' , '5' ,
        '6' , '7' , '8' , '9' , 'a' , 'b' ,
        'c' , 'd' , 'e' , 'f' , 'g' , 'h' ,
        'i' , 'j' , 'k' , 'l' , 'm' , 'n' ,
        'o' , 'p' , 'q' , 'r' , 's' , 't' ,
        'u' , 'v' , 'w' , 'x' , 'y' , 'z'
    };

  /**
   * With shift 3, the mask is 7 and the output is octal, for example 8 gives "10". >>> treats i as
   * unsigned, so the loop ends.
   */
  private static String toBase(long i, int shift) {
    char[] chars = new char[64];
    long mask = (1 << shift) - 1;
    int charPos = 64;
    do {
      chars[--charPos] = digits[(int) (i & mask)];
      i >>>= shift;
    } while (i != 0);

    return new String(chars, charPos, (64 - charPos));
  }


}
