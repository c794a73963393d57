/*
 * Tests the report tool's command-line entry point by running it on ELF files copied from test
 * resources into a temporary folder and checking the files it writes beside them and the text it
 * prints. setUp redirects System.out and System.err into byte buffers before each test, and
 * tearDown restores them. Each test passes its options and the ELF path in one argument array, and
 * several pass more than one option in a single run.
 */
package com.soltavan.reporttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SecondaryOutput.main on a copy of src/test/resources/app.elf: a little-endian ARM ELF with
 * entry 0x8000 and two loadable segments, 12 bytes of code at 0x8000 and 4 bytes of data at 0x8010.
 */
public class SecondaryOutputTest {
	/**
	 * Segment contents of app.elf as lowercase hex, the form hex() produces; the text-format tests
	 * upper-case them.
	 */
	private static final String CODE = "0100a0e3020080e2fcffffea";
	private static final String DATA = "0df0feca";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	private PrintStream oldOut;
	private PrintStream oldErr;
	private String elf;

	@Before
	public void setUp() throws Exception {
		oldOut = System.out;
		oldErr = System.err;
		// Autoflush makes every println land in the buffer at once, so assertions read complete
		// output.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		// Outputs are read from the folder root under names such as app.sim, so the tool must
		// write them next to this copy.
		elf = copyElf("app.elf").toString();
	}

	private Path file(String name) {
		return folder.getRoot().toPath().resolve(name);
	}

	/** Copies a test ELF from the resources into the temporary folder. */
	private Path copyElf(String name) throws Exception {
		Path path = file(name);
		try (InputStream in = getClass().getResourceAsStream("/" + name)) {
			Files.copy(in, path);
		}
		return path;
	}

	@After
	public void tearDown() {
		System.setOut(oldOut);
		System.setErr(oldErr);
	}

	private byte[] output(String name) throws Exception {
		return Files.readAllBytes(file(name));
	}

	private static String hex(byte[] bytes, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			// For a Byte argument, %x adds 256 to negative values, so each byte prints as two
			// digits from 00 to ff.
			sb.append(String.format("%02x", bytes[i]));
		}
		return sb.toString();
	}

	@Test
	public void versionAlonePrintsVersion() {
		SecondaryOutput.main(new String[] {"-version"});
		assertEquals("Version: 2.0", out.toString().trim());
	}

	/**
	 * Checks the .sim bytes that SimpleFile sets for the test ELF, whose segments hold code and
	 * data, and that the byte sum plus the checksum is zero.
	 */
	private void assertSim(byte[] sim, String code, String data) {
		// Each of the two records carries its segment's address and length from the class comment,
		// for example 00008000 and 0000000c (12), then the segment bytes.
		String expected = "7f494152" + "00000000" + "00000010" + "0000"
				+ "02" + "00008000" + "01"
				+ "01" + "01" + "0000" + "00008000" + "0000000c" + code
				+ "01" + "01" + "0000" + "00008010" + "00000004" + data
				+ "03";
		assertEquals(expected, hex(sim, 0, sim.length - 4));
		int sum = 0;
		for (int i = 0; i < sim.length - 4; i++) {
			// Masking with 0xff sums bytes as unsigned values 0 to 255, not as signed Java bytes.
			sum += sim[i] & 0xff;
		}
		// ByteBuffer reads big-endian, so the trailer must be the negated sum: a byte sum of 0x100
		// needs trailer 0xffffff00.
		assertEquals(0, sum + ByteBuffer.wrap(sim, sim.length - 4, 4).getInt());
	}

	@Test
	public void convertSimWritesRecordsAndChecksum() throws Exception {
		SecondaryOutput.main(new String[] {"convert-sim", elf});
		assertSim(output("app.sim"), CODE, DATA);
		assertTrue(out.toString().contains("Output sent to: " + file("app.sim")));
	}

	/** app-be.elf is app.elf assembled and linked big-endian (-EB). */
	@Test
	public void convertSimReadsBigEndianElf() throws Exception {
		Path be = copyElf("app-be.elf");
		SecondaryOutput.main(new String[] {"convert-sim", be.toString()});
		// Each code word appears byte-reversed, yet the header and record fields match the
		// little-endian case, so they are written in a fixed byte order.
		assertSim(output("app-be.sim"), "e3a00001e2800002eafffffc", "cafef00d");
	}

	@Test
	public void unknownFormatIsReportedAndOtherOptionsRun() throws Exception {
		// The text after "convert-" is taken as the format name, and an unknown one must not stop
		// the later convert-sim.
		SecondaryOutput.main(new String[] {"convert-bogus", "convert-sim", elf});
		assertEquals("Bad format: bogus", err.toString().trim());
		assertTrue(output("app.sim").length > 0);
	}

	@Test
	public void convertThroughObjcopyInBothSpellings() throws Exception {
		// "convert-hex" is one argument, while "convert" takes the format from the following
		// argument.
		SecondaryOutput.main(new String[] {"convert-hex", "convert", "srec", elf});
		String hex = new String(output("app.hex"), "US-ASCII");
		// An Intel HEX data record starts with the byte count, 0C for 12, the address 8000 and
		// type 00.
		assertTrue(hex, hex.contains(":0C800000" + CODE.toUpperCase()));
		assertTrue(hex, hex.contains(":04801000" + DATA.toUpperCase()));
		String srec = new String(output("app.srec"), "US-ASCII");
		// The S1 count covers 2 address bytes, data and 1 checksum byte: 2+12+1 is 0F, and 2+4+1
		// is 07.
		assertTrue(srec, srec.contains("S10F8000" + CODE.toUpperCase()));
		assertTrue(srec, srec.contains("S1078010" + DATA.toUpperCase()));
	}

	@Test
	public void listWritesDisassembly() throws Exception {
		SecondaryOutput.main(new String[] {"list", elf});
		String list = new String(output("app.list"), "US-ASCII");
		assertTrue(list, list.contains("<_start>:") && list.contains("mov\tr0, #1"));
		assertTrue(out.toString().contains("Output sent to: " + file("app.list")));
	}

	/**
	 * In a missing folder, list cannot write its .list file and size exits with an error: neither
	 * is reported as done.
	 */
	@Test
	public void failedReportsAreNotDone() {
		SecondaryOutput.main(new String[] {"list", "sizeinfo", file("missing/app.elf").toString()});
		assertFalse(out.toString(), out.toString().contains("Generate listing file done"));
		assertFalse(out.toString(), out.toString().contains("Print size information done"));
		assertTrue(err.toString(), err.toString().contains("Generate listing file failed: "));
		assertTrue(err.toString(), err.toString().contains("Print size information failed: arm-soltavan-eabi-size exited with 1"));
	}

	@Test
	public void sizeinfoPrintsSizeTable() {
		SecondaryOutput.main(new String[] {"sizeinfo", elf});
		// (?s) lets .* cross lines. Expected are 12 text, 4 data, 0 bss, total 16 in decimal and
		// 10 in hex. Pattern.quote keeps characters of the path from acting as regex syntax.
		assertTrue(out.toString(), out.toString().matches("(?s).*text\\s+data\\s+bss.*\\s12\\s+4\\s+0\\s+16\\s+10\\s+" + Pattern.quote(elf) + ".*"));
	}

	@Test
	public void versionsPrintsCompilerVersion() {
		SecondaryOutput.main(new String[] {"versions", elf});
		assertTrue(out.toString(), out.toString().contains("gcc version"));
	}
}
