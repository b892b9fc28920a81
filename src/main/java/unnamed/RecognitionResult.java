/*
 * A mutable holder of one recognition's fields, whose starting values describe an unparsed result.
 */
package unnamed;

/**
 * One frame's recognition: the bill value ("20", "0.5"), its side and the confidence (0 to 100).
 * A new result is the not-parsed one, shown as the scanning state.
 */
public class RecognitionResult
{
	/** Whether the native answer had the "<value><f|b>,<confidence>" form. */
	public boolean parsed = false;
	
	/** The front side of the bill, or the back side. */
	public boolean front = false;
	
	public int confidence = 0;
	
	public String value = "0";
	
	/** A parsed result with a value. */
	public boolean isValid()
	{
		// An unparsed result is never valid, even though value starts as "0". A parsed one also
		// needs a non-empty value.
		return parsed && value != null && !value.isEmpty();
	}
}
