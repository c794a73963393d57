package com.soltavan.reporttool.simple;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes an ELF as header, entry record, one data record per program header, an end record, then a
 * 4-byte checksum.
 */
public class SimpleFile {

	private static final boolean DEBUG = false;

	private enum Record {
		INVALID, DATA, ENTRY, END;

		/**
		 * Values are fixed here rather than taken from ordinal(), so reordering the constants does
		 * not change the file format.
		 */
		public byte getByteValue() {
			switch (this) {
			case INVALID:
				return 0;
			case DATA:
				return 1;
			case ENTRY:
				return 2;
			case END:
				return 3;
			}
			// Should never happen.
			throw new RuntimeException("Invalid value: " + this);
		}
	}

	private enum Segment {
		INVALID, CODE, DATA, XDATA, IDATA, BIT;

		public byte getByteValue() {
			switch (this) {
			case INVALID:
				return 0;
			case CODE:
				return 1;
			case DATA:
				return 2;
			case XDATA:
				return 3;
			case IDATA:
				return 4;
			case BIT:
				return 5;
			}
			throw new RuntimeException("Invalid value: " + this);
		}
	}

	private static class ElfRecordElement {
		/** The target start address to program this segment */
		public final int startAddress;
		/** The size of this segment */
		public final int size;
		/** The start offset of the segment in the ELF file */
		public final int elfOffset;

		public ElfRecordElement(int start, int size, int offset) {
			this.startAddress = start;
			this.size = size;
			this.elfOffset = offset;
		}
	}

	private static void logln() {
		if (DEBUG)
			System.out.println();
	}

	private static void logln(String format, Object... args) {
		if (DEBUG)
			System.out.println(String.format(format, args));
	}

	private static void log(String format, Object... args) {
		if (DEBUG)
			System.out.print(String.format(format, args));
	}

	private final OutputStream fStream;
	private int fCheckSum = 0;

	private SimpleFile(OutputStream stream) {
		this.fStream = stream;
	}

	public void write(byte b) throws IOException {
		// For a negative byte, 0x80 + (0x7f & b) is its unsigned value, so the stream and the
		// checksum both see 0..255. For example, (byte)0xF0 gives 0x80 + 0x70 = 240.
		if ((b & 0x80) == 0x80) {
			int val = 0x80 + (0x7f & b);
			fStream.write(val);
			fCheckSum += val;
		} else {
			fStream.write(b);
			fCheckSum += b;
		}
	}

	public void write(byte[] arr) throws IOException {
		for (byte b : arr) {
			write(b);
		}
	}

	/**
	 * Always written big-endian, whatever the ELF endianness: 0x12345678 is written as 12 34 56
	 * 78.
	 */
	public void write(int val) throws IOException {
		for (int i = 0; i < 4; i++) {
			write((byte) (val >> (3 - i) * 8));
		}
	}

	public void write(Segment segment) throws IOException {
		write(segment.getByteValue());
	}

	public void write(Record record) throws IOException {
		write(record.getByteValue());
	}

	public int getChecksum() {
		// This is -fCheckSum, so the byte sum plus the checksum is 0 modulo 2^32. A sum of 0x1F4
		// gives 0xFFFFFE0C.
		return ~fCheckSum + 1;
	}

