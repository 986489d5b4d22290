/*
 * Lets a DelimitedRanges be walked in a for-each loop. Each call to iterator starts a fresh
 * RangeIterator, so the same ranges can be walked again.
 */
package sequences;

import java.util.Iterator;

import text.DelimitedRanges;
import text.RangeIterator;

public final class IterableSequence
  implements Iterable
{
  public final DelimitedRanges ranges;
  
  public IterableSequence(DelimitedRanges ranges)
  {
    this.ranges = ranges;
  }
  
  @Override
  public final Iterator iterator()
  {
    return new RangeIterator(ranges);
  }
}
