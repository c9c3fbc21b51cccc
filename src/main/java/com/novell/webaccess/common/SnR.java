package com.novell.webaccess.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Vector;

/**
* Search and replace strings in a file.
*/
public class SnR
{
	// ========================================================================
	// Instance variables
	// ========================================================================

	private Properties m_params = new Properties();
	private boolean
		m_bLogToFile = false,
		m_bLogConsole = false;

	public static void main(String[] args)
	{
		CommandLine commandLine = new CommandLine(args);
		String
			output_name = commandLine.getArg("o"),
			input_name  = commandLine.getDefaultArg(),
			file_name_pattern = commandLine.getArg("f"),
			parameter_file_name = commandLine.getArg("p"),
			log_file_name = commandLine.getArg("l");
		boolean
			bSubDir = false,
			bLogToConsole = commandLine.getArg("lc") != null;

		if (commandLine.getArg("s") != null)
			bSubDir = true;
		// The default parameter file is resolved relative to the working directory.
		if (parameter_file_name == null)
			parameter_file_name = "SnR.properties";
		if (commandLine.getArg("hp") != null)
		{
			showParamFileHelp();
			return;
		}
		// Passing -h shows usage even when the input and output are both given.
		if (output_name != null  &&  input_name != null  &&  commandLine.getArg("h") == null)
		{
			SnR snr = new SnR();
			if (log_file_name != null)
				snr.setLogFile(log_file_name);
			snr.setLogConsole(bLogToConsole);
			if (!snr.loadParameterFile(parameter_file_name))
			{
				System.out.println("Could not load parameter file: "+parameter_file_name);
				return;
			}
			File input_file = null;
			try
			{
				input_file = new File(input_name);
				// The canonical form is used for the directory test and for the log messages. If
				// resolving it fails, the path as given is used.
				input_name = input_file.getCanonicalPath();
				input_file = new File(input_name);
			}
			catch (IOException ioe)
			{
				// ignore
			}
			int nFiles;
			if (input_file.isDirectory())
			{
				if (file_name_pattern == null)
					file_name_pattern = "*";
				nFiles = snr.searchReplaceDirs(input_name, file_name_pattern, output_name, bSubDir);
			}
			else
			{
				nFiles = snr.searchReplaceFile(input_name, output_name);
			}
			System.out.println(nFiles+" file"+(nFiles == 1 ? "" : "s")+" processed");
			return;
		}

		System.out.println("SnR input_file -o output_file [options]");
		System.out.println("  -p Parameter_file     File of search and replace strings.");
		System.out.println("                        (default: SnR.properties");
		System.out.println("  -o Output_file        New file to be created.");
		System.out.println("  -f file_name_pattern  Pattern of file names (e.g. *.*) to process (valid ");
		System.out.println("                        only when input_file is a directory name).");
		System.out.println("  -l Log_file           Write messages to Log_file");
		System.out.println("  -lc           \t\tWrite messages to console");
		System.out.println("  -s                    Include sub directories (valid only when input_file is");
		System.out.println("                        a directory name).");
		System.out.println("  -h                    Show this help text.");
		System.out.println("  -hp                   Show parameter_file help.");
	}

