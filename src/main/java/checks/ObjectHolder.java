package checks;

public final class ObjectHolder
{
  public Object value;
}
