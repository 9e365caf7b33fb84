package p2server;

/**
 * Requests carry parsed fields only; the subclass type selects the action.
 */
public abstract class Request {
  // this is base class for different requests
}
