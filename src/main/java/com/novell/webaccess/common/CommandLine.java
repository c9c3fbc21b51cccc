package com.novell.webaccess.common;

/**
* Command line arguments: options that start with "-", each with an optional
* value, and a default argument that belongs to no option.
*/
public class CommandLine
{
	// ========================================================================
	// Instance variables
	// ========================================================================

	private String[] m_args;

	/**
	 * The array is kept, not copied, so later changes to it show up in every lookup.
	 */
	public CommandLine(String[] args)
	{
		m_args = args;
	}

	/**
	* Get the value of an option.
	* @param name The option name without the leading "-".
	* @return The argument that follows the option, an empty string if the
	* option has no value, or null if the option is not given.
	*/
	public String getArg(String name)
	{
		for (int i = 0; i < m_args.length; i++)
		{
			if (m_args[i].equals("-"+name))
			{
				// A following argument that starts with "-" counts as the next option, so a value
				// can never start with "-": for "-o -x", getArg("o") returns "".
				if (i+1 < m_args.length  &&  !m_args[i+1].startsWith("-"))
					return m_args[i+1];
				return "";
			}
		}
		return null;
	}

	/**
	* Get the first argument that is neither an option nor an option's value.
	* @return The default argument, or null if there is none.
	*/
	public String getDefaultArg()
	{
		for (int i = 0; i < m_args.length; i++)
		{
			if (!m_args[i].startsWith("-"))
				return m_args[i];
			// Skip the option's value.
			if (i+1 < m_args.length  &&  !m_args[i+1].startsWith("-"))
				i++;
		}
		return null;
	}
}
