/*
 * Stand-in for comet.Date, the maker's date type, which is not available.
 * getText gives the yyyy-MM-dd HH:mm:ss form that the code puts into SQL literals.
 */
package comet;

import java.text.SimpleDateFormat;

public class Date
{
	private final java.util.Date date;

	public Date(java.util.Date date)
	{
		this.date = date;
	}

	public String getText()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
