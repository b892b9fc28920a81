/*
 * A plain mutable holder with no locking; reset clears only the request and timing fields and
 * keeps the mode and the unavailable flag.
 */
package unnamed;

/**
 * The focusing state of the main screen's camera: the focus mode ("on", "off" or "ontouch"), and
 * the flags of manual focus requests and of the periodic re-focus during recognition.
 */
public class FocusState
{
	/** The focus mode: "on" re-focuses while scanning, "ontouch" also on a tap, "off" never. */
	public String mode = "on";
	
	/** Set while focusing is disabled, for example while a currency is being trained. */
	public boolean unavailable = false;
	
	/** Set from a focus request until the camera's auto-focus callback answers. */
	public boolean focusing = false;
	
	/** The time in ms of the last completed auto-focus, 0 before the first one. */
	public long lastFocusTime = 0;
	
	public void setMode(String mode)
	{
		// The value is not checked; any string is stored as it is.
		this.mode = mode;
	}
	
	/** Every mode other than "off" lets the camera focus. */
	public boolean isEnabled()
	{
		// A null or unknown mode also counts as enabled, since only the exact string "off"
		// disables focusing.
		return !"off".equals(mode);
	}
	
	/** Forget a pending request and the last focus, so the next scan focuses at once. */
	public void reset()
	{
		focusing = false;
		lastFocusTime = 0;
	}
}
