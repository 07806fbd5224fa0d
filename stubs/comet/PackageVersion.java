/*
 * Stand-in for comet.PackageVersion, the maker's package version interface, which is not available.
 */
package comet;

public interface PackageVersion
{
	public int version();
}
