/*
 * Stand-in for comet.StringUtility, the maker's string helpers, which are not available.
 */
package comet;

public class StringUtility
{
	public static boolean isBlank(String s)
	{
		return s == null || s.trim().isEmpty();
	}
}
