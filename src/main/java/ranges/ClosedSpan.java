package ranges;

public final class ClosedSpan
  extends IntSpan
{
  public ClosedSpan(int first, int last)
  {
    super(first, last);
  }
}