	/**
	* Show help for the parameter file.
	*/
	private static void showParamFileHelp()
	{
		String help =
			"Search and Replace Parameters\n"+
			"The parameter file is made up of sets of search and replace strings.\n"+
			"Each set consists of a parameter named search.n and replace.n where\n"+
			"n is a number. The first set starts with the number 1 for n, the second\n"+
			"set uses the number 2 and so forth. The number must increase by 1 for\n"+
			"each set. There cannot be any missing numbers.\n"+
			"Example:\n"+
			"    search.1=hello world\n"+
			"    replace.1=Hello World\n"+
			"    search.2=irregardless\n"+
			"    replace.2=regardless\n"+
			"The search.n parameter specifies a string to search for. The replace.n\n"+
			"paramater specifies the string that should replace the string if it is\n"+
			"found.\n"+
			"\n"+
			"Using Wild Cards\n"+
			"Search strings can use any of three types of wild cards. They are the\n"+
			"question mark, asterisk, and filter. Text represented by wild cards\n"+
			"can be used in the replace parameter by specifying {0} for the first\n"+
			"wild char, {1} for the second, and so forth.\n"+
			"\n"+
			"Question mark (?)\n"+
			"A question mark in a search string matches any single character.\n"+
			"For example 'h?t' matches 'hat', 'hit', 'hot', 'hut', 'hbt', 'h1c', etc.\n"+
			"\n"+
			"Asterisk (*)\n"+
			"An asterisk in a search string matches any number of characters.\n"+
			"For example 'h*t' matches 'hat', 'have a great', etc.\n"+
			"\n"+
			"Filter ([...])\n"+
			"Filters are sequences of characters between square brackets. The\n"+
			"filter acts just as an asterisk would except that text represented\n"+
			"by the asterisk is filtered. If the first character is a dash (-),\n"+
			"the remaining characters are characters that must not occur. Otherwise\n"+
			"the characters listed in the filter are the only ones allowed.\n"+
			"\n"+
			"Examples:\n"+
			"# replace <img src=\"logo.gif\"> or <img alt=\"logo\" src='logo.gif'>\n"+
			"# with <img src=\"/images/logo.gif\"> or <img alt=\"logo\" src='/images/logo.gif'>\n"+
			"search.1=<img*src=['\"]/*.???['\"]*>\n"+
			"replace.1=<img{0}src={1}/images/{2}.{3}{4}{5}{6}{7}>\n"+
			"\n"+
			"# replace <input type=\"image\" src=\"logo.gif\">\n"+
			"# with <input type=\"image\" src=\"/images/logo.gif\">\n"+
			"search.2=<input*type=['\"]image['\"]*src=['\"]/*.*['\"]*>\n"+
			"replace.2=<input{0}type={1}image{2}{3}src={4}/images/{5}.{6}{7}{8}>\n"+
			"\n"+
			"Beware\n"+
			"Beware of runnaway search criteria in the search paramaters. For example\n"+
			"If the search criteria is\n"+
			"search.1=<input*type='image'\n"+
			"\n"+
			"and the data is\n"+
			"<input type='text' name='FirstName' value=''>\n"+
			"<input type='text' name='LastName' value=''>\n"+
			"<input type='image' src='/images/go.gif'>\n"+
			"\n"+
			"The asterisk in the search criteria will consume\n"+
			" type='text' name='FirstName' value=''>\n"+
			"<input type='text' name='LastName' value=''>\n"+
			"<input \n"+
			"\n"+
			"A better search criteria might be\n"+
			"search.1=<input*type?'image'>\n"+
			"In this case, using the question mark to replace the equal sign will\n"+
			"cause the search to match on type, then look for 'image' immediately\n"+
			"after one character thus avoiding running away in the text.\n"+
			"";

		System.out.println("Parameter File Help:\n");
		System.out.println(help);
	}


	/**
	* Specify whether or not messages are written to the console.
	*/
	public void setLogConsole(boolean bLogConsole)
	{
		m_bLogConsole = bLogConsole;
	}


	/**
	* Specify the log file.
	* @return true if successful, otherwise false.
	*/
	public boolean setLogFile(String log_file_name)
	{
		try
		{
			// This redirects System.out for the whole process. Afterwards, the count printed by
			// main and all logMessage output go to the log file instead of the console.
			System.setOut(new PrintStream(new FileOutputStream(log_file_name)));
			m_bLogToFile = true;
			return true;
		}
		catch (FileNotFoundException fnf)
		{
			System.out.println("Cannot create "+log_file_name);
			fnf.printStackTrace();
			return false;
		}
	}


