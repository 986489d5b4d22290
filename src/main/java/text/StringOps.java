/*
 * Only packages the arguments into a DelimitedRanges; nothing is searched until it is iterated.
 */
package text;

public final class StringOps
{
  public static DelimitedRanges rangesDelimitedBy(CharSequence text, String[] delimiters, boolean ignoreCase, int limit)
  {
    return new DelimitedRanges(text, delimiters, ignoreCase, limit);
  }
}
