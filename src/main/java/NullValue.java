/**
 * Prints as "null" and equals only null or the same instance, so two separate NullValue objects
 * are never equal.
 */
final class NullValue
{
	private NullValue(final byte b)
	{
	}
	
	
	
	public final boolean equals(final Object ob)
	{
		if (ob == null || ob == this)
		{
			return true;
		}
		return false;
	}
	
	public final String toString()
	{
		return "null";
	}
	
	NullValue()
	{
		this((byte) 0);
	}
}
