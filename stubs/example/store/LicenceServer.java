// Stand-in for the store's licence server, which can't be had: it refuses every check.
package example.store;

/**
 * Licence server of the store: answers whether a package is licensed for an id.
 */
public final class LicenceServer
{
	/** Answer: the package is licensed. */
	public static final int LICENSED = 0x100;
	/** Answer: the package is not licensed. */
	public static final int NOT_LICENSED = 0x101;
	/** Answer: the server could not answer, try again. */
	public static final int RETRY = 0x102;
	/** Error: invalid package name. */
	public static final int ERROR_INVALID_PACKAGE_NAME = 1;
	/** Error: non matching uid. */
	public static final int ERROR_NON_MATCHING_UID = 2;
	/** Error: not market managed. */
	public static final int ERROR_NOT_MARKET_MANAGED = 3;
	/** Error: check in progress. */
	public static final int ERROR_CHECK_IN_PROGRESS = 4;
	/** Error: invalid public key. */
	public static final int ERROR_INVALID_PUBLIC_KEY = 5;
	/** Error: missing permission. */
	public static final int ERROR_MISSING_PERMISSION = 6;
	
	private LicenceServer()
	{
	}
	
	/**
	 * Checks the licence of a package for an id; this stand-in always refuses.
	 * @param packageName
	 * @param id
	 * @return NOT_LICENSED
	 */
	public static int check(String packageName, String id)
	{
		return NOT_LICENSED;
	}
}
