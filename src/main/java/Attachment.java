// The game's own data on a body, handed in by whoever loads a level
public interface Attachment
{
	// A new attachment for a body loaded from level data
	Attachment instantiate();
	
	// A copy for a copied body
	Attachment copy();
}
