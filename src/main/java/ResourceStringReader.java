import java.io.DataInputStream;
import java.io.EOFException;

public final class ResourceStringReader
{
  public final String[] readStringArray(String path)
  {
    String[] strings = null;
    try
    {
      DataInputStream stream = new DataInputStream(this.getClass().
          getResourceAsStream(path));
      // The resource begins with a signed short giving the array length, followed by
      // modified-UTF-8 strings.
      strings = new String[stream.readShort()];

      int i = 0;
      // strings are read until the end of the stream is reached
      try
      {
        while (true)
        {
          // Slots past the last string read stay null; more strings than the count throw and end
          // in null.
          strings[i++] = stream.readUTF();
        }
      }
      catch (EOFException e)
      {
        stream.close();
      }
      return strings;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any failure, such as a missing resource, yields null.
      return null;
    }
  }
}
