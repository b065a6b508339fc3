package unnamed;

import java.util.Vector;

public class ProgressReporter
{
  private boolean changed = false;
  private Vector observers = new Vector();
  
  /**
   * Null is rejected and a duplicate observer is ignored, so each observer gets at most one update
   * per notification.
   */
  public synchronized void addObserver(Observer observer)
  {
    if (observer == null) {
      throw new NullPointerException();
    }
    if (!this.observers.contains(observer)) {
      this.observers.addElement(observer);
    }
  }
  
  /**
   * Does nothing unless setChanged() was called. The flag is cleared and the list copied under the
   * lock, then observers run outside it, latest registered first.
   */
  public void notifyObservers(Object arg)
  {
    Object[] snapshot;
    synchronized (this)
    {
      if (!this.changed) {
        return;
      }
      snapshot = new Object[this.observers.size()];
      this.observers.copyInto(snapshot);
      clearChanged();
    }
    for (int i = snapshot.length - 1; i >= 0; i--) {
      ((Observer)snapshot[i]).update(this, arg);
    }
  }
  
  /**
   * Marks a change: the next report is handed on.
   */
  public void step()
  {
    setChanged();
  }
  
  /**
   * The same as step().
   */
  public void nextStep()
  {
    step();
  }
  
  /**
   * Hands the text to every observer as the argument of its update, if a step marked a change.
   */
  public void report(String text)
  {
    notifyObservers(text);
  }
  
  protected synchronized void setChanged()
  {
    this.changed = true;
  }
  
  protected synchronized void clearChanged()
  {
    this.changed = false;
  }
}
