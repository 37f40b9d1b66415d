import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Level data (big-endian), opened by its format version; data that ends early throws
public final class LevelFile
{
	private DataInputStream input;
	private int version;
	
	public LevelFile(final InputStream stream)
	{
		this.input = new DataInputStream(stream);
		// The version comes first, so a stream of fewer than four bytes throws here.
		this.version = this.read(4);
	}
	
	public final int getVersion()
	{
		return this.version;
	}
	
	public final int readInt()
	{
		return this.read(4);
	}
	
	public final int readShort()
	{
		return this.read(2);
	}
	
	// Unsigned
	public final int readByte()
	{
		return this.read(1);
	}
	
	// x then y
	public final Vec2 readVec2()
	{
		final int x = this.read(4);
		return new Vec2(x, this.read(4));
	}
	
	// Data before version 1280 holds one int ahead of each body
	public final void skipLegacyData()
	{
		this.read(4);
	}
	
	// Versions after 1536 hold the attachment's data after each body's mass: one UTF string
	public final void skipAttachment()
	{
		this.read(0);
	}
	
	// Reads an int (size 4), a short (2), an unsigned byte (1) or a UTF string, skipped (0)
	private int read(final int size)
	{
		try
		{
			switch (size)
			{
				case 4:
					return this.input.readInt();
				case 2:
					// Signed, unlike readByte: -32768 to 32767.
					return this.input.readShort();
				case 1:
					return this.input.readUnsignedByte();
				default:
					// Size 0 lands here: the length prefix and bytes of one UTF string are read
					// and dropped.
					this.input.readUTF();
					return 0;
			}
		}
		catch (final IOException e)
		{
			// Unchecked, so readers need not declare IOException.
			throw new RuntimeException("Level data ends early or is unreadable: " + e);
		}
	}
}
