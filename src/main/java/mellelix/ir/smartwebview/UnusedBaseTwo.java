package mellelix.ir.smartwebview;

/**
 * An empty abstract class with no fields or methods, so it holds no state and cannot be
 * instantiated.
 */
public abstract class UnusedBaseTwo {
}
