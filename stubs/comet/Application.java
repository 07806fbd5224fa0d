/*
 * Stand-in for comet.Application, the maker's application frame, which is not available.
 * It only keeps the logic service that the processor hands it.
 */
package comet;

public class Application
{
	private static LogicServer logicService;

	public static void setLogicService(LogicServer server)
	{
		logicService = server;
	}
}
