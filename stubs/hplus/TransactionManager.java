/*
 * Stand-in for hplus.TransactionManager, the host system's reference numbers, which is not
 * available. It numbers references in memory and takes today's date as the business date.
 * Posting the E_ entry rows is the host's business and is not done here.
 */
package hplus;

import comet.MessageHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TransactionManager
{
	private static TransactionManager instance;
	private static int lastReference = 0;
	private int reference = 0;
	private String option;
	private boolean stateValid = true;

	public TransactionManager()
	{
		instance = this;
	}

	public static TransactionManager get()
	{
		return instance;
	}

	public void setOption(String option)
	{
		this.option = option;
		reference = ++lastReference;
		System.out.println("Reference " + reference + " opened for option " + option);
	}

	public int getReferenceNumber()
	{
		return reference;
	}

	public String getDate()
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public boolean isStateValid()
	{
		return stateValid;
	}

	public void abandon(String reason)
	{
		System.out.println("Reference " + reference + " abandoned " + reason);
		reference = 0;
	}

	public void restart(MessageHandler handler)
	{
		reference = 0;
		stateValid = true;
	}

	public int confirm(MessageHandler handler, boolean commit)
	{
		if (reference <= 0)
			return 0;
		System.out.println("Reference " + reference + " confirmed for option " + option);
		reference = 0;
		return 1;
	}
}
