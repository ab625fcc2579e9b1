import java.io.DataInputStream;
import java.io.EOFException;

public final class ResourceStringReader
{
  public final String[] readStringArray(String s)
  {
    String[] s0 = (String[]) null;
    try
    {
      DataInputStream dis = new DataInputStream(this.getClass().
          getResourceAsStream(s));
      // A leading short sets the array size; fewer strings leave null entries at the end.
      s0 = new String[dis.readShort()];

      int i = 0;
      // strings are read until the end of the stream is reached
      try
      {
        while (true)
        {
          s0[i++] = dis.readUTF();
        }
      }
      catch (EOFException e)
      {
        dis.close();
      }
      return s0;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any failure, such as a missing resource or extra strings, returns null.
      return null;
    }
  }
}
