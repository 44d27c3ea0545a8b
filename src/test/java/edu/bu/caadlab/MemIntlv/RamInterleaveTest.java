/*
 * Runs RamInterleave.main end to end with keyword=value arguments, capturing everything it prints
 * and checking the VHDL files it writes: a definitions package, a body and a test driver, each
 * named after the name keyword. When arguments are bad or the outputs cannot be built, the tests
 * instead check for the printed message and an empty working directory. The per-test cleanup makes
 * those file counts and reads see only the current test's output.
 */
package edu.bu.caadlab.MemIntlv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/* Runs the program as a user does, in the scratch working directory that surefire starts it in,
 * and reads what it printed and wrote.
 */
class RamInterleaveTest {

	@BeforeEach
	void emptyWorkingDirectory() {
		// Only the top level is listed, and File.delete removes a directory only when it is
		// already empty.
		for (File f : new File(".").listFiles()) {
			f.delete();
		}
	}

	/* Runs main with args and returns all that it printed, standard output and error together. */
	private static String run(String... args) {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out, err = System.err;
		// Autoflush pushes each println into the buffer, so toString sees the text without an
		// explicit flush.
		PrintStream both = new PrintStream(printed, true);
		// Both streams share one buffer, so error messages appear in the order they were printed,
		// mixed with normal output.
		System.setOut(both); System.setErr(both);
		try {
			RamInterleave.main(args);
		} finally {
			// Restoring in finally keeps later tests printing to the console even if main throws.
			System.setOut(out); System.setErr(err);
		}
		return printed.toString();
	}

	private static String read(String fname) throws IOException {
		return Files.readString(Path.of(fname));
	}

	@Test
	void noArgumentsPrintsHelpAndWritesTheExample() throws IOException {
		String printed = run();
		assertTrue(printed.contains("Create an interleaved memory subsystem."), printed);
		assertTrue(printed.contains("testsize\n\tA set of positive integer values"), printed);
		assertTrue(read("testRam_def.vhdl").contains("package testRam_def is"));
		String body = read("testRam.vhdl");
		// With no arguments the example build has eight banks, declared as bank0 to bank7.
		assertTrue(body.contains("signal bank0, bank1, bank2, bank3, bank4, bank5, bank6, bank7 :"), body);
		assertTrue(read("testRam_test_driver.vhdl").contains("entity testRam_test_driver is"));
	}

	@Test
	void everyKeywordShapesTheThreeFiles() throws IOException {
		// Two axes, row and col, with three outputs; testsize gives row a length of 32 and col a
		// length of 16.
		run("axis=row", "axis=col", "dataBits=16", "name=stencil",
				"output=here,0,0", "output=right,1,0", "output=below,0,2", "testsize=32,16");
		String def = read("stencil_def.vhdl");
		assertTrue(def.contains("subtype stencil_data is std_logic_vector(15 downto 0);"), def);
		assertTrue(def.contains("here, right, below);"), def);
		String body = read("stencil.vhdl");
		// The index joins a one-bit row field with a two-bit col field, and the col part is
		// multiplied by 2 to sit above the row bit.
		assertTrue(body.contains("below_index <= conv_integer(row_offset(1)(0 downto 0))"
				+ " + conv_integer(col_offset(1)(1 downto 0)) * 2;"), body);
		// Rounded up, so a length that is not a multiple of the banks still has a row for its last points.
		assertTrue(body.contains("constant col_MSBrange: natural := (col_length + 4 - 1) / 4;"), body);
		String test = read("stencil_test_driver.vhdl");
		// A range of 0 to 31 is the testsize of 32 minus one.
		assertTrue(test.contains("subtype row_range is natural range 0 to 31;"), test);
		assertTrue(test.contains("subtype col_range is natural range 0 to 15;"), test);
	}

	@Test
	void withoutTestsizeEveryAxisIsTestedAtTheDefaultLength() throws IOException {
		run("axis=r", "axis=c", "output=a,0,0", "output=b,1,1", "name=pair");
		String test = read("pair_test_driver.vhdl");
		// No testsize was given, so each axis gets a length of 128, shown as the range 0 to 127.
		assertTrue(test.contains("subtype c_range is natural range 0 to 127;"), test);
	}

	@Test
	void largeNumbersAreWrittenAsPlainDigits() throws IOException {
		// With no axis keyword, the single axis is named x.
		run("output=a,0", "output=b,1000", "dataBits=1024", "testsize=2048");
		String test = read("interleaved_test_driver.vhdl");
		assertTrue(test.contains("subtype x_range is natural range 0 to 2047;"), test);
		// 1024 banks: no bank number, offset or width may carry a grouping separator.
		for (String fname : new String[] {"interleaved_def.vhdl", "interleaved.vhdl", "interleaved_test_driver.vhdl"}) {
			// (?s) lets . match across newlines, so the whole file is searched for a digit, a
			// comma and three digits, the shape of 1,024 written with grouping.
			assertFalse(read(fname).matches("(?s).*\\d,\\d{3}.*"), fname);
		}
	}

	@Test
	void badArgumentsAreReportedAndNothingIsWritten() {
		// Each row holds the expected message first, then the arguments to pass.
		String[][] cases = {
			{"Keyword colour is not valid.", "colour=red", "output=a,0", "output=b,1"},
			{"9lives must start with a letter", "name=9lives", "output=a,0", "output=b,1"},
			{"dataBits requires a positive, non-zero value.", "dataBits=0", "output=a,0", "output=b,1"},
			{"minimum of 2 outputs must be provided", "output=a,0", "testsize=8"},
			{"output b has 2 indices instead of 1", "output=a,0", "output=b,1,0", "testsize=8"},
			{"command line argument output=b,x failed", "output=a,0", "output=b,x", "testsize=8"},
			{"testsize must specify 1 axes", "output=a,0", "output=b,1", "testsize=8,8"},
			{"Parameter name=a=b has too many separators", "name=a=b", "output=a,0", "output=b,1", "testsize=8"},
		};
		for (String[] c : cases) {
			String[] args = Arrays.copyOfRange(c, 1, c.length);
			String printed = run(args);
			assertTrue(printed.contains(c[0]), printed);
			assertTrue(printed.contains("Command line processing failed."), printed);
			// An error must stop the run before any file is created.
			assertEquals(0, new File(".").list().length, String.join(" ", args));
		}
		// The arguments after one with too many separators are still read.
		String printed = run("name=a=b", "output=a,0", "output=b,1", "testsize=8");
		// Seeing no output-count error shows that both outputs were still parsed.
		assertFalse(printed.contains("minimum of 2 outputs"), printed);
	}

	@Test
	void unbuildableOutputSetsAreReportedAndNothingIsWritten() {
		// The offsets are 1 and 2, so no output sits at 0.
		String printed = run("output=a,1", "output=b,2", "testsize=8");
		assertTrue(printed.contains("axis x has non-zero origin"), printed);
		// Both outputs share col offset 0.
		printed = run("axis=r", "axis=c", "output=a,0,0", "output=b,1,0", "testsize=8,8");
		assertTrue(printed.contains("axis c has only one offset"), printed);
		assertEquals(0, new File(".").list().length);
	}
}
