/*
 * Drives SnR end to end in a fresh temporary folder, both through main with command-line flags and
 * through the Java methods loadParameterFile, searchReplaceFile and searchReplaceDirs. Each test
 * writes a parameter file of numbered search/replace pairs plus input files, runs SnR, then reads
 * back output files, the log or captured console text. Because run swaps System.out, and one test
 * swaps System.err, the @After hook puts both streams back.
 */
package com.novell.webaccess.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
* Runs SnR as a user does, on files in a temporary folder.
*/
public class SnRTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance per test, so these hold the streams in place before that test
	 * swapped anything.
	 */
	private PrintStream
		m_out = System.out,
		m_err = System.err;

	@After
	public void restoreStreams()
	{
		// Also restores System.err, which messagesGoToLogFileOrConsole replaces and never resets,
		// and covers a test that throws before run resets System.out.
		System.setOut(m_out);
		System.setErr(m_err);
	}

	/**
	* Write a file in the temporary folder.
	*/
	private String write(String name, String text) throws IOException
	{
		File file = new File(m_tmp.getRoot(), name);
		// Creates parents so names like "in/sub/two.txt" work.
		file.getParentFile().mkdirs();
		// Written and read with the default charset, so the round trip matches.
		Files.write(file.toPath(), text.getBytes());
		return file.getPath();
	}

	/**
	* Read a file written by SnR.
	*/
	private String read(String path) throws IOException
	{
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/**
	* Run SnR.main and return what it printed to System.out.
	*/
	private String run(String... args)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		SnR.main(args);
		System.setOut(m_out);
		return out.toString();
	}

	@Test
	public void fileAppliesEverySetInOrder() throws IOException
	{
		// Set 2 only matches after set 1 has capitalised the W: "W?r" hits "Wor" and {0} is the
		// "o" the "?" matched, giving "W<o>r".
		String params = write("p.properties", "search.1=hello world\nreplace.1=Hello World\nsearch.2=W?r\nreplace.2=W<{0}>r\n");
		String input = write("in.txt", "hello world and hello world\n");
		String output = m_tmp.getRoot()+"/out.txt";
		// Trimmed because the summary ends with a line break.
		assertEquals("1 file processed", run(input, "-o", output, "-p", params).trim());
		assertEquals("Hello W<o>rld and Hello W<o>rld\n", read(output));
	}

	@Test
	public void directoryWithPatternAndSubDirectories() throws IOException
	{
		String params = write("p.properties", "search.1=a\nreplace.1=b\n");
		write("in/one.txt", "a\n");
		write("in/skip.html", "a\n");
		write("in/sub/two.txt", "aa\n");
		String output = m_tmp.getRoot()+"/out";
		// "-s" descends into sub and "*.txt" drops skip.html, leaving one.txt and sub/two.txt.
		assertEquals("2 files processed", run(m_tmp.getRoot()+"/in", "-o", output, "-p", params, "-f", "*.txt", "-s").trim());
		assertEquals("b\n", read(output+"/one.txt"));
		// "aa" becoming "bb" shows every occurrence is replaced.
		assertEquals("bb\n", read(output+"/sub/two.txt"));
		assertFalse(new File(output+"/skip.html").exists());
	}

	@Test
	public void messagesGoToLogFileOrConsole() throws IOException
	{
		String params = write("p.properties", "search.1=a\nreplace.1=b\n");
		String input = write("in.txt", "a\n");
		String log = m_tmp.getRoot()+"/log.txt";
		run(input, "-o", m_tmp.getRoot()+"/out.txt", "-p", params, "-l", log);
		String text = read(log);
		// The log holds the canonical path, which can differ from the temporary folder's path.
		assertTrue(text, text.contains("Processing "+new File(input).getCanonicalPath()));
		assertTrue(text, text.contains("Changed: a"));
		assertTrue(text, text.contains("1 file processed"));

		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err));
		// With "-lc" messages go to System.err while the summary stays on System.out.
		assertEquals("1 file processed", run(input, "-o", m_tmp.getRoot()+"/out.txt", "-p", params, "-lc").trim());
		assertTrue(err.toString().contains("Changed: a"));
	}

	@Test
	public void helpAndUnreadableParameterFile() throws IOException
	{
		String input = write("in.txt", "a\n");
		String output = m_tmp.getRoot()+"/out.txt";
		assertTrue(run(input, "-o", output, "-h").startsWith("SnR input_file -o output_file"));
		assertTrue(run(input).startsWith("SnR input_file -o output_file"));
		assertTrue(run("-hp").startsWith("Parameter File Help:"));
		String missing = m_tmp.getRoot()+"/missing.properties";
		assertEquals("Could not load parameter file: "+missing, run(input, "-o", output, "-p", missing).trim());
		// A failed parameter load must stop before any output is written.
		assertFalse(new File(output).exists());
	}

	/**
	* Escapes, a filter that ends the search string, "?" after a near miss, a match at
	* the end of the text and an apostrophe in the replacement, through the calls a
	* Java caller makes.
	*/
	@Test
	public void searchRules() throws IOException
	{
		// In order: a property escape reaching SnR as a newline, so "anb" stays; a bracket filter
		// taking "abc"; "h?t" sparing "hello" and "the"; an apostrophe kept literally with a match
		// at the end of the text.
		String[][] cases = {
			{"a\\\\nb", "NL", "xa\nb y anb\n", "xNL y anb\n"},
			{"id=[a-z]", "ID({0})", "id=abc; id=xyz", "ID(abc); ID(xyz)"},
			{"h?t", "[{0}]", "hello, the hat is hot\n", "hello, the [a] is [o]\n"},
			{"h[aeiou]t", "'{0}'", "hatee hot", "'a'ee 'o'"},
		};
		for (int i = 0; i < cases.length; i++)
		{
			// A fresh SnR per case keeps earlier search sets from accumulating.
			SnR snr = new SnR();
			assertTrue(snr.loadParameterFile(write("p"+i+".properties", "search.1="+cases[i][0]+"\nreplace.1="+cases[i][1]+"\n")));
			String output = m_tmp.getRoot()+"/out"+i+".txt";
			assertEquals(1, snr.searchReplaceFile(write("in"+i+".txt", cases[i][2]), output));
			assertEquals(cases[i][0], cases[i][3], read(output));
		}
	}

	/**
	* File name patterns match the whole name.
	*/
	@Test
	public void fileNamePatterns() throws IOException
	{
		SnR snr = new SnR();
		assertTrue(snr.loadParameterFile(write("p.properties", "search.1=a\nreplace.1=b\n")));
		for (String name : new String[] {"apple.txt", "banana.txt", "page.html", "x.md"})
			write("in/"+name, "a\n");
		String in = m_tmp.getRoot()+"/in";
		// Matching the whole name, "a*" accepts apple.txt but not banana.txt.
		assertEquals(1, snr.searchReplaceDirs(in, "a*", m_tmp.getRoot()+"/out1", false));
		assertTrue(new File(m_tmp.getRoot()+"/out1/apple.txt").exists());
		// "*.???" needs exactly three characters after the dot, so page.html and x.md fail.
		assertEquals(2, snr.searchReplaceDirs(in, "*.???", m_tmp.getRoot()+"/out2", false));
		assertFalse(new File(m_tmp.getRoot()+"/out2/page.html").exists());
	}
}