	/**
	* Perform a search and replace for all files matching the file name
	* pattern in a directory and create equivalent files in another
	* directory.
	*/
	public int searchReplaceDirs(
			// Directory to process.
			String source_directory,

			// File pattern like *.html to process.
			String file_name_pattern,

			// Output directory. If the directory does not exist, it
			// is created.
			String target_directory,

			// Process sub directories too?
			boolean bIncludeSubDir)
	{
		// Trailing separators are removed so that joining with "/" never produces a doubled
		// separator.
		if (source_directory.endsWith("/") || source_directory.endsWith("\\"))
			source_directory = source_directory.substring(0, source_directory.length()-1);
		if (target_directory.endsWith("/") || target_directory.endsWith("\\"))
			target_directory = target_directory.substring(0, target_directory.length()-1);

		int nFileCount = 0;

		File sourceDirFile = new File(source_directory);
		// Target directories are created before the source is listed. Each subdirectory level
		// creates its own target directory through the recursive call.
		new File(target_directory).mkdirs();
		String[] fileList = sourceDirFile.list();
		for (int i = 0; fileList != null  &&  i < fileList.length; i++)
		{
			String fileName = fileList[i];
			File file_entry = new File(sourceDirFile, fileName);
			if (bIncludeSubDir && file_entry.isDirectory())
			{
				// Go into the sub directory.
				nFileCount += searchReplaceDirs(
					source_directory + "/" + fileName,
					file_name_pattern,
					target_directory + "/" + fileName,
					bIncludeSubDir);
			}
			else
			{
				// Process the file.
				String sourceFileName = source_directory+"/"+fileName;
				// File names are matched against the whole name, not anywhere inside it. Only a
				// match that begins at offset 0 covers the whole name.
				int len = MatchPattern(file_name_pattern, fileName, new Vector(), new Vector(), false);
				if (len == 0)
				{
					nFileCount += searchReplaceFile(
						sourceFileName,
						target_directory+"/"+fileName);
				}
			}
		}

		return nFileCount;
	}


