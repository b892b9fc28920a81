/*
 * A plain mutable holder: the key is read and written through the accessors, while the ids are set
 * directly.
 */
package unnamed;

/**
 * The sound set of the main screen: the key of the loaded sound theme ("st-1" to "st-4") and the
 * raw resource ids of its sounds (0 while not loaded).
 */
public class ResourceIds
{
	/** The sound theme the ids belong to, or null before the first load. */
	public String moduleKey = null;
	
	/**
	 * Android never gives a resource the id 0, so a 0 in any of these fields marks a sound not
	 * loaded.
	 */
	public int startupSound = 0;
	public int focusingSound = 0;
	public int flashOnSound = 0;
	public int flashOffSound = 0;
	public int recognitionSound = 0;
	public int changeSound = 0;
	
	public String getModuleKey()
	{
		return moduleKey;
	}
	
	public void setModuleKey(String moduleKey)
	{
		this.moduleKey = moduleKey;
	}
}
