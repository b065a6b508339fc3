package unnamed;

/**
  *  Observers that watch a changing object
  */
public interface Observer
{
   /**
     *  Receives an update from the given reporter.
     *  @param pr the reporter that sent the update.
     *  @param arg an additional argument.
     */
   void update(ProgressReporter pr, Object arg);


}
