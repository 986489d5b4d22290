package helpers;

public final class Texts
{
  public static String concat(String first, Object second)
  {
    return first + second;
  }
}
