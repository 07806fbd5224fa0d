/*
 * Stand-in for comet.LogicServer, the maker's application logic service, which is not available.
 * The processor only creates one and hands it to Application.
 */
package comet;

public class LogicServer
{
}
