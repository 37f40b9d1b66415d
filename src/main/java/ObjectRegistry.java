import java.util.Vector;

public final class ObjectRegistry
{
	/** All registered objects */
	private Vector objects;
	
	public ObjectRegistry()
	{
		this.objects = new Vector();
	}
	
	public final void register(final Registrable manImpl)
	{
		if (manImpl.registryIndex >= 0)
		{
			return;
		}
		manImpl.registryIndex = this.objects.size();
		this.objects.addElement(manImpl);
	}
	
	public final Vector getObjects()
	{
		return this.objects;
	}
}