	/**
	* Perform search and replace on a file and create a target file.
	*/
	public int searchReplaceFile(
		// File to process.
		String source_file_name,

		// New file to create.
		String target_file_name)
	{
		int
			replace_length,
			occurance_count = 0,
			current_text_index = 0,
			parameter_set_number = 1;

		File sourceFile = new File(source_file_name);

		FileInputStream source_fs;
		FileOutputStream target_fs = null;
		try
		{
			source_fs = new FileInputStream(sourceFile);
			target_fs = new FileOutputStream(target_file_name);
		}
		catch (FileNotFoundException fnf)
		{
			fnf.printStackTrace();
			return 0;
		}

		// The whole file is read into one array whose size comes from the file length. The bytes
		// are decoded with the platform default charset and are encoded the same way on write.
		byte[] barray = new byte[(int)sourceFile.length()];
		String sourceBuffer = null;
		try
		{
			source_fs.read(barray);
			source_fs.close();
			sourceBuffer = new String(barray);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			return 0;
		}
		logMessage("Processing "+source_file_name);

		StringBuffer buf = new StringBuffer(5000);
		String
			search_string = m_params.getProperty("search."+parameter_set_number),
			replace_string = m_params.getProperty("replace."+parameter_set_number);

		// Sets are read as search.1, search.2 and so on. Processing stops at the first number
		// where either the search or the replace entry is absent, so a gap hides every set after
		// it.
		while (search_string != null  &&  replace_string != null)
		{
			logMessage("     Search."+parameter_set_number+"="+search_string);
			logMessage("    Replace."+parameter_set_number+"="+replace_string);

			Vector
				parameter_matches = new Vector(),
				filters = new Vector();

			// Take the filters out of the search_string
			// before searching.
			search_string = extractFilters(search_string, filters);
			// Locate and correctly count the search strings.
			boolean bFound = true;
			while (bFound)
			{
				parameter_matches.removeAllElements();
				// With find-first set, the returned value is the offset where the match begins,
				// relative to the substring after the cursor. It is not an absolute position in
				// sourceBuffer.
				replace_length = MatchPattern(search_string, sourceBuffer.substring(current_text_index), parameter_matches, filters, true /* find first */);
				if (replace_length == -1)
				{
					bFound = false;
				}
				else
				{
					// Found a match.
					occurance_count++;
					// Append all text not needing replacement starting
					// with the previous written text.
					buf.append(sourceBuffer.substring(current_text_index, current_text_index + replace_length));

					int index = current_text_index + replace_length;
					// The cursor moves past the whole matched region. Each wildcard counts as one
					// character in search_string and is replaced by the length of its capture. For
					// example, "h?t" found at relative offset 1 in "xhat" gives 1 + 3 + (1 - 1) =
					// 4, which is the end of "hat".
					current_text_index += replace_length + search_string.length();
					String[] matches = new String[parameter_matches.size()];
					int idx = matches.length;
					while (idx > 0)
					{
						idx--;
						matches[idx] = (String)parameter_matches.elementAt(idx);
						// The minus one removes the single pattern character that the wildcard
						// occupies, which was already counted in search_string.length().
						current_text_index += matches[idx].length()-1;
					}
					// Build the replacement string.
					String new_string = null;
					if (matches.length == 0)
					{
						// No parameter matches for the pattern.
						new_string = replace_string;
					}
					else
					{
						// There were patterns matched.
						new_string = MessageFormat.format(replace_string.replace("'", "''"), matches);
					}
					// Now write it out in the correct order,
					// the replacement string.
					buf.append(new_string);

					logMessage("      Changed: "+sourceBuffer.substring(index, current_text_index));
					logMessage("           To: "+new_string);
				}
			}  // while bFound
			if (occurance_count > 0)
				logMessage("    ** Search."+parameter_set_number+": "+occurance_count+" occurance"+(occurance_count==1 ? "" : "s")+" replaced.");
			logMessage("    -----------------------------------------------------------------------");

			// Write out the trailing unnecessary part of the
			// file.
			buf.append(sourceBuffer.substring(current_text_index));
			// The old buffer will not be needed anymore.
			sourceBuffer = buf.toString();

			parameter_set_number++;
			search_string = m_params.getProperty("search."+parameter_set_number);
			replace_string = m_params.getProperty("replace."+parameter_set_number);
			buf.setLength(0);

			// The cursor and counter restart for each set because the next set scans the rebuilt
			// buffer from its beginning.
			current_text_index = 0;
			occurance_count = 0;
		}
		try
		{
			target_fs.write(sourceBuffer.getBytes());
			target_fs.close();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		logMessage("");
		logMessage("===========================================================================");
		// The file counts as processed once its source has been read, regardless of how many
		// replacements were made.
		return 1;
	}


	/**
	* Extract the filters from the pattern and store them in filter_list.
	* Replace the filter source text with an asterisk so we know where
	* the filter was.
	* @param pattern The pattern to be filtered.
	* @param filter_list Receives the list of filters.
	* @return The pattern after the filters have been removed and replaced with asterisks.
	*/
	private String extractFilters(
		// The pattern to change.
		String pattern,

		// Receives the filters.
		Vector filter_list)
	{
		char[] char_pattern;
		int pattern_len = pattern.length();
		StringBuffer
			new_pattern = new StringBuffer(),
			filter = new StringBuffer();
		char test_char;
		int pattern_index = 0;
		char_pattern = pattern.toCharArray();
		while (pattern_index < pattern_len)
		{
			test_char = char_pattern[pattern_index];
			if (test_char == '\\'  &&  pattern_index+1 == pattern_len)
			{
				// A trailing backslash with nothing after it ends the pattern.
				break;
			}
			else if (test_char == '[')
			{
				// This is a filter.
				test_char = '*';
				new_pattern.append(test_char);
				pattern_index++;
				while (pattern_index < pattern_len  &&  char_pattern[pattern_index] != ']')
				{
					// Range of characters to allow?
					if (pattern_index > 0
						&& pattern_index < pattern_len
						&& char_pattern[pattern_index-1] != '['
						&& char_pattern[pattern_index] != ']'
						&& char_pattern[pattern_index] == '-')
					{
						// Fill in the range.
						char range_char_bottom = char_pattern[pattern_index-1],
							range_char_top = char_pattern[pattern_index+1];
						// The characters on both sides of the dash
						// are added on their own, only fill in the
						// characters between them.
						range_char_bottom++;  // one higher than the charater before the dash.
						// The characters on either side of the dash are appended by the else
						// branch, and only the characters between them are filled in here. For
						// example, [a-e] yields "a", then "bcd", then "e".
						while (range_char_bottom < range_char_top)
							filter.append(range_char_bottom++);
					}
					else
					{
						// A dash right after '[' takes this branch, so it stays as the leading
						// negation marker that filter() checks for.
						filter.append(char_pattern[pattern_index]);
					}
					pattern_index++;
				}
				filter_list.addElement(filter.toString());
				filter = new StringBuffer();
			}
			else if (test_char == '*'  ||  test_char == '?')
			{
				// This is a wildcard which can not be filtered.
				// Add a place holder to the filter list.
				filter_list.addElement("");
				new_pattern.append(test_char);
			}
			else if (test_char == '\\')
			{
				// This is an escape character, possibly a
				// character sequence like \n.
				pattern_index++;
				test_char = char_pattern[pattern_index];
				switch (test_char)
				{
				case 'r':
					test_char = 0x0d;
					break;
				case 'n':
					test_char = 0x0a;
					break;
				case 't':
					test_char = 0x09;
					break;
				default:
					// Will be okay
					break;
				}
				new_pattern.append(test_char);
			}
			else
			{
				// This is any other character, leave it alone.
				new_pattern.append(test_char);
			}
			pattern_index++;
		}
		return new_pattern.toString();
	}


	/**
	* Read the parameter file.
	* @return If successful, true, otherwise false.
	*/
	public boolean loadParameterFile(String parameter_file_name)
	{
		try
		{
			FileInputStream parameter_fs = new FileInputStream(parameter_file_name);
			m_params.load(parameter_fs);
			parameter_fs.close();
		}
		catch (IOException ioe)
		{
			return false;
		}
		return true;
	}



	/****************************************************
	* MatchPattern - Match text with a pattern.
	*    The pattern may contain "?" (any one character)
	*    and "*" (any number of characters) wild cards.
	*    The text taken by each wild card is checked
	*    against the matching entry of the filter list
	*    and saved in strMatches.
	*
	*    Returns the offset in the text where the match
	*    begins, or -1 if the text does not match.
	************************************************************/
	int MatchPattern( String pattern      // [In]  Input pattern with wild cards.
					, String text         // [In] Input text to match with
								//  the pattern.
					, Vector strMatches   // [Out] returns the strings
								//  that matched each wild card
								//  in order.
					, Vector filter_list
					, boolean findAnywhere // true = find pattern anywhere in text
										  // false = pattern must match the text.
					)
	{
		int nFilters = filter_list.size();
		int offset = -1;
		boolean is_success = false;

		// Each retry starts matching one character further into the text, and all captures are
		// discarded first.
		next_attempt:
		while (!is_success)
		{
			// Set up for next search attempt in text.
			offset++;
			// Start the Pattern and Text indices.
			int idxText = offset;
			int idxPat = 0;
			boolean find_first_pattern_match = false;
			strMatches.clear();
			int filter_index = 0;
			String filter = null;

			// If pattern is "*", this always matches.
			if (pattern.equals("*"))
			{
				// A lone "*" captures the entire text as one match at offset 0. Its first filter,
				// if any, must accept every character.
				if (nFilters >= 1)
					filter = (String)filter_list.elementAt(0);
				if (filter(text, filter))
				{
					strMatches.addElement(text);
					return offset;
				}
				return -1;
			}

			// Set up the working strings.
			String Pattern;
			if (findAnywhere)
			{
				// Allow the pattern to match anywhere in the text.
				Pattern = "*"+pattern+"*";
				find_first_pattern_match = true;
			}
			else
			{
				Pattern = pattern;
			}
			String Text = text;
			int endoftext = Text.length();
			int endofpat = Pattern.length();
			// Literal comparison is done on upper-cased copies, so matching ignores case. Captures
			// are taken from the original Text so the replacement keeps the source casing.
			String TextBuff = Text.toUpperCase();
			String PatBuff = Pattern.toUpperCase();

			while (idxText < endoftext  &&  idxPat < endofpat)
			{
				boolean leading_question = false;
				boolean leading_asterisk = false;
				int leading_count = 0;
				if (PatBuff.charAt(idxPat) == '?')
				{
					// Count the "?"s of this region.
					leading_question = true;
					while (idxPat < endofpat  &&  PatBuff.charAt(idxPat) == '?')
					{
						idxPat++;
						leading_count++;
					}
					// The '?' run consumes exactly the rest of the text, so every character is
					// checked against its filter and captured one at a time.
					if (idxPat == endofpat  &&  idxText + leading_count == endoftext)
					{
						// The text and pattern are exhausted at the same time.
						// Save each matched character.
						for (int i = idxText; i < (idxText + leading_count); i++)
						{
							if (nFilters >= filter_index + 1)
								filter = (String)filter_list.elementAt(filter_index++);
							String string = Text.substring(i, i+1);
							if (!filter(string, filter))
								continue next_attempt;
							strMatches.addElement(string);
						}
						return offset;
					}
					if (idxPat+1 == endofpat  &&  PatBuff.charAt(idxPat) == '*' && findAnywhere)
					{
						// Ending wild card is same as "*"
						// Save each matched character.
						for (int i = idxText; i < (idxText + leading_count); i++)
						{
							if (nFilters >= filter_index + 1)
								filter = (String)filter_list.elementAt(filter_index++);
							String string = Text.substring(i, i+1);
							if (!filter(string, filter))
								continue next_attempt;
							strMatches.addElement(string);
						}
						return offset;
					}
				}
				else if (PatBuff.charAt(idxPat) == '*')
				{
					// Check for match for rest of string
					// starting with first following char.
					leading_asterisk = true;
					idxPat++;
					while (idxPat < endofpat && PatBuff.charAt(idxPat) == '?')
					{
						idxPat++;
					}
					if (idxPat >= endofpat)
					{
						// The pattern ends with this wild card. One without a filter slot of its own (the
						// one added for find-anywhere) has no filter.
						filter = null;
						if (nFilters >= filter_index + 1)
							filter = (String)filter_list.elementAt(filter_index++);
						if (!findAnywhere)
						{
							String goodToSave = Text.substring(idxText);
							if (!filter(goodToSave, filter))
								continue next_attempt;
							strMatches.addElement(goodToSave);
						}
						else
						{
							StringBuffer saveCharsBuf = new StringBuffer();
							char c = Text.charAt(idxText);
							// A trailing wildcard in find-anywhere mode only extends over
							// characters listed in its filter. With no filter it captures nothing.
							while (filter != null  &&  filter.indexOf(c) != -1)
							{
								// Save each matched character.
								saveCharsBuf.append(Text.charAt(idxText++));
								c = Text.charAt(idxText);
							}
							if (saveCharsBuf.length() > 0)
								strMatches.addElement(saveCharsBuf.toString());
						}
						return offset;
					}
				}

				// Extract a sub-search string - ended by "*" or "?"
				String strMatch = "";
				while (
					idxPat < endofpat
					&&  PatBuff.charAt(idxPat) != '*'
					&&  PatBuff.charAt(idxPat) != '?'
					&&  (PatBuff.charAt(idxPat) != '\\' || ++idxPat != endofpat)
					)
				{
					strMatch = strMatch + PatBuff.charAt(idxPat++);
				}
				int TempPatLen = strMatch.length();

				if (leading_asterisk)
				{
					// Find a search substring match in the rest of the text.
					int position = TextBuff.substring(idxText).indexOf(strMatch);
					if (position == -1)
					{
						// Failing to find the substring from the attempt's starting point means no
						// later start can succeed either, so the search gives up entirely.
						if (idxText == offset)
							return -1;
						continue next_attempt;
					}
					if (position >= 0)
					{
						if (find_first_pattern_match)
						{
							// The match begins here.
							find_first_pattern_match = false;
							offset = idxText + position;
						}
						else
						{
							// When two wildcards are adjacent, no literal separates them. Their
							// boundary is taken from the filter, where a leading '-' means stop at
							// the first listed character.
							if (idxPat > 0 && TempPatLen == 0)
							{
								// Two wild cards follow each other. Use the
								// filter to decide where the first one ends.
								filter = (String)filter_list.elementAt(filter_index);
								if (filter != null && filter.length() > 0)
								{
									if (filter.charAt(0) == '-')
									{
										filter = filter.substring(1);
										while (idxText+position < endoftext && filter.indexOf(Text.charAt(idxText+position)) == -1)
											position++;
									}
									else
									{
										if (filter.charAt(0) == '+')
											filter = filter.substring(1);
										while (idxText+position < endoftext && filter.indexOf(Text.charAt(idxText+position)) != -1)
											position++;
									}
								}
								else
								{
									// No filter for this wild card,
									// use the filter of the next one.
									filter = (String)filter_list.elementAt(filter_index+1);
									if (filter.charAt(0) == '-')
									{
										filter = filter.substring(1);
										while (idxText+position < endoftext && filter.indexOf(Text.charAt(idxText+position)) != -1)
											position++;
									}
									else
									{
										while (idxText+position < endoftext && filter.indexOf(Text.charAt(idxText+position)) == -1)
											position++;
									}
								}
							}
							// Each capture consumes the next filter slot, keeping the filter index
							// in step with the wildcard order.
							if (nFilters >= filter_index + 1)
								filter = (String)filter_list.elementAt(filter_index++);
							String goodToSave = Text.substring(idxText, idxText+position);
							if (!filter(goodToSave, filter))
								continue next_attempt;
							strMatches.addElement(goodToSave);
						}
						// Match up to here is good, prepare for
						// next match search.
						idxText += position + strMatch.length();
					}
					continue;
				}
				if (leading_question)
				{
					// The literal must follow exactly leading_count characters after the cursor,
					// one for each '?'.
					if (TextBuff.startsWith(strMatch, idxText + leading_count))
					{
						if (find_first_pattern_match)
						{
							offset = idxText + leading_count;
							find_first_pattern_match = false;
						}
						// Save each character matched by a "?".
						for (int i = idxText; i < (idxText + leading_count); i++)
						{
							if (nFilters >= filter_index + 1)
								filter = (String)filter_list.elementAt(filter_index++);
							String goodToSave = Text.substring(i, i+1);
							if (!filter(goodToSave, filter))
								continue next_attempt;
							strMatches.addElement(goodToSave);
						}
						idxText += leading_count + strMatch.length();
						continue;
					}
					continue next_attempt;
				}
				// The text must continue with the sub-search string.
				if (!TextBuff.substring(idxText).startsWith(strMatch))
				{
					if (idxText == TempPatLen)
						return -1;
					continue next_attempt;
				}
				idxText += strMatch.length();
				if (find_first_pattern_match)
				{
					find_first_pattern_match = false;
					offset = idxText;
				}
			}  // while still match text & pattern

			// Both the text and the pattern must be used up, apart from the "*" added for
			// find-anywhere.
			if (idxText < endoftext  ||  idxPat < endofpat - (findAnywhere ? 1 : 0))
				return -1;
			is_success = true;
		}  // WHILE NO result found

		return offset;
	}


	/**
	* Returns true if the filter specification matches the text.
	* If the filter is null or an empty string, any text will match.
	* @param filter Defines what text is or is not allowed in the string.
	*/
	private boolean filter(String text, String filter)
	{
		// A null or empty filter allows any text, and empty text always passes.
		if (filter == null  ||  filter.length() == 0)
			return true;
		boolean bAllowed = true;
		int text_length = text.length();
		char[] chars = new char[text_length];
		text.getChars(0, text_length, chars, 0);
		// A leading '-' turns the list into forbidden characters. Otherwise only the listed
		// characters are allowed.
		if (filter.charAt(0) == '-')
		{
			bAllowed = false;
			filter = filter.substring(1);
		}
		for (int i = 0; i < chars.length; i++)
		{
			int index = filter.indexOf(chars[i]);
			if (bAllowed)
			{
				// Bad if not in the filter list.
				if (index < 0)
					return false;
			}
			else
			{
				// Bad if in the filter list.
				if (index != -1)
					return false;
			}
		}
		return true;
	}


	/**
	* Send a message to the log if logging is enabled.
	* @param message The text message to be logged.
	*/
	private void logMessage(String message)
	{
		// With a log file set, System.out already points at that file. Console logging therefore
		// uses System.err so it does not also land in the file.
		if (m_bLogToFile)
			System.out.println(message);
		if (m_bLogConsole)
			System.err.println(message);
	}
}
