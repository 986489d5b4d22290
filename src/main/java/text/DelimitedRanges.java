/*
 * Only holds the inputs of a split: text, delimiters, case flag and piece limit. RangeIterator
 * does all the searching.
 */
package text;

public final class DelimitedRanges
{
  public final CharSequence text;
  public final String[] delimiters;
  public final boolean ignoreCase;
  public final int limit;
  
  public DelimitedRanges(CharSequence text, String[] delimiters, boolean ignoreCase, int limit)
  {
    this.text = text;
    this.delimiters = delimiters;
    this.ignoreCase = ignoreCase;
    this.limit = limit;
  }
}