	public static void convert(Path elfPath, OutputStream os) throws IOException {
		// The header offsets below are those of the 32-bit ELF layout. EI_DATA is read as
		// little-endian because a single byte reads the same either way.
		byte[] fileContent = Files.readAllBytes(elfPath);

		// #define EI_DATA 5 /* Data encoding (e.g. Little-Endian/ Big-Endian) */
		final int e_endian = getBytes(fileContent, 0x05, 1, 1);

		// #define E_MACHINE (18) /* machine */
		final int e_machine = getBytes(fileContent, 0x12, 2, e_endian);

		// #define E_PHOFF (28) /* file offset of Program Header table
		// */
		final int e_phoff = getBytes(fileContent, 0x1C, 4, e_endian);

		// #define E_PHENTSIZE (42) /* size of an entry in the program
		// header table */
		final int e_phentsize = getBytes(fileContent, 0x2A, 2, e_endian);

		// #define E_PHNUM (44) /* number of entries in the program header table */
		final int e_phnum = getBytes(fileContent, 0x2C, 2, e_endian);

		logln("Elf header");
		logln("File endianess (1=>Little, 2=>Big): " + e_endian);
		logln("Architecture:                       " + getArch(e_machine));
		logln("Program header offset:              0x%08x", e_phoff);
		logln("Program header size:                " + e_phentsize);
		logln("Number of Program headers:          " + e_phnum);

		List<ElfRecordElement> elfRecordElements = new ArrayList<ElfRecordElement>();

		for (int x = 0; x < e_phnum; x++) {
			int pos = e_phoff + (e_phentsize * x);
			// p_type is not checked, so every program header becomes a data record. Only p_filesz
			// bytes are emitted, so memory-only space beyond them is not.
			ElfRecordElement recordElement = new ElfRecordElement(
					getBytes(fileContent, pos + 0x0C, 4, e_endian), /* p_paddr (target start address) */
					getBytes(fileContent, pos + 0x10, 4, e_endian), /* p_filesz (size of segment) */
					getBytes(fileContent, pos + 0x04, 4, e_endian) /* p_offset (offset in elf file) */);
			elfRecordElements.add(recordElement);
		}

		SimpleFile simple = new SimpleFile(os);

		// 4 id chars - Start looking for these in receiving application
		simple.write(new byte[] {0x7f, 'I', 'A', 'R'});

		// 4 reserved - Status information

		simple.write(new byte[] {0x00, 0x00, 0x00, 0x00});

		// 4 bytes file size, number of code bytes in file (not including Ihex16 header,
		// Checksum, Entry address)

		int sumSize = elfRecordElements.stream().mapToInt(e -> e.size).sum();
		// Counts only segment payload bytes, not headers, records or the checksum.
		logln("Size of application:                0x%08x", sumSize);
		simple.write(sumSize);

		// 2 reserved

		simple.write(new byte[] {0x00, 0x00});

		// 1 header id

		simple.write(SimpleFile.Record.ENTRY);

		// 4 bytes entry point, program code entry address

		int entryAddress = getBytes(fileContent, 0x18, 4, e_endian);
		logln("Application entry address:          0x%08x", entryAddress);
		simple.write(entryAddress);

		// 1 Segment ID
		// Code segment
		simple.write(SimpleFile.Segment.CODE);

		// For every record element (program header)

		for (int x = 0; x < elfRecordElements.size(); x++) {
			ElfRecordElement elfRecordElem = elfRecordElements.get(x);

			logln();

			// 1 header id
			simple.write(SimpleFile.Record.DATA);

			// 1 Segment ID
			simple.write(SimpleFile.Segment.CODE);

			// 2 reserved - Target # (could be used for segment number information)
			simple.write(new byte[] {0, 0});

			logln("Program header:                     " + (x + 1));

			// 4 bytes start address, program code start address

			logln("Record start address:               0x%08x", elfRecordElem.startAddress);
			simple.write(elfRecordElem.startAddress);

			// 4 bytes number of program bytes
			logln("Number of program bytes:            0x%08x", elfRecordElem.size);
			simple.write(elfRecordElem.size);

			// Code bytes - not to exceed 32 per line

			log("The code...");
			for (int y = 0; y < elfRecordElem.size; y++) {
				int offset = elfRecordElem.elfOffset + y;
				simple.write(fileContent[offset]);
				// Affects only debug output: a line break before bytes 0, 32, 64 and so on.
				if ((y % 32) == 0) {
					logln();
				}
				log("%02x,", fileContent[offset]);
			}

			logln();
		}

		// END marker

		simple.write(SimpleFile.Record.END);

		// 4 bytes checksum
		int checkSum = simple.getChecksum();
		// The checksum covers every byte written before it, END included. Its own bytes are summed
		// after it was taken.
		simple.write(checkSum);
		logln("Checksum: 0x%08x", checkSum);
	}

	/**
	 * size must be 1..4, and endian must be 1 (little) or 2 (big) as in EI_DATA. For example,
	 * bytes 34 12 read little-endian give 0x1234. A 4-byte value with the top bit set comes back
	 * negative.
	 */
	private static int getBytes(byte[] arr, int index, int size, int endian) {
		if (size < 1 || size > 4) {
			throw new IllegalArgumentException("Invalid size " + size);
		}
		int sum = 0;
		switch (endian) {
		case 1:
			// Little endian
			for (int x = index + size; x > index; x--) {
				sum = (sum << 8) + (arr[x - 1] & 0xff);
			}
			break;
		case 2:
			// Big endian
			for (int x = index; x < index + size; x++) {
				sum = (sum << 8) + (arr[x] & 0xff);
			}
			break;
		default:
			throw new RuntimeException("Invalid endian " + endian);
		}
		return sum;
	}

	/**
	 * Used only for the debug log. Unknown machine codes yield an error text rather than an
	 * exception.
	 */
	private static String getArch(int e_machine) {
		final String ret;
		switch (e_machine) {
		case 0x00:
			ret = "No specific instruction set";
			break;
		case 0x02:
			ret = "SPARC";
			break;
		case 0x03:
			ret = "x86";
			break;
		case 0x08:
			ret = "MIPS";
			break;
		case 0x14:
			ret = "PowerPC";
			break;
		case 0x28:
			ret = "ARM";
			break;
		case 0x2A:
			ret = "SuperH";
			break;
		case 0x32:
			ret = "IA-64";
			break;
		case 0x3E:
			ret = "x86-64";
			break;
		case 0xB7:
			ret = "AArch64";
			break;
		default:
			ret = "Error reading architecure";
		}
		return ret;
	}
}
