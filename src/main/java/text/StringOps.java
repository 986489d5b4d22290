package text;

public final class StringOps
{
  public static boolean isBlank(CharSequence text)
  {
    for (int i = 0; i < text.length(); i++)
    {
      if (!Character.isWhitespace(text.charAt(i))) {
        return false;
      }
    }
    return true;
  }
  
  public static boolean contains(CharSequence text, CharSequence other)
  {
    return indexOf(text, other.toString(), 0, false) != -1;
  }
  
  public static int indexOf(CharSequence text, String other, int start, boolean ignoreCase)
  {
    String string = text.toString();
    for (int i = Math.max(start, 0); i <= string.length() - other.length(); i++)
    {
      if (string.regionMatches(ignoreCase, i, other, 0, other.length())) {
        return i;
      }
    }
    return -1;
  }
  
  public static DelimitedRanges rangesDelimitedBy(CharSequence text, String[] delimiters, boolean ignoreCase, int limit)
  {
    return new DelimitedRanges(text, delimiters, ignoreCase, limit);
  }
}
