/*
 * Splits lazily, one piece per next call. Each call finds the earliest delimiter match at or after
 * searchFrom and returns the piece before it as an inclusive IntRange, then moves start past the
 * match. The final piece always runs to the text's end.
 */
package text;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

// Yields the spans of the pieces between delimiters; an empty delimiter matches at every position.
public final class RangeIterator
  implements Iterator
{
  public final DelimitedRanges ranges;
  private int start = 0;
  private int searchFrom = 0;
  private int count = 0;
  private boolean finished = false;
  
  public RangeIterator(DelimitedRanges ranges)
  {
    this.ranges = ranges;
  }
  
  @Override
  public final boolean hasNext()
  {
    return !finished;
  }
  
  @Override
  public final IntRange next()
  {
    if (finished) {
      throw new NoSuchElementException();
    }
    int match = -1;
    int matchLength = 0;
    for (String delimiter : ranges.delimiters)
    {
      // searchFrom can only pass the end after an empty match at the very end of the text, and
      // then nothing can match.
      int index = (searchFrom > ranges.text.length()) ? -1 : StringsKt.indexOf(ranges.text, delimiter, searchFrom, ranges.ignoreCase);
      // On a tie at the same index, the delimiter listed earlier wins, because only a strictly
      // smaller index replaces the match.
      if ((index != -1) && ((match == -1) || (index < match)))
      {
        match = index;
        matchLength = delimiter.length();
      }
    }
    count++;
    // A limit of 0 or less means no limit. With limit 2 on "a,b,c" split by ",", the first call
    // gives 0..0, and the second gives 2..4, which holds the rest.
    if ((match == -1) || ((ranges.limit > 0) && (count >= ranges.limit)))
    {
      finished = true;
      return new IntRange(start, ranges.text.length() - 1);
    }
    IntRange piece = new IntRange(start, match - 1);
    start = match + matchLength;
    // Stepping one past an empty match stops the search from finding the same spot again. For "ab"
    // split by "", the pieces are 0..-1, 0..0, 1..1 and 2..1.
    searchFrom = (matchLength == 0) ? start + 1 : start;
    return piece;
  }
}
