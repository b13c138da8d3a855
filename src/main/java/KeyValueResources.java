/*
 * Parses a resource of "#key:value" entries into parallel key and value vectors, then answers a
 * lookup with the value at the index of the lowercased key.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class KeyValueResources {
	private Vector	keys	= new Vector();
	private Vector	values	= new Vector();

	// Reads entries of the form "#key:value" from a resource file
	public KeyValueResources(String path)
	{
		DataInputStream dis = null;
		String value = null;
		try
		{
			dis = new DataInputStream(getClass().getResourceAsStream(path));
			byte b = (byte) dis.read();
			while (b != -1)// until the end of the file
			{
				String name = "";
				value = "";
				while (b != -1 && b != '#')
				{
					b = (byte) dis.read();
				}
				b = (byte) dis.read();
				while (b != -1 && b != ':' && b != 10 && b != '#')
				{
					name += (char) b;
					b = (byte) dis.read();
				}
				// An entry with a blank name stores nothing.
				if (name.trim().length() > 0)
				{
					// The value runs to the next '#' or the end of the stream, with newlines
					// dropped; that '#' stays in b and starts the next entry.
					while ((b = (byte) dis.read()) != -1 && b != '#') /* value */
					{
						if (b != 10)
						{
							value += (char) b; 
						}
					}
					keys.addElement(name.toLowerCase().trim());
					values.addElement(value.trim());
				}
			}
		}
		catch (Exception ex) // problem with the config file, or other exception
		{
		}
		finally
		{     
			try
			{
				dis.close();
			}
			catch (Exception ce)
			{
			}
		}
	}
	public final String lookup(String key)
	{
		try
		{
			// An absent key gives index -1, so elementAt throws and null is returned.
			return (String) values.elementAt(keys.indexOf(key.toLowerCase())); 
		}
		catch (Exception ex)
		{
			return null;
		}
	}
}
