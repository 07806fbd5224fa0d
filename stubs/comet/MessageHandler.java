/*
 * Stand-in for comet.MessageHandler, the maker's message callback interface, which is not available.
 */
package comet;

public interface MessageHandler
{
	public void message(Object message, boolean more);
}
