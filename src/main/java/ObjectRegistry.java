/*
 * Gives each Registrable a sequential index and keeps it in a Vector.
 */
import java.util.Vector;

public final class ObjectRegistry
{
	/** All registered objects */
	private Vector objects;
	
	public ObjectRegistry()
	{
		this.objects = new Vector();
	}
	
	public final void register(final Registrable object)
	{
		// A non-negative index marks the object as already registered, so it is skipped.
		if (object.registryIndex >= 0)
		{
			return;
		}
		// The index equals the object's position in the vector.
		object.registryIndex = this.objects.size();
		this.objects.addElement(object);
	}
	
	public final Vector getObjects()
	{
		return this.objects;
	}
}
